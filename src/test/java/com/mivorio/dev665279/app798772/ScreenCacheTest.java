/*
 * Checks that a cache saved under Radio265270_cache.dat before a Radio265270 screen starts ends up
 * in the host's shared cache service once the screen is set up and work is settled, and that the
 * saved file no longer exists afterwards.
 */
package com.mivorio.dev665279.app798772;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreenCacheTest {
    @Test
    public void aScreenMergesItsOwnCacheIntoTheSharedOne() throws Exception {
        Host host = new Host();
        AudioCacheMap own = new AudioCacheMap(8, null);
        own.setItemStatus("http://localhost:18765/files/morning.mp3", CacheItem.Status.DOWNLOADED);
        // The file name must be the one the screen reads on start; any other name leaves the
        // shared cache without the item and fails the first assertion.
        AudioCacheSaver.save(host.app, "Radio265270_cache.dat", own);

        ActivityController<Radio265270> controller = Robolectric.buildActivity(Radio265270.class).setup();
        // Both assertions are made only after host.settle(), so work the screen begins during
        // setup is expected to be finished by then.
        host.settle();
        assertTrue(host.cacheService.hasItem("http://localhost:18765/files/morning.mp3"));
        assertFalse(host.app.getFileStreamPath("Radio265270_cache.dat").exists());

        // Runs the remaining lifecycle steps so the screen ends destroyed before the test returns.
        controller.pause().stop().destroy();
    }
}
