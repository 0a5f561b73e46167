/*
 * Tests AdManager's throttling of interstitials. Each test starts with one launch, which has
 * already shown one ad. The test then backdates the last-exposure time, day count and date in the
 * manager's preferences file and calls loadInterstitialAd again. A new object in the static
 * mInterstitialAd shows that a load built and showed an ad; the same object shows that the load
 * was refused. Reflection also reads the token and video settings that reached that ad.
 */
package com.melmerix.rainbowreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

// Job 13, through the ad SDK's stand-in in stubs/.
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private ActivityController<MainActivity> controller;
    /**
     * This is the same file AdManager reads on every load, so edits here steer its next decision.
     */
    private SharedPreferences adConfig;

    // The launch shows the first ad of the day.
    @Before
    public void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The ad manager's preferences come from the launched activity, so they are the ones it
        // wrote during setup.
        adConfig = controller.get().getSharedPreferences(AdConstant.SP_NAME, Context.MODE_PRIVATE);
    }

    @After
    public void close() {
        controller.destroy();
    }

    private static Object ad() {
        // The test compares this object only by identity: a different instance means a load got
        // past every guard.
        return ReflectionHelpers.getStaticField(AdManager.class, "mInterstitialAd");
    }

    private int exposures() {
        return adConfig.getInt(AdConstant.KEY_TODAY_EXPOSE_COUNT, 0);
    }

    private void loadAfterLastExposure(long agoMs) {
        // Putting the last exposure agoMs in the past stands for elapsed time, so the test never
        // waits.
        adConfig.edit().putLong(AdConstant.KEY_LAST_EXPOSE, System.currentTimeMillis() - agoMs).commit();
        AdManager.loadInterstitialAd();
    }

    @Test
    public void noNewAdWithinThreeHoursOfTheLastExposure() {
        Object first = ad();
        assertEquals(1, exposures());
        loadAfterLastExposure(AdConstant.THREE_HOUR_MS - 60_000);
        assertSame(first, ad());

        loadAfterLastExposure(AdConstant.THREE_HOUR_MS);
        assertNotSame(first, ad());
        // The new ad is shown straight away, so the count goes from 1 to 2.
        assertEquals(2, exposures());
    }

    @Test
    public void dailyCapHoldsUntilANewDay() {
        // The count is set straight to the cap. The three-hour gap below is met, so only the cap
        // can be refusing the load.
        adConfig.edit().putInt(AdConstant.KEY_TODAY_EXPOSE_COUNT, AdConstant.MAX_DAY_EXPOSE).commit();
        Object capped = ad();
        loadAfterLastExposure(AdConstant.THREE_HOUR_MS);
        assertSame(capped, ad());

        long today = adConfig.getLong(AdConstant.KEY_TODAY_DATE, 0);
        adConfig.edit().putLong(AdConstant.KEY_TODAY_DATE, today - 24 * 60 * 60 * 1000L).commit();
        loadAfterLastExposure(AdConstant.THREE_HOUR_MS);
        assertNotSame(capped, ad());
        assertEquals(1, exposures());
        assertEquals(today, adConfig.getLong(AdConstant.KEY_TODAY_DATE, 0));
    }

    @Test
    public void biddingTokenPicksTheTokenConstructor() {
        // A non-empty token reaches the ad's token field. An empty string ends with a null token,
        // so only a real token is passed on.
        AdManager.setBiddingToken("bid-1");
        loadAfterLastExposure(AdConstant.THREE_HOUR_MS);
        assertEquals("bid-1", ReflectionHelpers.getField(ad(), "token"));
        AdManager.setBiddingToken("");
        loadAfterLastExposure(AdConstant.THREE_HOUR_MS);
        assertNull(ReflectionHelpers.getField(ad(), "token"));
    }

    @Test
    public void videoConfigReachesTheAd() {
        assertEquals(AdConstant.VIDEO_DURATION_SETTING_MIN, (int) ReflectionHelpers.getField(ad(), "minVideoDuration"));
        AdManager.setVideoConfig(false, false, 1, 10, 30);
        loadAfterLastExposure(AdConstant.THREE_HOUR_MS);
        Object option = ReflectionHelpers.getField(ad(), "videoOption");
        assertEquals(false, ReflectionHelpers.getField(option, "autoPlayMuted"));
        assertEquals(1, (int) ReflectionHelpers.getField(option, "autoPlayPolicy"));
        assertEquals(30, (int) ReflectionHelpers.getField(ad(), "maxVideoDuration"));

        AdManager.setVideoConfig(true, false, 1, 10, 30);
        loadAfterLastExposure(AdConstant.THREE_HOUR_MS);
        option = ReflectionHelpers.getField(ad(), "videoOption");
        assertEquals(true, ReflectionHelpers.getField(option, "autoPlayMuted"));
        assertEquals(0, (int) ReflectionHelpers.getField(option, "autoPlayPolicy"));
    }

    // A load still in flight leaves the busy flag set; destroyAd clears it with the rest.
    @Test
    public void destroyAdStopsLoadsUntilInitAgain() {
        AdManager.setBiddingToken("bid-1");
        ReflectionHelpers.setStaticField(AdManager.class, "isAdBusy", true);
        AdManager.destroyAd();
        assertNull(ad());
        // After destroyAd there is no ad at all, and a load builds nothing until initAdManager
        // runs again.
        loadAfterLastExposure(AdConstant.THREE_HOUR_MS);
        assertNull(ad());

        AdManager.initAdManager(controller.get());
        loadAfterLastExposure(AdConstant.THREE_HOUR_MS);
        assertNotNull(ad());
        assertNull(ReflectionHelpers.getField(ad(), "token"));
        // Two exposures: the one from launch plus this one after init.
        assertEquals(2, exposures());
    }
}
