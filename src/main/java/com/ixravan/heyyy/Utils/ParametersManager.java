package com.ixravan.heyyy.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixravan.heyyy.R;

/**
 * Handles all application stored parameters
 */
public class ParametersManager {

    private static final String TAG = "ParametersManager";
    private static final String PREF_KEY_PREFIX = "HeyyyParameters";
    private static final String PREF_KEY_VERSION = "V1";
    /**
     * Evaluates to "HeyyyParametersV1". It is both the preferences file name and the prefix of
     * every key, so changing the version opens a new, empty file and earlier values are no longer
     * read.
     */
    private static final String PREF_KEY = PREF_KEY_PREFIX + PREF_KEY_VERSION;
    // UI
    private static final String PREF_UI_COLOR_KEY = PREF_KEY + "_PREF_UI_COLOR_KEY";
    private static final String PREF_UI_HAND_KEY = PREF_KEY + "_PREF_UI_HAND";
    private static final String PREF_UI_AGE_FROM_KEY = PREF_KEY + "_PREF_UI_AGE_FROM";
    private static final String PREF_UI_AGE_TO_KEY = PREF_KEY + "_PREF_UI_AGE_TO";
    private static final String PREF_UI_DISTANCE_KEY = PREF_KEY + "_PREF_UI_DISTANCE";
    private static final String PREF_UI_SHOWME_KEY = PREF_KEY + "_PREF_UI_SHOWME_TO";
    private static final String PREF_FIRST_LAUNCH = PREF_KEY + "_PREF_FIRST_LAUNCH";
    private static final String PREF_GCM_REG_ID = PREF_KEY + "_PREF_GCM_REG_ID";
    private static final String PREF_APP_VERSION = PREF_KEY + "_PREF_APP_VERSION";
    // DEFAULT VALUES
    private static int PREF_UI_COLOR_DEFAULT;
    private static boolean PREF_UI_HAND_DEFAULT = false;
    private static int PREF_UI_AGE_FROM_DEFAULT = 18;
    private static int PREF_UI_AGE_TO_DEFAULT = 25;
    private static int PREF_UI_DISTANCE_DEFAULT = 50;
    private static int PREF_UI_SHOWME_DEFAULT = 0;
    private static boolean PREF_FIRST_LAUNCH_DEFAULT = true;
    /**
     * Public so callers can detect an unset value; an empty string means no registration id has
     * been stored.
     */
    public static String PREF_GCM_REG_ID_DEFAULT = "";
    /**
     * Returned when no version was saved; public so callers can compare against it.
     */
    public static Integer PREF_APP_VERSION_DEFAULT = Integer.MIN_VALUE;
    private SharedPreferences sharedPref;
    private String PREF_USER_ID = PREF_KEY + "_PREF_USER_ID";
    private String PREF_TOKEN = PREF_KEY + "_PREF_TOKEN";
    private Context mContext;
    private String PREF_FACEBOOK_ACCESS_TOKEN = PREF_KEY + "_PREF_FACEBOOK_ACCESS_TOKEN";

    public ParametersManager(Context context) {
        this.mContext = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        sharedPref = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        // Every instance reassigns this shared static from the color resource; before the first
        // instance is built it holds 0.
        PREF_UI_COLOR_DEFAULT = mContext.getResources().getColor(R.color.heyyy_cyan);
    }

    /**
     * Only Integer, String and Boolean values are stored. Any other type, including null, is
     * logged and leaves the key untouched, so passing null never clears a stored value.
     */
    private void write(String key, Object value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        if(value instanceof Integer){
            editor.putInt(key, (Integer) value);
        }else if(value instanceof String){
            editor.putString(key, (String) value);
        }else if(value instanceof Boolean){
            editor.putBoolean(key,(Boolean) value);
        }else{
            Log.e(TAG,"write - 'value' parameter type not recognized");
        }
        // commit writes synchronously on the calling thread, even when nothing was put.
        editor.commit();
    }

    /**
     * @return the color selected by the user
     */
    public int UserInterface_getColor() {
        return sharedPref.getInt(PREF_UI_COLOR_KEY, PREF_UI_COLOR_DEFAULT);
    }

    public void UserInterface_setColor(int color) {
        write(PREF_UI_COLOR_KEY, color);
    }

    /**
     * @return the stored writing hand setting
     */
    public boolean UserInterface_getWritingHand() {
        return sharedPref.getBoolean(PREF_UI_HAND_KEY, PREF_UI_HAND_DEFAULT);
    }

    public void UserInterface_setWritingHand(boolean hand) {
        write(PREF_UI_HAND_KEY, hand);
    }

    public int UserInterface_getAgeFrom() {
        return sharedPref.getInt(PREF_UI_AGE_FROM_KEY, PREF_UI_AGE_FROM_DEFAULT);
    }

    public void UserInterface_setAgeFrom(int age) {
        write(PREF_UI_AGE_FROM_KEY, age);
    }

    public int UserInterface_getAgeTo() {
        return sharedPref.getInt(PREF_UI_AGE_TO_KEY, PREF_UI_AGE_TO_DEFAULT);
    }

    public void UserInterface_setAgeTo(int age) {
        write(PREF_UI_AGE_TO_KEY, age);
    }

    public int UserInterface_getDistance() {
        return sharedPref.getInt(PREF_UI_DISTANCE_KEY, PREF_UI_DISTANCE_DEFAULT);
    }

    public void UserInterface_setDistance(int d) {
        write(PREF_UI_DISTANCE_KEY, d);
    }

    /**
     * @return What type of gender the user wants to be shown.
     */
    public int UserInterface_getShowMe() {
        return sharedPref.getInt(PREF_UI_SHOWME_KEY, PREF_UI_SHOWME_DEFAULT);
    }

    public void UserInterface_setShowMe(int showMe) {
        write(PREF_UI_SHOWME_KEY, showMe);
    }

    /**
     * @return true if this is the first time this application is launched
     */
    public boolean getFirstLaunch() {
        // Stays true until setFirstLaunch(false) has been saved.
        return sharedPref.getBoolean(PREF_FIRST_LAUNCH, PREF_FIRST_LAUNCH_DEFAULT);
    }

    /**
     * @param value false if this is not the first launch
     */
    public void setFirstLaunch(boolean value) {
        write(PREF_FIRST_LAUNCH, value);
    }

    /**
     * @param id the user id associated to the current user
     */
    public void setUserId(String id) {
        write(PREF_USER_ID, id);
    }

    /**
     * @param token the heyyy token associated to the current user
     */
    public void setToken(String token) {
        write(PREF_TOKEN, token);
    }

    /**
     * @return the user id associated to the current user. Return null if none is stored
     */
    public String getUserId() {
        // Null only while nothing was ever stored, because setUserId(null) does not remove an
        // existing id.
        return sharedPref.getString(PREF_USER_ID, null);
    }

    /**
     * @return the heyyy token associated to the current user. Return null if none is stored
     */
    public String getToken() {
        return sharedPref.getString(PREF_TOKEN, null);
    }

    public String getGcmRegId() {
        return sharedPref.getString(PREF_GCM_REG_ID, PREF_GCM_REG_ID_DEFAULT);
    }

    public Integer getApplicationVersion() {
        // The int read is boxed on return, so the result is never null.
        return sharedPref.getInt(PREF_APP_VERSION, PREF_APP_VERSION_DEFAULT);
    }

    public void setGcmRegId(String id) {
        write(PREF_GCM_REG_ID, id);
    }

    public void setApplicationVersion(int v) {
        write(PREF_APP_VERSION, v);
    }

    /**
     * This sets the facebook access token
     *
     * @param fbSessionAccessToken
     */
    public void setFacebookAccessToken(String fbSessionAccessToken) {
        write(PREF_FACEBOOK_ACCESS_TOKEN, fbSessionAccessToken);
    }

    /**
     * @return the current user's facebook access token
     */
    public String getFacebookAccessToken() {
        return sharedPref.getString(PREF_FACEBOOK_ACCESS_TOKEN, null);
    }
}
