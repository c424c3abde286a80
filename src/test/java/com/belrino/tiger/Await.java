package com.belrino.tiger;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.concurrent.Callable;

/** Waiting in engine tests: the main looper idles while the engine's own threads work. */
public final class Await {
    private Await() {
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.call());
    }

    /** Runs the work on a thread of its own, as the screens run the managers' reads and writes. */
    @SuppressWarnings("unchecked")
    public static <T> T offMain(Callable<T> work) throws Exception {
        Object[] result = new Object[1];
        Thread t = new Thread(() -> {
            try {
                result[0] = work.call();
            } catch (Exception e) {
                result[0] = e;
            }
        });
        t.start();
        t.join();
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        return (T) result[0];
    }
}
