/*
 * Robolectric tests of the favourites and contact-details screens. Each test signs up a number
 * through StartApp, then drives activities by clicks and simulated touches. It follows each screen
 * change by reading the intent the previous activity started and building that activity from it.
 * tap, next and credit are shared helpers; credit puts a balance on the account through the asset
 * server.
 */
package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrino.moplusapp.call.CallActivity;
import com.belrino.moplusapp.favorite.FavContactInfoActivity;
import com.belrino.moplusapp.favorite.FavContactListActivity;
import com.belrino.moplusapp.favorite.FavoritesActivity;
import com.belrino.moplusapp.message.ChatContactInfoActivity;
import com.belrino.moplusapp.message.SendMessageActivity;
import com.belrino.moplusapp.setting.VirtualCurrencyMgr;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.tiger.Await;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.IContactMgr;
import com.belrino.tiger.contacts.PhoneBook;
import com.tormerio.account.api.AccountApi;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.connection.http.HttpMethod;
import com.tormerio.commons.connection.request.RequestTask;
import com.tormerio.commons.connection.request.SignedRequest;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The favourites screen from the dashboard, over a phone book: a favourite added through the picker, then opened; and
 * the details of a number not in contacts.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

    /**
     * The StartApp server is started once for all tests in the class.
     */
    @BeforeClass
    public static void server() throws Exception {
        StartApp.server();
    }

    /**
     * After each test, the app is restarted so that the next sign-up begins fresh.
     */
    @After
    public void restart() throws Exception {
        StartApp.restart();
    }

    /**
     * A finger's press and release at the centre of where the screen shows the view, given to its window: it acts only
     * if the view shows there at a size that can be touched and takes clicks.
     */
    public static void tap(View view) {
        // Runs pending main-thread work first, so the view has its final layout before its centre
        // is measured.
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For example, a view at window position (100, 40) sized 200 by 60 is touched at (200,
        // 70).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatching from the root view rather than the view itself goes through hit testing, so
        // a hidden or covered view misses the tap as it would miss a finger.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The release comes 50 ms after the press, at the same spot.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the click that the release posts run before the caller checks its effects.
        ShadowLooper.idleMainLooper();
    }

    /** The screen the activity started next, built and shown. */
    static <T extends Activity> T next(Activity from, Class<T> screen) {
        // Takes the next intent off the from activity's queue of started activities, so each call
        // uses up one start; a start for another screen fails the assertion.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup takes the new activity through create, start and resume and makes it visible, so
        // its views can be found and tapped.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The account holds credit, bought on another device. */
    public static void credit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The mid ties the purchase to the signed-up account and makes the purchase token
        // different for each account.
        String tier1 = "com.belrino.moplusapp.pid.refillaccount.tier1", mid = AccountApi.getInstance().getAccount().getMid();
        // The receipt is shaped like a store purchase JSON, with productId and purchaseToken as
        // Purchase reads them and a purchaseState of 0.
        String receipt = new JSONObject().put("productId", tier1).put("purchaseState", 0).put("purchaseToken", "details-" + mid)
                .put("packageName", app.getPackageName()).toString();
        // Posts the purchase straight to the asset server's buy endpoint, as another device would,
        // without going through PurchaseActivity.
        new RequestTask(new SignedRequest(ConfigReader.getString("libAsset", "AssetUrl") + "/asset/v1/buy", HttpMethod.POST,
                new JSONObject().put("mid", mid).put("bundle_id", app.getPackageName())
                        .put("receipt", new JSONObject().put("product_id", tier1).put("receipt_data", receipt)))).execute();
        // The app learns the new balance only through refreshCredit, so the wait below polls until
        // the server's answer has arrived.
        VirtualCurrencyMgr.getInstance().refreshCredit();
        Await.waitFor(() -> VirtualCurrencyMgr.getInstance().getCredit() > 0);
    }

    @Test
    public void favouriteAddedThroughThePickerAndOpened() throws Exception {
        // The contact is added before startSync runs, so the sync finds it.
        PhoneBook.install();
        PhoneBook.add(1, "Alice Smith", "+16502530000", null);
        StartApp.signUp("+14155550193");
        // as the sign-up screens do once the account is made
        HSEngineTiger.getInstance().getContactMgr().startSync();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_Favorites).performClick();
        FavoritesActivity favourites = next(main, FavoritesActivity.class);
        // tap, rather than performClick, also checks that the add button is shown and can be
        // touched.
        tap(favourites.findViewById(R.id.InitAdd));
        FavContactListActivity picker = next(favourites, FavContactListActivity.class);
        assertFalse(picker.findViewById(R.id.contact_search_input).isShown());
        ListView contacts = (ListView) picker.findViewById(R.id.Contactlist);
        // The list fills from the synced phone book after the screen shows, so the test waits for
        // its count instead of reading it at once.
        Await.waitFor(() -> contacts.getAdapter().getCount() == 1);
        shadowOf(contacts).clickFirstItemContainingText("Alice Smith");
        // Choosing a contact closes the picker and returns to the favourites screen, whose grid
        // then fills later, hence the wait.
        assertTrue(picker.isFinishing());
        GridView grid = (GridView) favourites.findViewById(R.id.favorites_gridview);
        Await.waitFor(() -> grid.getAdapter().getCount() == 1);
        // Position 0 is the only favourite, the one just picked.
        shadowOf(grid).performItemClick(0);
        FavContactInfoActivity details = next(favourites, FavContactInfoActivity.class);
        assertEquals("Alice Smith", ((TextView) details.findViewById(R.id.tv_contactName)).getText().toString());
        // no app friend: the invite button, no free call
        assertFalse(details.findViewById(R.id.bt_lionFreeCall).isShown());
        // The invite starts a SENDTO intent, taken here off the details screen's queue of started
        // activities.
        tap(details.findViewById(R.id.iv_gtalk_invite));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(details).getNextStartedActivity().getAction());
        // the call button acts on the number row touched first; before that it shows nowhere
        credit();
        tap(details.findViewById(R.id.iv_contact_call));
        // getChildAt(0) is the first row as laid out, which holds Alice Smith's only number.
        tap(((ListView) details.findViewById(R.id.lv_contactinfo_number)).getChildAt(0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getPressedStateDuration(), TimeUnit.MILLISECONDS); // the list acts once the row has shown pressed
        tap(details.findViewById(R.id.iv_contact_call));
        // Because the SENDTO start was already taken off the queue, this reads the start that
        // followed the taps on the call button.
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("+16502530000", call.getStringExtra("remote_number"));
    }

    @Test
    public void numberNotInContactsTextedFromItsDetails() throws Exception {
        StartApp.signUp("+14155550195");
        credit();
        // as a chat's menu opens the details of its number, which is in no contact
        IContactMgr contacts = HSEngineTiger.getInstance().getContactMgr();
        // The contact extra is what searchContact returns for a number that no contact holds, and
        // father_activity names the chat screen that opened the details.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatContactInfoActivity.class)
                .putExtra("contact", contacts.searchContact("+16502530001", IContactMgr.SearchType.BY_NUMBER))
                .putExtra("father_activity", "MultimediaChatActivity");
        ChatContactInfoActivity details = Robolectric.buildActivity(ChatContactInfoActivity.class, intent).setup().get();
        // The message button is expected to stay hidden until the number's row is touched.
        assertFalse(details.findViewById(R.id.iv_contact_message).isShown());
        tap(details.findViewById(R.id.ll_item_unknown));
        tap(details.findViewById(R.id.iv_contact_message));
        // StartApp.waitFor polls for the intent, because the message screen may start only after
        // the tap has returned.
        Intent compose = StartApp.waitFor(() -> shadowOf(details).getNextStartedActivity());
        assertEquals(SendMessageActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals("+16502530001", compose.getStringExtra("remote_number"));
    }
}
