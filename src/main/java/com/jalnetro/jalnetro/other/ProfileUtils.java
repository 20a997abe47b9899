package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.jalnetro.jalnetro.beans.OptInOptionBean;
import com.jalnetro.jalnetro.beans.UserInfoBean;

/**
 * The saved profile of the user or guest, kept in SharedPreferences. Getters return "" for
 * values never saved. A null Context means the application's.
 */
public class ProfileUtils {
    private static final String PROFILE_PREFS = "profile";
    /**
     * A separate file, so deleteUserData clears the profile but keeps the first-launch flag.
     */
    private static final String APP_PREFS = "app_state";
    private static final String TOKEN = "token";
    private static final String EMAIL = "email";
    private static final String NAME = "name";
    private static final String SURNAME = "surname";
    private static final String PHONE = "telephone";
    private static final String POSTCODE = "postcode";
    private static final String ADDRESS = "address";
    private static final String FLOOR = "floor";
    private static final String WANTS_NEWS = "wantsNews";
    private static final String FIRST_TIME_APP_OPEN = "firstTimeAppOpen";

    private static SharedPreferences prefs(Context context, String name) {
        // The fallback needs the application's onCreate to have run, because getInstance() returns
        // null before that.
        Context c = context != null ? context : IWaiterApplication.getInstance();
        return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static SharedPreferences profile(Context context) {
        return prefs(context, PROFILE_PREFS);
    }

    private static String get(Context context, String key) {
        // putString with null removes the key, so a null value saved by saveUser also reads back
        // as "".
        return profile(context).getString(key, "");
    }

    public static String getProfileName(Context context) {
        return get(context, NAME);
    }

    public static String getProfileAddress(Context context) {
        return get(context, ADDRESS);
    }

    public static String getProfileFloor(Context context) {
        return get(context, FLOOR);
    }

    public static String getProfilePhone(Context context) {
        return get(context, PHONE);
    }

    public static String getProfilePostcode(Context context) {
        return get(context, POSTCODE);
    }

    public static String getToken(Context context) {
        return get(context, TOKEN);
    }

    public static OptInOptionBean getOptInData(Context context) {
        // False when never saved or after deleteUserData.
        return new OptInOptionBean(profile(context).getBoolean(WANTS_NEWS, false));
    }

    public static void saveProfilePhone(Context context, String phone) {
        profile(context).edit().putString(PHONE, phone).apply();
    }

    public static void saveProfileName(Context context, String name) {
        profile(context).edit().putString(NAME, name).apply();
    }

    /**
     * Saves the user's values; the saved token is kept when the response carries none (the
     * profile request of a logged-in user).
     */
    public static void saveUser(Context context, UserInfoBean user) {
        SharedPreferences.Editor editor = profile(context).edit();
        if (!TextUtils.isEmpty(user.getToken())) {
            editor.putString(TOKEN, user.getToken());
        }
        editor.putString(EMAIL, user.getEmail())
                .putString(NAME, user.getName())
                .putString(SURNAME, user.getSurname())
                .putString(PHONE, user.getTelephone())
                .putString(POSTCODE, user.getPostcode())
                .putString(ADDRESS, user.getAddress())
                .putString(FLOOR, user.getFloor())
                .putBoolean(WANTS_NEWS, user.isWantsNews())
                .apply();
    }

    /**
     * A guest is saved like a user; leaving guest mode deletes it again (deleteUserData).
     */
    public static void saveGuestUser(Context context, UserInfoBean guest) {
        saveUser(context, guest);
    }

    /**
     * Saves the user of a login response. The flags tell a guest login and a social-network
     * login; the app's only login (the demo script login) passes false for both, and both kinds
     * are saved the same way, so they change nothing here.
     */
    public static void saveUserByUserLogin2Response(Context context, UserInfoBean user, boolean isGuest,
                                                    boolean isSocialLogin) {
        saveUser(context, user);
    }

    public static void deleteUserData(Context context) {
        // This also removes the token and the wants-news choice.
        profile(context).edit().clear().apply();
    }

    /**
     * True when one of the given values differs from the saved profile, i.e. the server's profile
     * needs the update.
     */
    public static boolean needUpdateData(Context context, String telephone, String address, String postcode,
                                         String floor) {
        // A null argument differs from a never-saved value, which reads as "". So a null phone
        // counts as changed even when no phone was ever saved.
        return !TextUtils.equals(telephone, getProfilePhone(context))
                || !TextUtils.equals(address, getProfileAddress(context))
                || !TextUtils.equals(postcode, getProfilePostcode(context))
                || !TextUtils.equals(floor, getProfileFloor(context));
    }

    /**
     * True until the first launch is marked done with setFirstTimeAppOpen(context, false).
     */
    public static boolean isFirstTimeAppOpen(Context context) {
        // Defaults to true, so a fresh install, or cleared app data, counts as the first launch.
        return prefs(context, APP_PREFS).getBoolean(FIRST_TIME_APP_OPEN, true);
    }

    public static void setFirstTimeAppOpen(Context context, boolean firstTime) {
        prefs(context, APP_PREFS).edit().putBoolean(FIRST_TIME_APP_OPEN, firstTime).apply();
    }
}
