package com.renmetor.tv;

import com.renmetor.tv.stubs.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app started by its launcher intent, driven as the page drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class Casting {

    static final String LOAD = "load {\"requestId\":7,\"media\":{\"contentId\":\"a.mp4\",\"duration\":600},\"autoplay\":true,\"currentTime\":0}";
    static final String STARTED = "{\"type\":\"session\",\"state\":\"started\",\"device\":\"Lounge\"}";
    static final String ENDED = "{\"type\":\"session\",\"state\":\"ended\",\"device\":\"Lounge\"}";

    Page page;

    @Before
    public void launch() throws Exception { page = new Page().launch(); }

    @After
    public void close() { page.close(); }

    /** Plays the steps; returns what the page saw meanwhile. */
    String play(String... steps) throws Exception {
        int from = page.out.size();
        page.play(steps);
        return String.join("\n", page.out.subList(from, page.out.size()));
    }

    String cast() throws Exception { return play("receiver L Lounge", "ready", "pick", "choose 0"); }
}
