/*
 * Checks that the application's getTracker caches one Tracker per TrackerId. A repeat call for
 * APP_TRACKER returns the same object, while GLOBAL_TRACKER and ECOMMERCE_TRACKER each get a
 * different one.
 */
package com.jalronix.android.foudre;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LightningLocatorappTest {

    @Test
    public void oneTrackerPerIdReused() {
        // The cast holds because Robolectric builds the application class named in the manifest.
        LightningLocatorapp app = (LightningLocatorapp) RuntimeEnvironment.getApplication();
        Tracker appTracker = app.getTracker(LightningLocatorapp.TrackerId.APP_TRACKER);
        assertSame(appTracker, app.getTracker(LightningLocatorapp.TrackerId.APP_TRACKER));
        assertNotSame(appTracker, app.getTracker(LightningLocatorapp.TrackerId.GLOBAL_TRACKER));
        assertNotSame(appTracker, app.getTracker(LightningLocatorapp.TrackerId.ECOMMERCE_TRACKER));
    }
}
