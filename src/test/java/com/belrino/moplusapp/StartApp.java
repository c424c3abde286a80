package com.belrino.moplusapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belrino.replacement.ReplacementServer;
import com.belrino.tiger.api.HSEngineTiger;
import com.belrino.tiger.api.HSLionAccount;
import com.belrino.tiger.xmpp.LocalXmppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * README's start command (mvn -B test -Dtest=StartApp): the host's part only. BelrinoApplication
 * boots from the manifest with the local replacement server and XMPP server up, the launcher activity starts as the
 * home screen starts it, and the screen is saved under target/screens/: first with no account
 * (welcome), then with a signed-up account (dashboard).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /** The replacement server and the XMPP server first; then a new process, whatever ran before in this JVM. */
    @BeforeClass
    public static void server() throws Exception {
        ReplacementServer.start();
        LocalXmppServer.start();
        restart();
    }

    @Test
    public void start() throws Exception {
        save(launch(), "1-no-account.png");
        signUp("+14155550190");
        save(launch(), "2-signed-up.png");
    }

    /** Starts the launcher intent, then what each finishing screen starts, as Android does. */
    static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(c, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            intent = activity.isFinishing() ? shadowOf(app).getNextStartedActivity() : null;
        }
        return activity;
    }

    /** The screen that this one started, once it has, brought up as Android does. */
    static Activity next(Activity from) throws Exception {
        Intent intent = waitFor(() -> shadowOf(from).getNextStartedActivity());
        org.junit.Assert.assertNotNull(intent);
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static void save(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Signs up a phone number through the engine, as the welcome screens do, and waits for it. */
    public static HSLionAccount signUp(String number) throws Exception {
        HSEngineTiger.getInstance().getProvMgr().create(HSLionAccount.SubAccountType.TEL, number, true);
        return waitFor(new java.util.concurrent.Callable<HSLionAccount>() {
            public HSLionAccount call() {
                return HSEngineTiger.getInstance().getProvMgr().getLionAccount();
            }
        });
    }

    /** Runs the main looper until the value is there (10 s at most). */
    public static <T> T waitFor(java.util.concurrent.Callable<T> value) throws Exception {
        return waitFor(value, 10);
    }

    public static <T> T waitFor(java.util.concurrent.Callable<T> value, int seconds) throws Exception {
        for (int i = 0; i < seconds * 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** A new process for the next test: the app's singletons and event observers are dropped. */
    public static void restart() throws Exception {
        for (String name : classes(new File("target/classes"), "")) {
            try {
                Class<?> c = Class.forName(name, false, StartApp.class.getClassLoader());
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() != Object.class && f.getType().isAssignableFrom(c)) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (Throwable notLoadable) {
            }
        }
        Field hub = com.tormerio.commons.notification.EventCenter.class.getDeclaredField("hub");
        hub.setAccessible(true);
        Field receivers = hub.getType().getDeclaredField("receivers");
        receivers.setAccessible(true);
        ((java.util.Map<?, ?>) receivers.get(hub.get(null))).clear();
    }

    /** Class names under dir; the replacement server is the host's and stays up. */
    private static java.util.List<String> classes(File dir, String pkg) {
        java.util.List<String> names = new java.util.ArrayList<String>();
        File[] files = dir.listFiles();
        for (File f : files == null || pkg.equals("com.belrino.replacement.") ? new File[0] : files) {
            if (f.isDirectory()) {
                names.addAll(classes(f, pkg + f.getName() + "."));
            } else if (f.getName().endsWith(".class")) {
                names.add(pkg + f.getName().substring(0, f.getName().length() - 6));
            }
        }
        return names;
    }
}
