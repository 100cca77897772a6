/*
 * Counts update checks as PlayCore log lines that mention AppUpdateService. Resuming again right
 * away adds no check, while resuming after the main looper's clock has moved 30 minutes adds one.
 */
package com.example.vibranium;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Play's update service is not on this device: each check ends in Play Core's "not available". */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void theAppAsksPlayForAnUpdateAtMostEveryThirtyMinutes() {
        RunningApp app = new RunningApp();
        assertEquals(1, checks());
        app.controller.pause().stop().start().resume();
        assertEquals("again within 30 minutes", 1, checks());
        // Advances the clock by 30 × 60 × 1,000 = 1,800,000 ms before the next resume.
        app.idle(30 * 60 * 1000L);
        app.controller.pause().stop().start().resume();
        assertEquals(2, checks());
    }

    private static long checks() {
        return ShadowLog.getLogsForTag("PlayCore").stream().filter(log -> log.msg.contains("AppUpdateService")).count();
    }
}
