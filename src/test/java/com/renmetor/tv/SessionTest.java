/*
 * Checks the cast session from choosing a device to its end. It covers connect and launch, and
 * failures for an unreachable TV, a missing app or a launch timeout. It also covers endings by
 * stop, a dropped connection or quitting, and Back keeping the activity alive while casting.
 */
package com.renmetor.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.renmetor.tv.stubs.ShadowLanNsd;

import org.junit.Test;

/** Jobs 4, 8 and 9: session, stop and teardown. */
public class SessionTest extends Casting {

    @Test
    public void choosingADeviceConnectsAndLaunches() throws Exception {
        assertTrue(cast().endsWith("{\"type\":\"session\",\"state\":\"connecting\",\"device\":\"Lounge\"}\ncast " + STARTED));
        // Heartbeat PING and PONG are stripped so that only the CONNECT, LAUNCH, CONNECT session
        // messages are compared.
        assertEquals("[CONNECT, LAUNCH, CONNECT]", page.receivers.get("L").got.toString().replaceAll(", P[IO]NG", ""));
    }

    @Test
    public void unreachableReceiverFails() throws Exception {
        assertTrue(play("receiver B Bedroom", "off B", "ready", "pick", "choose 0").endsWith("\"error\":\"Couldn't connect to Bedroom\"}"));
    }

    @Test
    public void receiverWithoutTheAppFails() throws Exception {
        // Kitchen runs an app id other than the default CC1AD845, so the bridge's LAUNCH gets
        // LAUNCH_ERROR, which is reported as the player not opening.
        assertTrue(play("receiver K Kitchen 0F5096E8", "ready", "pick", "choose 0").endsWith("\"error\":\"the TV's player didn't open\"}"));
    }

    @Test
    public void launchTimesOutForItsOwnAttemptOnly() throws Exception {
        // Both TVs leave LAUNCH unanswered. Attic's attempt is cancelled through the dialog after
        // 20 seconds, and then Bedroom is chosen. Any later failure must therefore name Bedroom
        // and not come from Attic's old timer.
        play("receiver A Attic", "hold A", "receiver B Bedroom", "hold B", "ready", "pick", "choose 0", "wait 20",
                "pick", "button positive", "pick", "choose 1");
        assertFalse(play("wait 10").contains("failed"));
        assertTrue(play("wait 20").endsWith("{\"type\":\"session\",\"state\":\"failed\",\"device\":\"Bedroom\",\"error\":\"the TV's player didn't open\"}"));
    }

    @Test
    public void stopEndsTheSession() throws Exception {
        cast();
        assertTrue(play("stop").endsWith(ENDED));
        assertTrue(page.receivers.get("L").got.contains("STOP"));
    }

    @Test
    public void stopFailsPendingLoads() throws Exception {
        cast();
        page.step(LOAD);
        assertTrue(play("stop").contains("{\"type\":\"load\",\"id\":7,\"ok\":false,\"error\":\"the cast ended\"}"));
    }

    @Test
    public void droppedConnectionEndsTheSession() throws Exception {
        cast();
        assertTrue(play("off L").endsWith(ENDED));
    }

    @Test
    public void backWhileCastingKeepsTheActivity() throws Exception {
        cast();
        play("back");
        assertTrue(shadowOf(page.app.get()).isTaskMovedToBack());
        assertFalse(page.app.get().isFinishing());
    }

    @Test
    public void quitEndsTheSessionAndDiscovery() throws Exception {
        cast();
        assertTrue(play("quit").endsWith(ENDED));
        assertEquals(0, ShadowLanNsd.discovering());
    }
}
