/*
 * Keeps one cloud-messaging registration ID for this device, stored through ParametersManager, and
 * gets a new one only when none is stored or the stored one was saved under another app version
 * code. register checks the stored ID on the calling thread. When that ID is empty, an AsyncTask
 * registers with GoogleCloudMessaging and sends the ID to the backend through NetworkManager. It
 * stores the ID and the version only after the backend reports success. The gcm and regid fields
 * are shared between the calling thread and that background task.
 */
package com.ixravan.heyyy.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmManager {
    private String TAG = "GcmManager";

    /**
     * Passed to gcm.register in the background task, so the registration is tied to this sender.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private final Context mContext;

    private GoogleCloudMessaging gcm;
    private String regid;
    private ParametersManager pManager;

    public GcmManager(Context context) {
        this.mContext = context;
        pManager = new ParametersManager(mContext);
    }

    /**
     * Returns at once, because any network work runs in the background task. A failed attempt
     * stores nothing, so the next call tries again.
     */
    public void register(){
        gcm = GoogleCloudMessaging.getInstance(mContext);
        regid = getRegistrationId(mContext);

        if (regid.isEmpty() || regid.equalsIgnoreCase("")) {
            Log.d(TAG, "No registration found, need to register");
            beginRegistrationInBackground();
        }
        else {
            Log.d(TAG, "Registration found, no need to do anything here");
        }
    }

    private void beginRegistrationInBackground() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                String msg = "";
                Boolean success = false;

                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(mContext);
                    }
                    // A blocking network call, which is why it runs in doInBackground. It
                    // overwrites the shared regid that sendRegistrationIdToBackend then reads.
                    regid = gcm.register(SENDER_ID);

                    msg = "Device registered, registration ID= '" + regid + "'";
                    Log.d(TAG, msg);
                    Crashlytics.log(Log.DEBUG, TAG, msg);
                    // The ID and version are saved only when the backend answers true. A null or
                    // false answer leaves storage unchanged, so a later register() starts over.
                    success = sendRegistrationIdToBackend();
                    if(success == null) {
                        success = false;
                    } else {
                        if(!success) {
                            success = false;
                        } else {
                            saveTheRegistration(regid);
                            success = true;
                        }
                    }

                }catch (IOException ex) {
                    msg = "Crash in beginRegistrationInBackground = " + ex + "\n" + ex.getCause() + "\n" + ex.getStackTrace() + "\n"
                            + ex.getMessage();
                    Crashlytics.log(Log.ERROR, TAG, msg);
                    success=false;
                }
                return success;
            }

        }.execute(null, null, null);
    }

    /**
     * Send the registration ID to the back end
     */
    private Boolean sendRegistrationIdToBackend() throws IOException {
        NetworkManager networkManager = new NetworkManager(false);
        return networkManager.registerAndroidGcm(mContext, regid);
    }

    private void saveTheRegistration(String regid) {
        pManager.setGcmRegId(regid);
        // The current version code is stored next to the ID so that getRegistrationId can spot an
        // app update later.
        pManager.setApplicationVersion(getAppVersion(mContext));
    }

    private String getRegistrationId(Context context) {
        String registrationId = pManager.getGcmRegId();
        // An ID equal to the stored default counts as no registration at all.
        if (registrationId.equalsIgnoreCase(ParametersManager.PREF_GCM_REG_ID_DEFAULT)) {
            Log.d(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = pManager.getApplicationVersion();
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }


    /**
     * Reads versionCode from this app's own package. A failed lookup is turned into an unchecked
     * RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

}
