package com.tormerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrino.replacement.AccountService;
import com.belrino.replacement.ReplacementServer;
import com.tormerio.account.api.AccountApi;
import com.tormerio.account.api.AccountEvent;
import com.tormerio.account.api.AccountListener;
import com.tormerio.account.api.AccountSessionState;
import com.tormerio.account.api.SubAccountBase;
import com.tormerio.account.model.AccountProviderFactory;
import com.tormerio.account.model.AccountType;
import com.tormerio.account.model.AccountUpdate;
import com.tormerio.account.model.GoogleAccountProvider;
import com.tormerio.account.model.PhoneAccountProvider;
import com.tormerio.account.model.VerifyChannel;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.SignedRequest;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each account job through AccountApi, as ProvMgr calls it, against the local account service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.tormerio.app.activity.AppContext.class)
public class AccountJobsTest {
    final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    final AccountListener listener = new AccountListener() {
        public void onAccountUpdated(AccountEvent e) {
            events.add(e.getType() + (e.getException() == null ? "" : " " + e.getException()));
        }
    };
    PhoneAccountProvider phone;
    AccountApi api;

    /** The singletons are built again on each test's application, and left unbuilt for the tests after these. */
    @After
    public void forgetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{AccountManager2.class, com.tormerio.account.provider.AccountProviderFactory.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Before
    public void setUp() throws Exception {
        ReplacementServer.start();
        forgetSingletons();
        api = AccountApi.getInstance();
        phone = (PhoneAccountProvider) AccountProviderFactory.getInstance().createProvider(AccountType.PHONE);
        phone.setListener(new com.tormerio.account.model.AccountListener() {
            public void onTPAccountUpdated(AccountUpdate u) {
                events.add(u.getEvent() + (u.getToken() == null ? "" : " " + u.getToken()));
            }
        });
    }

    Object next() throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Object e = events.poll(10, TimeUnit.MILLISECONDS);
            if (e != null) {
                return e;
            }
        }
        return "nothing";
    }

    String signUp(String number, boolean simVerified) throws InterruptedException {
        phone.reset();
        phone.setAccountName(number);
        phone.setClientVerified(simVerified);
        api.signIn(phone, null, listener);
        return (String) next();
    }

    String subs() {
        StringBuilder s = new StringBuilder();
        for (Object sub : api.getAccount().getSubAccounts()) {
            s.append(((SubAccountBase) sub).getAccountType()).append(':').append(((SubAccountBase) sub).getSid()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void signUpWithSimNumber() throws Exception {
        assertEquals("SIGNIN_SUCCEEDED", signUp("+14155550101", true));
        assertEquals("PHONE:+14155550101", subs());
    }

    @Test
    public void signUpWithSmsCodeWrongCodeRefused() throws Exception {
        assertEquals("SIGNIN_FAILED NeedAuthException", signUp("+14155550102", false));
        phone.setVerifyChannel(VerifyChannel.SMS_MT);
        phone.setContainer(null);
        assertEquals("PHONE_VERIFY_CODE_READY", next());
        phone.verify("000000");
        assertEquals("AUTH_FAILED WrongVerifyCode", next());
        phone.verify(AccountService.sms("+14155550102").replaceAll("\\D+", ""));
        assertEquals("AUTH_SUCCEEDED", next());
        api.signIn(phone, null, listener);
        assertEquals("SIGNIN_SUCCEEDED", next());
        assertEquals(true, ((SubAccountBase) api.getAccount().getSubAccounts().get(0)).isServerVerified());
    }

    @Test
    public void bindSecondNumberAndGmail() throws Exception {
        signUp("+14155550103", true);
        phone.reset();
        phone.setAccountName("+14155550104");
        phone.setClientVerified(true);
        api.bind(phone, false, null, listener);
        assertEquals("BIND_SUCCEEDED", next());
        GoogleAccountProvider google = (GoogleAccountProvider) AccountProviderFactory.getInstance().createProvider(AccountType.GOOGLE);
        google.setAccessToken("someone@gmail.com");
        api.bind(google, false, null, listener);
        assertEquals("BIND_SUCCEEDED", next());
        assertEquals("PHONE:+14155550103 PHONE:+14155550104 GOOGLE:someone@gmail.com", subs());
    }

    @Test
    public void numberOfAnotherAccountBoundOnlyByForce() throws Exception {
        signUp("+14155550108", true);
        signUp("+14155550109", true);
        phone.reset();
        phone.setAccountName("+14155550108");
        phone.setClientVerified(true);
        api.bind(phone, false, null, listener);
        assertEquals("BIND_FAILED UserAlreadyExist", next());
        api.bind(phone, true, null, listener);
        assertEquals("BIND_SUCCEEDED", next());
        assertEquals("PHONE:+14155550109 PHONE:+14155550108", subs());
    }

    @Test
    public void unbind() throws Exception {
        signUp("+14155550105", true);
        GoogleAccountProvider google = (GoogleAccountProvider) AccountProviderFactory.getInstance().createProvider(AccountType.GOOGLE);
        google.setAccessToken("other@gmail.com");
        api.bind(google, false, null, listener);
        next();
        api.unbind((SubAccountBase) api.getAccount().getSubAccounts().get(1), null, listener);
        assertEquals("UNBIND_SUCCEEDED", next());
        assertEquals("PHONE:+14155550105", subs());
    }

    @Test
    public void validateThenSessionLost() throws Exception {
        signUp("+14155550106", true);
        api.validate(null, listener);
        assertEquals("VALIDATE_SUCCEEDED", next());
        // The same number signs in on another device, which ends this device's session.
        new SignedRequest(ConfigReader.getString("libAccount", "ServiceConfig", "AccountUrl") + "/account/v1/signup", HttpMethod.POST,
                new JSONObject().put("tp_info", new JSONObject().put("acnt_typ", "phone").put("client_verified", 1).put("sid", "+14155550106"))).execute();
        api.validate(null, listener);
        assertEquals("VALIDATE_FAILED SessionError", next());
        assertEquals(AccountSessionState.INVALID, api.getSessionState());
    }

    @Test
    public void signOut() throws Exception {
        signUp("+14155550107", true);
        api.signOut(null, listener);
        assertEquals("LOGOUT_SUCCEEDED", next());
        assertEquals(AccountSessionState.INVALID, api.getSessionState());
    }
}
