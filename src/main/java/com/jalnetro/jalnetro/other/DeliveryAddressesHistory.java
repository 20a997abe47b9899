/*
 * Loads the history from its JSON file, lets callers push an address and a phone to the front of
 * their lists, and writes the whole object back. Nothing saves by itself, so a change is lost
 * unless saveToFile follows. The two lists are independent and have no length limit.
 */
package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivery addresses and phones used before, most recent first without repeats, kept as JSON in
 * the app's files directory.
 */
public class DeliveryAddressesHistory {
    private static final String TAG = "DeliveryAddressesHistory";
    private static final String FILE_NAME = "delivery_history.json";

    /**
     * Gson serializes this under its field name; a file that lacks the key keeps this empty list,
     * because Gson runs the default constructor first.
     */
    private ArrayList<String> addresses = new ArrayList<>();
    private ArrayList<String> phones = new ArrayList<>();

    /**
     * The saved history, or an empty one when there is no readable file.
     */
    public static DeliveryAddressesHistory loadFromFile(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                // fromJson returns null for an empty file, which falls through to a fresh history.
                DeliveryAddressesHistory history = new Gson().fromJson(reader, DeliveryAddressesHistory.class);
                if (history != null) {
                    return history;
                }
            } catch (IOException e) {
                Log.w(TAG, "Cannot read " + file, e);
            }
        }
        return new DeliveryAddressesHistory();
    }

    /**
     * Returns the live list, not a copy, and changes made through it are what saveToFile writes.
     */
    public List<String> getAddresses() {
        return addresses;
    }

    public List<String> getPhones() {
        return phones;
    }

    /**
     * Puts each non-empty value first, removing its earlier entry.
     */
    public void addToHistory(String address, String telephone) {
        add(addresses, address);
        add(phones, telephone);
    }

    private static void add(List<String> list, String value) {
        if (!TextUtils.isEmpty(value)) {
            // remove(Object) drops the earlier equal entry, so adding "A" to ["B","A"] gives
            // ["A","B"]; the comparison is exact, so entries that differ only in case or spacing
            // are both kept.
            list.remove(value);
            list.add(0, value);
        }
    }

    public void saveToFile(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        // FileOutputStream truncates the file, so the previous history is fully replaced.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            new Gson().toJson(this, writer);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file, e);
        }
    }
}
