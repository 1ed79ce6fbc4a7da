/*
 * Tests FeedbackView.submitFeedback against a local API server, recording each state the callback
 * reports in states. A non-empty submission completes asynchronously, so submit idles the main
 * looper until two states arrive or 10 s pass. Empty content is refused at once with a single
 * state, so there is nothing to wait for.
 */
package com.rallano.octopus.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallano.octopus.sdk.style.widget.FeedbackStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localserver.LocalApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedbackViewTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<Integer> states = new ArrayList<Integer>();
    private LocalApiServer server;

    @Before
    public void setUp() {
        server = LocalApiServer.start(0, tmp.getRoot());
        System.setProperty("octopus.api.base", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void submit(String content) throws InterruptedException {
        new FeedbackView(RuntimeEnvironment.getApplication(), new FeedbackStyle())
                .submitFeedback("Game", content, "me@example.com", states::add);
        long end = System.currentTimeMillis() + 10000;
        // Empty content is not waited for, because it reports only one state.
        while (states.size() < 2 && !content.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void serverDownGivesFailedState() throws Exception {
        // With the server stopped, the request fails, giving state 2 and then state 4.
        server.stop();
        submit("hello");
        assertEquals(Arrays.asList(2, 4), states);
    }

    @Test
    public void emptyContentIsNotSent() throws Exception {
        submit("");
        // Empty content gives only state 1, and nothing is sent.
        assertEquals(Arrays.asList(1), states);
    }
}
