/*
 * Robolectric tests that walk to settings screens the way a user does, with each screen built from
 * the intent the one before it started. open taps the dashboard's settings button and then a
 * settings row, and contactPicker adds a phone-book import and the rate screen's country selector
 * on top of that. The local servers and a rates handler that answers 503 are shared by the whole
 * class. StartApp.restart runs after each test and drops the app's singletons, so each test signs
 * up its own number first. Views are checked after StartApp.waitFor has run the main looper until
 * the expected state shows.
 */
package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrino.moplusapp.call.KeypadDialerActivity;
import com.belrino.moplusapp.setting.CallingRateActivity;
import com.belrino.moplusapp.setting.CallingRateSelectActivity;
import com.belrino.moplusapp.setting.SettingActivity;
import com.belrino.moplusapp.setting.WallPaperActivity;
import com.belrino.moplusapp.ui.MainActivity;
import com.belrino.moplusapp.utils.WallPaperHolder;
import com.belrino.replacement.ReplacementServer;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.contacts.PhoneBook;
import com.tormerio.contacts.api.ContactManager;
import com.tormerio.contacts.api.ImportSyncListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Settings rows reached from the dashboard: call rates (fresh install, before any rate download) and the wallpaper. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the class and comes before the rates handler is added, so that handler is
        // registered on servers that are already up.
        StartApp.server();
        // a fresh install before any download: the rate host has no newer table to give yet
        ReplacementServer.start().handle("/rates/", request -> ReplacementServer.Response.text(503, "not yet"));
    }

    @After
    public void restart() throws Exception {
        // Nulls the app's static singletons and clears EventCenter's receivers, so the account and
        // listeners from this test cannot reach the next one.
        StartApp.restart();
    }

    /** The dashboard's settings button, then the settings row: the screen that row opens. */
    static <T extends Activity> T open(int row, Class<T> screen) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each getNextStartedActivity call must follow the click that started that screen, because
        // it reads the intent queued on that activity's shadow.
        main.findViewById(R.id.iv_setting).performClick();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(row).performClick();
        return Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    /** Signs up, imports the phone book (after sign-up, as the sign-up screens start it) and opens the rate screen's contact picker. */
    static CallingRateSelectActivity contactPicker(String number) throws Exception {
        StartApp.signUp(number);
        // Count of one: the first onImportFinished call releases it, whether success is true or
        // false. Sync callbacks are ignored.
        CountDownLatch imported = new CountDownLatch(1);
        ContactManager.addImportSyncListener(new ImportSyncListener() {
            public void onImportFinished(boolean success) {
                imported.countDown();
            }

            public void onSyncFinished(boolean success) {
            }
        });
        // The listener is added before startSync, so an import that finishes at once is still
        // counted.
        HSEngineTiger.getInstance().getContactMgr().startSync();
        // Fails the test if no import result arrives within 10 seconds.
        assertTrue(imported.await(10, TimeUnit.SECONDS));
        CallingRateActivity rates = open(R.id.setting_app_rates_area, CallingRateActivity.class);
        rates.findViewById(R.id.ll_select_country).performClick();
        return Robolectric.buildActivity(CallingRateSelectActivity.class,
                shadowOf(rates).getNextStartedActivity()).setup().get();
    }

    /** Waits for the rate screen to show the region; returns what it shows. */
    static String shownRegion(CallingRateActivity rates, String region) throws Exception {
        TextView shown = rates.findViewById(R.id.tv_region);
        // If the region never appears, waitFor gives null after 10 s. The current text is still
        // returned so the caller's assertEquals reports what was shown.
        StartApp.waitFor(() -> region.equals(shown.getText().toString()));
        return shown.getText().toString();
    }

    @Test
    public void rateOfATypedNumber() throws Exception {
        StartApp.signUp("+14155550194");
        CallingRateActivity rates = open(R.id.setting_app_rates_area, CallingRateActivity.class);
        EditText number = rates.findViewById(R.id.et_phone_number);
        // Characters go in one at a time, as typing would add them. The field then formats the
        // result, for example "+447911123456" becomes "+44 7911 123456".
        for (char c : "+447911123456".toCharArray()) {
            number.getText().append(c);
        }
        assertEquals("+44 7911 123456", number.getText().toString());
        assertEquals("United Kingdom - Mobile", shownRegion(rates, "United Kingdom - Mobile"));
        // The rates are read only after the region has shown, so by then the lookup has finished.
        assertEquals("5", ((TextView) rates.findViewById(R.id.tv_calling_rate)).getText().toString());
        assertEquals("4.00", ((TextView) rates.findViewById(R.id.tv_sms_rate)).getText().toString());
    }

    @Test
    public void rateOfAPickedContact() throws Exception {
        // The contact must be in the phone book before contactPicker starts the import, or the
        // picker list would stay empty.
        PhoneBook.install();
        PhoneBook.add(1, "Tom", "+1 416-555-0177", null);
        CallingRateSelectActivity select = contactPicker("+14155550195");
        ListView list = select.findViewById(R.id.invite_list);
        // The list fills after the import. The poll runs until exactly one row is there.
        assertNotNull(StartApp.waitFor(() -> list.getAdapter().getCount() == 1));
        // Clicking row 0 makes the picker start a rate screen carrying the picked number. That
        // screen is built from the started intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        CallingRateActivity picked = Robolectric.buildActivity(CallingRateActivity.class,
                shadowOf(select).getNextStartedActivity()).setup().get();
        // The number keeps the phone book's own spacing and dashes.
        assertEquals("+1 416-555-0177", ((EditText) picked.findViewById(R.id.et_phone_number)).getText().toString());
        assertEquals("Canada - Toronto", shownRegion(picked, "Canada - Toronto"));
    }

    @Test
    public void contactSearchPassesOverAContactWithoutAName() throws Exception {
        PhoneBook.install();
        PhoneBook.add(1, "Tom", "+1 416-555-0177", null);
        PhoneBook.add(2, null, "+1 416-555-0178", null);
        CallingRateSelectActivity select = contactPicker("+14155550199");
        ListView list = select.findViewById(R.id.invite_list);
        // Waiting for two rows shows that the contact with a null name is listed before any search
        // is typed.
        assertNotNull(StartApp.waitFor(() -> list.getAdapter().getCount() == 2));
        ((EditText) select.findViewById(R.id.et_contact_search)).setText("to");
        // The count is read straight after setText with no looper run, so the filter must apply at
        // once. The nameless contact must be passed over, not break the search.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void wallpaperPickedAndSetShowsOnTheKeypad() throws Exception {
        StartApp.signUp("+14155550196");
        WallPaperActivity wallpapers = open(R.id.rl_setting_app_wallpaper_area, WallPaperActivity.class);
        // The set button stays hidden until a wallpaper is picked.
        assertFalse(wallpapers.findViewById(R.id.iv_set_wallpaper).isShown());
        GridView grid = wallpapers.findViewById(R.id.gv_select_wallpaper);
        // Position 2 is picked here. The same index is checked later in WallPaperHolder.
        grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
        assertTrue(wallpapers.findViewById(R.id.iv_set_wallpaper).isShown());
        wallpapers.findViewById(R.id.iv_set_wallpaper).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(wallpapers).getNextStartedActivity().getComponent().getClassName());
        // A new dashboard is built directly, not from the intent that the set button started.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_Keypad).performClick();
        KeypadDialerActivity keypad = Robolectric.buildActivity(KeypadDialerActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(2, WallPaperHolder.getInstance().getWallPaperIndex());
        // assertSame requires the keypad's background to be the very drawable the holder keeps,
        // not an equal one.
        assertSame(WallPaperHolder.getInstance().getWallPaperDrawable(), keypad.findViewById(R.id.keypad_bg).getBackground());
    }
}
