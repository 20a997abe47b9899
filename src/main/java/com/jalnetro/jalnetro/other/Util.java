package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;

import com.jalnetro.jalnetro.BuildConfig;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers for dialogs, formatting, links and profile checks.
 */
public class Util {

    //region dialogs
    /**
     * A null button text leaves that button out; a null listener with a text only dismisses.
     */
    public static void showDialog(String title, String message, Context context,
                                  DialogInterface.OnClickListener positiveListener, String positiveText,
                                  DialogInterface.OnClickListener negativeListener, String negativeText) {
        // A null colour leaves the theme's button colours.
        buildDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText, null);
    }

    /**
     * As the 7-argument form; buttonColor colours the button texts.
     */
    public static void showDialog(String title, String message, Context context,
                                  DialogInterface.OnClickListener positiveListener, String positiveText,
                                  DialogInterface.OnClickListener negativeListener, String negativeText,
                                  int buttonColor) {
        buildDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText, buttonColor);
    }

    /**
     * Same dialog as showDialog without a colour.
     */
    public static void showRestInfoDialog(String title, String message, Context context,
                                          DialogInterface.OnClickListener positiveListener, String positiveText,
                                          DialogInterface.OnClickListener negativeListener, String negativeText) {
        showDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText);
    }

    /**
     * Same dialog as showDialog without a colour.
     */
    public static void buildDialogWhereDoWeDeliver(String title, String message, Context context,
                                                   DialogInterface.OnClickListener positiveListener, String positiveText,
                                                   DialogInterface.OnClickListener negativeListener, String negativeText) {
        showDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText);
    }

    /**
     * Same dialog as showDialog with the colour applied to both buttons.
     */
    public static void createDeliveryCollectionInfoMessage(String title, String message, Context context,
                                                           DialogInterface.OnClickListener positiveListener, String positiveText,
                                                           DialogInterface.OnClickListener negativeListener, String negativeText,
                                                           int buttonColor) {
        showDialog(title, message, context, positiveListener, positiveText, negativeListener, negativeText, buttonColor);
    }

    private static void buildDialog(String title, String message, Context context,
                                    DialogInterface.OnClickListener positiveListener, String positiveText,
                                    DialogInterface.OnClickListener negativeListener, String negativeText,
                                    Integer buttonColor) {
        // AlertController hides a button whose text is null or empty.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveListener)
                .setNegativeButton(negativeText, negativeListener)
                .show();
        if (buttonColor != null) {
            // getButton only returns the buttons after show(), so the colouring has to follow it.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(buttonColor);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(buttonColor);
        }
    }
    //endregion

    public static String getMD5(String text) {
        try {
            // UTF-8 is fixed so the hash does not change with the device's default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive. %032x restores leading zeros that BigInteger
            // drops, so the result is always 32 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to be reached.
            throw new IllegalStateException(e);
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 means no conditions on hiding.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * English weekday names, index 0 = Monday ... 6 = Sunday.
     */
    public static ArrayList<String> daysOfWeek(Context context) {
        // getWeekdays() is indexed by Calendar.SUNDAY (1) ... Calendar.SATURDAY (7).
        String[] weekdays = DateFormatSymbols.getInstance(Locale.ENGLISH).getWeekdays();
        ArrayList<String> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // i = 0 reads weekdays[2], MONDAY; i = 6 reads weekdays[1], SUNDAY.
            days.add(weekdays[(i + 1) % 7 + 1]);
        }
        return days;
    }

    /**
     * "HH:mm", e.g. 9, 5 gives "09:05".
     */
    public static String getFormattedTime(int hour, int minute) {
        // Locale.US keeps ASCII digits whatever the device language.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /**
     * Milliseconds since midnight as "HH:mm"; a time past midnight wraps round.
     */
    public static String millisTimeToStr(long msOfDay) {
        // 90,000,000 ms (25 h) gives "01:00"; 50,700,000 gives "14:05".
        return getFormattedTime((int) (msOfDay / 3_600_000 % 24), (int) (msOfDay / 60_000 % 60));
    }

    /**
     * Epoch milliseconds as a local date, "dd.MM.yyyy".
     */
    public static String parseDateToString(long epochMillis) {
        // The date is in the device's time zone, so the same instant can show a different day
        // elsewhere.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date(epochMillis));
    }

    public static String getTermsAndConditionsLink(Context context, String countryCode) {
        return serverPageLink("terms", countryCode);
    }

    public static String getPrivacyPolicyLink(Context context, String countryCode) {
        return serverPageLink("privacy", countryCode);
    }

    /**
     * A page on the ordering server's host, e.g. "https://<host>/terms?country=dk".
     */
    private static String serverPageLink(String page, String countryCode) {
        // Only the host of ServerStartPoint is kept; its scheme, port and path are dropped. The
        // country code is appended as given, not URL-encoded.
        return "https://" + Uri.parse(BuildConfig.ServerStartPoint).getHost() + "/" + page + "?country=" + countryCode;
    }

    /**
     * Bolds the first occurrence of boldPart in text.
     */
    public static SpannableStringBuilder boldSectionOfText(String text, String boldPart) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = text.indexOf(boldPart);
        // When boldPart is absent the text is returned unstyled.
        if (start >= 0) {
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, start + boldPart.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * Saved profile values may hold the text "null"; it counts as empty.
     */
    public static boolean isEmptyProfileString(String value) {
        return TextUtils.isEmpty(value) || "null".equals(value);
    }

    public static boolean isNeedLogin(Context context) {
        // A null context falls back to the application instance.
        return isEmptyProfileString(ProfileUtils.getToken(context != null ? context : IWaiterApplication.getInstance()));
    }

    /**
     * True only in a screenshot run, which sets the system property "screengrab".
     */
    public static boolean isScreenGrab() {
        // Boolean.getBoolean is true only when the property is "true", ignoring case.
        return Boolean.getBoolean("screengrab");
    }

    /**
     * True when the extras hold a push's restaurant id or campaign restaurant list.
     */
    public static boolean isBundleExtrasValid(Bundle bundle) {
        return bundle != null
                && (bundle.containsKey("EXTRA_DELAYED_RESTAURANT_ID") || bundle.containsKey("ORDERS_AT"));
    }

    //region money
    /**
     * Currency units to whole cents: 12.345 gives 1235.
     */
    public static float doubleToCents(double amount) {
        // Math.round gives a long, which is stored as a float. Whole cents stay exact only up to
        // 16,777,216.
        return Math.round(amount * 100);
    }

    public static double centsToDouble(double cents) {
        // 1250 gives 12.5.
        return cents / 100;
    }

    /**
     * Cents as a plain number with a dot and two decimals: 1250 gives "12.50". Parsed back with
     * Double.parseDouble, so no currency, grouping or locale comma.
     */
    public static String priceInCentsToString(double cents) {
        return getFormattedPrice(cents / 100);
    }

    /**
     * Two decimals with a dot: 12.5 gives "12.50".
     */
    public static String getFormattedPrice(double price) {
        // Locale.US forces a dot and no grouping. The value is rounded to two places: 2.5 gives
        // "2.50".
        return String.format(Locale.US, "%.2f", price);
    }

    /**
     * With the currency after a space: "12.50 EUR", or with a decimal comma for a Danish family, "12,50 kr.".
     */
    public static String getFormattedPrice(double price, String currency, boolean isDanish) {
        String amount = getFormattedPrice(price);
        // Only the single decimal dot becomes a comma. There are no grouping separators to clash
        // with.
        return (isDanish ? amount.replace('.', ',') : amount) + " " + currency;
    }
    //endregion
}
