package com.belrino.moplusapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrino.moplusapp.BelrinoApplication;
import com.belrino.moplusapp.R;
import com.belrino.moplusapp.call.KeypadDialerActivity;
import com.belrino.moplusapp.calllog.CallLogActivity;
import com.belrino.moplusapp.contact.ContactListActivity;
import com.belrino.moplusapp.favorite.FavoritesActivity;
import com.belrino.moplusapp.invite.AddFriendActivity;
import com.belrino.moplusapp.message.MessageThreadActivity;
import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.setting.EarnCreditActivity;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.replacement.ReplacementServer;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount.SubAccountType;
import com.belrino.tiger.api.IProvMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The launcher: to the welcome screen without an account; with one, each dashboard button opens its screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = BelrinoApplication.class)
public class MainActivityTest {
    @Test
    public void launcherGoesToWelcomeWithoutAccountAndDashboardOpensScreens() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());

        ReplacementServer.start();
        IProvMgr provMgr = HSEngineTiger.getInstance().getProvMgr();
        provMgr.create(SubAccountType.TEL, "+16505550123", true);
        for (int i = 0; i < 500 && provMgr.getLionAccount() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(provMgr.getLionAccount());

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] buttons = {R.id.iv_Favorites, R.id.iv_Calllogs, R.id.iv_Messages, R.id.iv_Keypad, R.id.iv_Contacts,
                R.id.iv_setting, R.id.iv_invite, R.id.rl_credits};
        Class<?>[] screens = {FavoritesActivity.class, CallLogActivity.class, MessageThreadActivity.class,
                KeypadDialerActivity.class, ContactListActivity.class, SettingActivity.class, AddFriendActivity.class,
                EarnCreditActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
