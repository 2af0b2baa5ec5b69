/*
 * Checks how the page's load, seek, play and pause reach the receiver and how its replies come
 * back as load and media events. Every test but the bad-JSON one first casts to receiver L.
 */
package com.renmetor.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Jobs 5, 6 and 7: load, status and control. */
public class MediaTest extends Casting {

    @Test
    public void loadQueuedUntilTheAppRunsAnswersOk() throws Exception {
        play("receiver L Lounge", "ready", "pick");
        // This is a step with no settle, so the LOAD below arrives while the session is still
        // connecting. Because started must come before the load reply, the bridge has to hold the
        // request until the app runs.
        page.step("choose 0");
        String seen = play(LOAD);
        assertTrue(seen.indexOf(STARTED) < seen.indexOf("{\"type\":\"load\",\"id\":7,\"ok\":true}"));
    }

    @Test
    public void loadWithoutContentIdFails() throws Exception {
        cast();
        assertTrue(play("load {\"requestId\":8,\"media\":{}}").endsWith("{\"type\":\"load\",\"id\":8,\"ok\":false,\"error\":\"LOAD_FAILED\"}"));
    }

    @Test
    public void badJsonIsABadRequest() throws Exception {
        assertTrue(play("load {not json").endsWith("{\"type\":\"load\",\"id\":-1,\"ok\":false,\"error\":\"bad request\"}"));
    }

    @Test
    public void mediaEventsFollowSeekPauseAndPlay() throws Exception {
        cast();
        assertTrue(play(LOAD).contains("{\"type\":\"media\",\"currentTime\":0,\"playerState\":\"PLAYING\",\"idleReason\":\"\",\"canSeek\":true,\"duration\":600}"));
        assertTrue(play("seek 120").contains("\"currentTime\":120,\"playerState\":\"PLAYING\""));
        assertTrue(play("pause").contains("\"currentTime\":120,\"playerState\":\"PAUSED\""));
        assertTrue(play("play").contains("\"currentTime\":120,\"playerState\":\"PLAYING\""));
    }

    @Test
    public void controlWithoutMediaSessionIsIgnored() throws Exception {
        cast();
        play("seek 5", "pause");
        List<String> got = page.receivers.get("L").got;
        assertFalse(got.contains("SEEK") || got.contains("PAUSE"));
    }

    @Test
    public void pollsStatusOnceMediaRunsAndAnswersPing() throws Exception {
        cast();
        // got records what the receiver received. PING means the bridge sent a heartbeat. PONG
        // means it answered the receiver's own PING, which the receiver sends right after a
        // CONNECT to receiver-0.
        play("wait 1");
        List<String> got = page.receivers.get("L").got;
        assertFalse(got.contains("GET_STATUS"));
        play(LOAD, "wait 2");
        assertTrue(got.contains("GET_STATUS") && got.contains("PING") && got.contains("PONG"));
    }
}
