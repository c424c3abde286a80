/*
 * Robolectric tests for the engines behind credit: call and SMS rate lookup, the rate table kept
 * on disk after a broken download, a rewarded video reported as unavailable, and an ad banner with
 * no ad. await polls the condition, idling the main looper between sleeps so work posted back to
 * the main thread can run; CreditPurchaseTest reuses it.
 */
package com.belrino.moplusapp.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.belrino.replacement.AssetService;
import com.belrino.replacement.ReplacementServer;
import com.ralraria.ad.HSAdBannerView;
import com.tormerio.app.activity.AppContext;
import com.tormerio.rewards.RewardResult;
import com.tormerio.rewards.RewardsManager;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CreditEngineTest {

    /** Runs the main looper until the condition holds (10 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about 10 s; the condition is checked before each round, so
        // one that already holds returns at once.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the time ran out before the condition held.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void callAndSmsRatesAreLookedUpForANumber() throws Exception {
        ReplacementServer.start();
        CallingRateManager calls = CallingRateManager.getInstance(RuntimeEnvironment.getApplication());
        SmsRateManager sms = SmsRateManager.getInstance(RuntimeEnvironment.getApplication());
        // Both tables load in the background, so the test waits until each manager answers for the
        // number.
        await(() -> calls.getRateFromFormattedNumber("+447911123456") != null && sms.getRateFromFormattedNumber("+447911123456") != null);
        // the longest code that prefixes the number wins: 447 (mobile) over 44
        assertEquals("5", calls.getRateFromFormattedNumber("+447911123456").getRate());
        assertEquals("United Kingdom", sms.getRateFromFormattedNumber("+447911123456").getDestCountry());
    }

    @Test
    public void aBrokenRateDownloadKeepsTheRatesOnDisk() throws Exception {
        ReplacementServer server = ReplacementServer.start();
        // Rate downloads get a 200 answer whose body is not a rate table.
        server.handle("/rates/", request -> ReplacementServer.Response.text(200, "not a rate table"));
        try {
            java.lang.reflect.Field instance = CallingRateManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clearing the singleton makes getInstance build a new manager that downloads again,
            // this time from the broken handler.
            instance.set(null, null);
            CallingRateManager calls = CallingRateManager.getInstance(RuntimeEnvironment.getApplication());
            // The fetch thread field goes back to null once the download has ended.
            await(() -> calls.fetchRateFileThread == null);
            calls.loadData(); // as the next start reads the file
            assertEquals("5", calls.getRateFromFormattedNumber("+447911123456").getRate());
        } finally {
            // Runs even if an assertion fails, so later tests get the server registered with
            // AssetService again.
            AssetService.register(server);
        }
    }

    @Test
    public void videoIsAskedForAndReportedUnavailable() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RewardResult[] result = new RewardResult[1];
        RewardsManager.getInstance().initialize("mid-video");
        // showVideo answers true at once; the outcome arrives later through the callback.
        assertTrue(RewardsManager.getInstance().showVideo(activity, (r, type) -> result[0] = r));
        await(() -> result[0] != null);
        assertEquals(RewardResult.RESULT_RESOURCE_LOAD_FAIL, result[0]);
    }

    @Test
    public void chatBannerIsCreatedAndUpdatedWithNoAd() throws Exception {
        // The banner is built on a set-up activity.
        HSAdBannerView banner = new HSAdBannerView(Robolectric.buildActivity(Activity.class).setup().get());
        boolean[] loaded = {false};
        // Two updates, then destroy: the listener must never fire and no view may be added.
        banner.setListener(() -> loaded[0] = true);
        banner.updateAdState();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loaded[0]);
        assertEquals(0, banner.getChildCount());
        banner.updateAdState();
        banner.destroy();
    }
}
