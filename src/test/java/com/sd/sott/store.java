package com.sd.sott;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sd.sott.stub.server;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Test helper: the stub store on a free port, with sott.server pointing at it. */
public class store {

    public static server start(File folder) throws Exception {
        server store = server.start(0, folder);
        System.setProperty("sott.server", store.getUrl());
        return store;
    }

    public static server start() throws Exception {
        return start(new File("stubs/shop"));
    }

    /** Runs the main looper until the screen's background work has done what is asked. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
