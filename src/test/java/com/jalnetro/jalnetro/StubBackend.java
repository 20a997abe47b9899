package com.jalnetro.jalnetro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalnetro.stubs.StubServer;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stub backend once per JVM and points NetworkService at it; waits for answers. */
public final class StubBackend {

    private static StubServer server;

    private StubBackend() {
    }

    /** Also creates Picasso's provider, which a phone creates at start and Robolectric only on demand. */
    public static synchronized void start() {
        Robolectric.setupContentProvider(PicassoProvider.class, BuildConfig.APPLICATION_ID + ".com.squareup.picasso");
        if (System.getProperty("server.url") == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("server.url", server.baseUrl());
        }
    }

    /** Idles the main looper (and lets its clock run) until the condition holds, for at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
