package com.belrino.moplusapp;

import static org.junit.Assert.assertEquals;

import com.belrino.moplusapp.prov.WelcomeActivity;
import com.belrino.moplusapp.ui.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app, booted from the manifest, starts to the welcome screen with no account and to the dashboard with one. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() throws Exception {
        StartApp.server();
    }

    @After
    public void restart() throws Exception {
        StartApp.restart();
    }

    @Test
    public void noAccountStartsToWelcome() throws Exception {
        assertEquals(WelcomeActivity.class, StartApp.launch().getClass());
    }

    @Test
    public void accountStartsToDashboard() throws Exception {
        StartApp.signUp("+14155550191");
        assertEquals(MainActivity.class, StartApp.launch().getClass());
    }
}
