/*
 * Checks discovery and device picking through the page's steps. A ready step reports the known
 * receivers as a devices event, and a lost receiver drops out of it. Ready during a cast repeats
 * the started event. Pick opens a device list, a none-found message or a stop-casting choice.
 */
package com.renmetor.tv;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 2 and 3: discover and pick. */
public class DiscoverTest extends Casting {

    @Test
    public void readyListsReceiversByFnOrInstanceName() throws Exception {
        // Receiver G has no fn, given as -, so its name falls back to its key G.
        assertTrue(play("receiver L Lounge", "receiver G -", "ready").endsWith("{\"type\":\"devices\",\"count\":2,\"names\":[\"Lounge\",\"G\"]}"));
    }

    @Test
    public void lostReceiverDropsOut() throws Exception {
        play("receiver L Lounge", "receiver G -", "ready");
        assertTrue(play("lose G").endsWith("{\"type\":\"devices\",\"count\":1,\"names\":[\"Lounge\"]}"));
    }

    @Test
    public void readyWhileCastingResendsStarted() throws Exception {
        cast();
        assertTrue(play("ready").endsWith(STARTED));
    }

    @Test
    public void pickShowsOneItemPerDevice() throws Exception {
        assertTrue(play("receiver L Lounge", "receiver G -", "ready", "pick").endsWith("dialog \"Cast to\" items [Lounge, G] buttons [Cancel]"));
    }

    @Test
    public void pickWithNoneSaysNoneFound() throws Exception {
        assertTrue(play("ready", "pick").contains("dialog \"Cast to a TV\" message \"No Cast devices found."));
    }

    @Test
    public void pickWhileCastingOffersStopCasting() throws Exception {
        cast();
        assertTrue(play("pick").endsWith("dialog \"Casting to Lounge\" buttons [Stop casting, Cancel]"));
        assertTrue(play("button positive").endsWith(ENDED));
    }
}
