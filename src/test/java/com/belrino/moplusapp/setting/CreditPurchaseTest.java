/*
 * Robolectric tests of VirtualCurrencyMgr's credit jobs: reading the balance, a purchase answered
 * unpaid, a purchase already marked paid, and an asset group refresh. Before each test the server
 * starts and the static instance fields of seven singletons are cleared by reflection, so each is
 * rebuilt with this test's application. signUp signs a phone account in, installs a package record
 * for the store app, starts the manager with two product tiers and waits for billing setup. Every
 * listener call is added to results as a string, and tests poll it with await.
 */
package com.belrino.moplusapp.setting;

import static com.belrino.moplusapp.setting.CreditEngineTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.belrino.replacement.AssetService;
import com.belrino.replacement.ReplacementServer;
import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountSessionState;
import com.tormerio.account.model.AccountProviderFactory;
import com.tormerio.account.model.AccountType;
import com.tormerio.account.model.PhoneAccountProvider;
import com.tormerio.app.activity.AppContext;
import com.tormerio.asset.internal.AssetDataManager;
import com.tormerio.asset.internal.HSGoogleIAPService;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.RequestTask;
import com.tormerio.commons.connection.request.SignedRequest;
import com.tormerio.iap.googleplay.PurchaseActivity;
import com.vending.billing.service.BillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The credit jobs through VirtualCurrencyMgr, against the local account and asset services. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class CreditPurchaseTest {
    /**
     * The two product ids passed to VirtualCurrencyMgr.init; the tests expect TIER1 to add 100
     * credits and TIER2 500.
     */
    static final String TIER1 = "com.belrino.moplusapp.pid.refillaccount.tier1", TIER2 = "com.belrino.moplusapp.pid.refillaccount.tier2";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the listener with "credit <float>" or "<success> <productId> <errorCode>"; an
     * unpaid TIER1 purchase with code 1 gives "false <TIER1> 1".
     */
    final ArrayList<String> results = new ArrayList<String>();
    final VirtualCurrencyMgr.IVirtualCurrencyListener listener = new VirtualCurrencyMgr.IVirtualCurrencyListener() {
        public void onCreditUpdated(float credit) {
            results.add("credit " + credit);
        }

        public void onPurchaseResult(boolean success, String productId, double reward, int errorCode) {
            results.add(success + " " + productId + " " + errorCode);
        }
    };

    @Before
    public void server() throws Exception {
        ReplacementServer.start();
        // singletons of an earlier test in this sandbox hold that test's context
        for (String c : new String[] {"com.belrino.moplusapp.setting.VirtualCurrencyMgr", "com.tormerio.asset.AssetManager", "com.tormerio.asset.AssetDatabase", "com.tormerio.asset.internal.AssetDataManager",
                "com.tormerio.asset.internal.HSGoogleIAPService", "com.tormerio.account.AccountManager2", "com.tormerio.account.provider.AccountProviderFactory"}) {
            // Each named class must declare a static field named instance, or setup fails with
            // NoSuchFieldException.
            java.lang.reflect.Field f = Class.forName(c).getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Signs a phone number up, then starts the credit manager as BelrinoApplication does at the app's start with an
     * account, Google Play present.
     */
    VirtualCurrencyMgr signUp(String number) throws Exception {
        PhoneAccountProvider phone = (PhoneAccountProvider) AccountProviderFactory.getInstance().createProvider(AccountType.PHONE);
        phone.setAccountName(number);
        // Marked verified, so sign-in proceeds without a verification step; the wait ends when the
        // session is VALID.
        phone.setClientVerified(true);
        AccountApi.getInstance().signIn(phone, null, null);
        await(() -> AccountApi.getInstance().getSessionState() == AccountSessionState.VALID);
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // A package record with the store's package name makes the billing code find the store
        // installed.
        shadowOf(app.getPackageManager()).installPackage(play);
        VirtualCurrencyMgr.init(app, new ArrayList<String>(Arrays.asList(TIER1, TIER2)));
        VirtualCurrencyMgr.getInstance().addListener(listener);
        // Purchases start only after billing setup is done and no async billing call is running.
        await(() -> HSGoogleIAPService.getSharedInstance().billingHelper.isSetupDone() && !HSGoogleIAPService.getSharedInstance().billingHelper.isAsyncInProgress());
        return VirtualCurrencyMgr.getInstance();
    }

    @Test
    public void creditBalanceIsFetchedAndCached() throws Exception {
        VirtualCurrencyMgr credit = signUp("+14155550201");
        assertEquals(0f, credit.getCredit(), 0);
        // another device of this account buys 100 credits
        String receipt = new JSONObject().put("productId", TIER1).put("purchaseState", 0).put("purchaseToken", "other-device")
                .put("packageName", app.getPackageName()).toString();
        // Posted as a signed request straight to the asset service, as another device of the same
        // account would.
        new RequestTask(new SignedRequest(ConfigReader.getString("libAsset", "AssetUrl") + "/asset/v1/buy", HttpMethod.POST,
                new JSONObject().put("mid", AccountApi.getInstance().getAccount().getMid()).put("bundle_id", app.getPackageName())
                        .put("receipt", new JSONObject().put("product_id", TIER1).put("receipt_data", receipt)))).execute();
        credit.refreshCredit();
        // The float prints as "100.0", which is what the listener recorded.
        await(() -> results.contains("credit 100.0"));
        assertEquals(100f, credit.getCredit(), 0);
    }

    @Test
    public void purchaseIsAnsweredUnpaid() throws Exception {
        VirtualCurrencyMgr credit = signUp("+14155550202");
        credit.purchase(TIER1);
        // The purchase screen is built from the recorded intent and only created; its answer is a
        // failed result with error code 1.
        Robolectric.buildActivity(PurchaseActivity.class, shadowOf(app).getNextStartedActivity()).create();
        await(() -> results.contains("false " + TIER1 + " 1"));
        assertEquals(0f, credit.getCredit(), 0);
    }

    @Test
    public void purchaseSetPaidIsVerifiedAndCredited() throws Exception {
        // Set before signUp, so the setup inside signUp finds the paid purchase; it is verified
        // and the credit becomes 500.
        BillingService.setPurchase(app.getPackageName(), TIER2, null);
        VirtualCurrencyMgr credit = signUp("+14155550203");
        await(() -> results.contains("true " + TIER2 + " 0"));
        assertEquals(500f, credit.getCredit(), 0);
    }

    @Test
    public void groupRefreshAsksForThatGroup() throws Exception {
        signUp("+14155550204");
        // the groups the asset queries name
        List<String> asked = new CopyOnWriteArrayList<String>();
        ReplacementServer.start().handle("/asset/v1/query", request -> {
            // Records the first key under "assets" in each request's content, i.e. the group the
            // query names.
            asked.add(new JSONObject(request.params.get("content")).getJSONObject("assets").keys().next());
            // Every query is answered with a meta code of 500.
            return ReplacementServer.Response.json(200, new JSONObject().put("meta", new JSONObject().put("code", 500)).toString());
        });
        try {
            AssetDataManager.getInstance().refreshAssetGroup("gifts");
            await(() -> asked.contains("gifts"));
        } finally {
            // Runs even if the wait fails, so later tests get a started server registered with
            // AssetService again.
            AssetService.register(ReplacementServer.start());
        }
    }
}
