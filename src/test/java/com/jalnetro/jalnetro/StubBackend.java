package com.jalnetro.jalnetro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnetro.jalnetro.beans.RestaurantBean;
import com.jalnetro.stubs.StubServer;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stub backend once per JVM and points NetworkService at it; waits for answers. */
public final class StubBackend {

    /**
     * Set only by the call that started the server.
     */
    private static StubServer server;

    private StubBackend() {
    }

    /** Also creates Picasso's provider, which a phone creates at start and Robolectric only on demand. */
    public static synchronized void start() {
        // Runs on every call, because each Robolectric test gets a new application. The authority
        // is the application id plus ".com.squareup.picasso".
        Robolectric.setupContentProvider(PicassoProvider.class, BuildConfig.APPLICATION_ID + ".com.squareup.picasso");
        // The property is the once-per-JVM flag. If server.url is set beforehand, no stub is
        // started and that URL is used.
        if (System.getProperty("server.url") == null) {
            try {
                // Port 0 lets the system pick a free port, and baseUrl then carries the chosen
                // one.
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("server.url", server.baseUrl());
        }
    }

    /** Idles the main looper (and lets its clock run) until the condition holds, for at most 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit is measured in real time, not on the looper clock.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Advances the looper clock 100 ms per round so that delayed posts and timeouts fire.
            // The sleep gives the server threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever is already queued when the condition turns true, so callers see settled
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The stub data's restaurant with this id, its collection and delivery hours set to from-to
     * ("HH:mm") on every day, so that a test does not depend on the wall clock.
     */
    public static RestaurantBean restaurant(int id, String from, String to) {
        // The file is parsed on each call, so changes to one returned bean never reach the next.
        JsonObject data = new JsonParser().parse(new InputStreamReader(
                StubBackend.class.getResourceAsStream("/stub-family.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement element : data.getAsJsonObject("family").getAsJsonArray("restaurants")) {
            JsonObject restaurant = element.getAsJsonObject();
            if (restaurant.get("id").getAsInt() == id) {
                JsonArray hours = new JsonArray();
                for (int day = 0; day < 7; day++) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("day", day);
                    entry.addProperty("from", from);
                    entry.addProperty("to", to);
                    hours.add(entry);
                }
                restaurant.add("takeawayHours", hours);
                // Both keys get the same array, and Gson builds separate objects from it.
                restaurant.add("deliveryHours", hours);
                return new Gson().fromJson(restaurant, RestaurantBean.class);
            }
        }
        throw new IllegalArgumentException("no restaurant " + id);
    }
}
