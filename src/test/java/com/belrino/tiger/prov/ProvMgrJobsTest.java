/*
 * Runs each sign-up and account job through ProvMgr against the local account service, and checks
 * the outcome each job reports to a listener. Every listener callback turns its result into one
 * string on a queue. next() runs the main looper and takes the oldest string from that queue, so
 * each test reads outcomes in the order they came. setUp clears the engine's singletons before
 * getting ProvMgr. The two GTalk tests call setUp again after writing storage, so the rebuilt
 * objects must read the account back from that storage.
 */
package com.belrino.tiger.prov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.config.AppIdConfig;
import com.belrino.moplusapp.utils.UIConstant;
import com.belrino.replacement.AccountService;
import com.belrino.replacement.ReplacementServer;
import com.belrino.tiger.Await;
import com.belrino.tiger.api.HSConfigContainer;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IPhoneMgr;
import com.belrino.tiger.api.IProvMgr;
import com.belrino.tiger.api.IProvMgr.AccountUpdateResult;
import com.belrino.tiger.api.IProvMgr.AuthenticationType;
import com.belrino.tiger.api.IProvMgr.VerifyCodeError;
import com.belrino.tiger.dao.DBHelper;
import com.belrino.tiger.phone.EngineTigerImpl;
import com.belrino.tiger.phone.PhoneMgr;
import com.tormerio.account.AccountManager2;
import com.tormerio.account.provider.AccountProviderFactory;
import com.tormerio.app.activity.AppContext;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.SignedRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Each sign-up job through ProvMgr, as the screens call it, against the local account service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class)
public class ProvMgrJobsTest {
    /**
     * Filled by the listener and drained by next(); a result that no test reads stays queued and
     * shifts every later read, which is why tests call next() once after each job whose result
     * they don't check.
     */
    final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<String>();
    /**
     * Each callback adds one string: a plain AccountUpdateResult name such as "CREATE_SUCCESS", or
     * a prefix plus a value such as "AUTHENTICATE [UP_MMS, UP_SMS, SMS]" or "CODE_READY SMS", so
     * assertions compare text.
     */
    final IProvMgr.IProvListener listener = new IProvMgr.IProvListener() {
        public void onAccountUpdated(HSLionAccount account, AccountUpdateResult result) {
            results.add(result.name());
        }

        public void onAuthenticate(ArrayList<AuthenticationType> types) {
            results.add("AUTHENTICATE " + types);
        }

        public void onVerifyCodeReady(AuthenticationType type, String code, String targetAddr) {
            results.add("CODE_READY " + type);
        }

        public void onVerifyCodeFailed(AuthenticationType type, VerifyCodeError error) {
            results.add("CODE_FAILED " + error);
        }
    };
    IProvMgr prov;

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        HSConfigContainer config = new HSConfigContainer();
        config.setAppId(AppIdConfig.appId);
        config.setString(HSConfigContainer.HSConfigKey.PACAKGE_NAME, "com.belrino.monkey");
        config.setString(HSConfigContainer.HSConfigKey.URL_SIP_CSCF_PROXY_SERVER, UIConstant.getServerURL("CscfProxy"));
        // Robolectric gives each test a new application; the engine's singletons are built again on it.
        for (Class<?> c : new Class<?>[]{EngineTigerImpl.class, ProvMgr.class, PhoneMgr.class, DBHelper.class,
                AccountManager2.class, AccountProviderFactory.class}) {
            // Only static fields whose type is the declaring class itself are nulled, so their
            // getInstance calls build new objects on the current application; other statics keep
            // their values.
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // Built after the reset, so the ProvMgr returned here belongs to a new engine; the
        // listener is then added to that one.
        prov = HSEngineTiger.getInstance(RuntimeEnvironment.getApplication(), config).getProvMgr();
        prov.addListener(listener);
    }

    /**
     * Returns the next result, or "nothing" after 1000 rounds of about 10 ms each (about 10 s), so
     * a missing callback fails the assertion with that text and doesn't hang the test.
     */
    String next() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Callbacks posted to the main looper run only when the test idles it, so the looper
            // must be run before each poll or the queue stays empty.
            shadowOf(Looper.getMainLooper()).idle();
            String result = results.poll(10, TimeUnit.MILLISECONDS);
            if (result != null) {
                return result;
            }
        }
        return "nothing";
    }

    /**
     * Lists the signed-in account's sub-accounts as "TYPE:name" joined by spaces, grouped in
     * SubAccountType declaration order and, within a type, in the order getSubAccounts returns
     * them; it needs a signed-in account, since getLionAccount() is dereferenced.
     */
    String subAccounts() {
        String names = "";
        for (SubAccountType type : SubAccountType.values()) {
            for (Object sub : prov.getLionAccount().getSubAccounts(type)) {
                names += type + ":" + ((HSLionAccount.ILionSubAccount) sub).getAccountName() + " ";
            }
        }
        // trim drops the trailing space; with no sub-accounts the result is "".
        return names.trim();
    }

    @Test
    public void signUpWithSimNumber() throws Exception {
        // With true as the third argument, sign-up finishes at once with CREATE_SUCCESS; the next
        // test passes false and is asked to authenticate first.
        prov.create(SubAccountType.TEL, "+14155550201", true);
        assertEquals("CREATE_SUCCESS", next());
        assertEquals("TEL:+14155550201", subAccounts());
    }

    @Test
    public void signUpWithSmsCodeWrongCodeRefused() throws Exception {
        prov.create(SubAccountType.TEL, "+14155550202", false);
        assertEquals("AUTHENTICATE [UP_MMS, UP_SMS, SMS]", next());
        prov.getVerifyCode(AuthenticationType.SMS, "+14155550202");
        assertEquals("CODE_READY SMS", next());
        // A made-up code must be refused with CREATE_VERIFICATION_ERROR before the real one is
        // tried.
        prov.create(SubAccountType.TEL, "+14155550202", AuthenticationType.SMS, "000000");
        assertEquals("CREATE_VERIFICATION_ERROR", next());
        // Reads the SMS text the local account service produced for this number; removing every
        // non-digit leaves only the code to send back.
        String sms = AccountService.sms("+14155550202");
        prov.create(SubAccountType.TEL, "+14155550202", AuthenticationType.SMS, sms.replaceAll("\\D+", ""));
        assertEquals("CREATE_SUCCESS", next());
        assertEquals("TEL:+14155550202", subAccounts());
    }

    @Test
    public void bindSecondNumberAndGmail() throws Exception {
        prov.create(SubAccountType.TEL, "+14155550203", true);
        // Takes the create result off the queue so the bind result that follows is the one
        // compared.
        next();
        prov.bind(SubAccountType.TEL, "+14155550204", true, false);
        assertEquals("BIND_SUCCESS", next());
        prov.bind(SubAccountType.GOOGLE, "someone@gmail.com", true, false);
        assertEquals("BIND_SUCCESS", next());
        assertEquals("TEL:+14155550203 TEL:+14155550204 GOOGLE:someone@gmail.com", subAccounts());
    }

    @Test
    public void numberOfAnotherAccountBoundOnlyByForce() throws Exception {
        prov.create(SubAccountType.TEL, "+14155550208", true);
        next();
        prov.create(SubAccountType.TEL, "+14155550209", true);
        next();
        // The number is already another account's own number, so a bind without the fourth
        // argument set fails; with it set the bind succeeds.
        prov.bind(SubAccountType.TEL, "+14155550208", true, false);
        assertEquals("BIND_FAIL_TEL_EXISTS_IN_OTHER_ACCOUNT", next());
        prov.bind(SubAccountType.TEL, "+14155550208", true, true);
        assertEquals("BIND_SUCCESS", next());
        // The number just taken comes after this account's own number.
        assertEquals("TEL:+14155550209 TEL:+14155550208", subAccounts());
    }

    @Test
    public void unbind() throws Exception {
        prov.create(SubAccountType.TEL, "+14155550205", true);
        next();
        prov.bind(SubAccountType.GOOGLE, "other@gmail.com", true, false);
        next();
        prov.unbind(SubAccountType.GOOGLE, "other@gmail.com");
        assertEquals("UNBIND_SUCCESS", next());
        assertEquals("TEL:+14155550205", subAccounts());
    }

    @Test
    public void refreshThenSessionLost() throws Exception {
        prov.create(SubAccountType.TEL, "+14155550206", true);
        next();
        prov.refreshAccount();
        assertEquals("REFRESH_SUCCESS", next());
        // The same number signs in on another device, which ends this device's session.
        new SignedRequest(ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl") + "/account/v1/signup", HttpMethod.POST,
                new JSONObject().put("tp_info", new JSONObject().put("acnt_typ", "phone").put("client_verified", 1).put("sid", "+14155550206"))).execute();
        // The sign-up just sent for the same number starts a new session on the service, so this
        // refresh must fail with SESSION_INVALID and leave no account signed in.
        prov.refreshAccount();
        assertEquals("SESSION_INVALID", next());
        assertNull(prov.getLionAccount());
    }

    @Test
    public void signOut() throws Exception {
        prov.create(SubAccountType.TEL, "+14155550207", true);
        next();
        // signed in: the SIP login that the account started has registered
        Await.waitFor(() -> PhoneMgr.getInstance().getOnlineStatus(IPhoneMgr.PhoneType.SIP_PHONE) == IPhoneMgr.OnlineStatus.ONLINE);
        prov.signOut();
        assertEquals("LOGOUT_SUCCESS", next());
        assertNull(prov.getLionAccount());
    }

    @Test
    public void gtalkAccountReadBackAfterRestart() throws Exception {
        // as XMPPRegister stores the account after a sign-in, and reads it for the next one
        new GTalkAccount("alice@gmail.com", "p@ss word").commit(RuntimeEnvironment.getApplication());
        // Rebuilds the engine on the same application, so the account must come from what commit
        // stored and not from an object still in memory.
        setUp();
        GTalkAccount account = (GTalkAccount) prov.getGTalkAccount();
        assertEquals("alice@gmail.com", account.getGmail());
        assertEquals("p@ss word", account.getPasswd());
    }

    @Test
    public void gtalkPasswordStoredByEarlierBuildReadBack() throws Exception {
        // "p@ss word" as the given build stored it: AES under the key SUN's SHA1PRNG gives for the login time
        RuntimeEnvironment.getApplication().getSharedPreferences("belrino_share_pref", 0).edit()
                .putString("account", "alice@gmail.com").putString("pass", "11A171E4BC9E084297B01C95520D4E9A")
                .putString("current_time", "1400000000000").commit();
        // The rebuilt ProvMgr must decrypt a password in the stored format and give back the plain
        // text.
        setUp();
        assertEquals("p@ss word", ((GTalkAccount) prov.getGTalkAccount()).getPasswd());
    }
}
