/*
 * Checks that a boot-completed broadcast leads to ServiceDetectApp being started again.
 */
package com.dravoro.freeapplocker.Broadcast;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dravoro.freeapplocker.Services.ServiceDetectApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BroadcastOnBootDetectTest {

    @Test
    public void bootStartsTheWatcherAgain() {
        Application application = RuntimeEnvironment.getApplication();
        application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper 100 ms ahead so the broadcast is delivered and anything it posts in
        // that time is run before the started service is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ServiceDetectApp.class.getName(), shadowOf(application).getNextStartedService().getComponent().getClassName());
    }
}
