/*
 * Keeps a location fix flowing to the backend in repeating jobs. The constructor gets the
 * LocationManager, builds a listener and calls checkLocationProvidersEnabled. That method either
 * shows a blocking dialog when no non-passive provider is enabled, or starts a job. A job
 * schedules a 20-second timeout on the single-thread executor, registers the listener with each
 * enabled provider and sends the last known fix; the timeout sends again, removes the listener and
 * starts the next job 2 seconds later. The scheduled flag, the provider list and the nullable
 * locationManager are shared by main-looper callbacks and the executor thread without locking.
 */
package com.ixravan.heyyy.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Joiner;
import com.ixravan.heyyy.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LocationHelpers {

    /* Constants */
    private static final int LOCATION_MAX_DELTA = 1000 * 60 * 3; // 3 minutes
    /**
     * Seconds from scheduleLocationTimeout until locationTimeoutTask sends the fix and stops
     * listening.
     */
    public static final int LOCATION_JOB_LENGTH = 20; // in seconds
    /**
     * Pause in seconds between one job stopping and the next starting, so one full cycle lasts 20
     * + 2 = 22 seconds.
     */
    private static final int INTERVAL_BETWEEN_LOCATION_JOBS = 2; // in seconds

    /* General variables */
    private final Context mContext;
    private String TAG = "LocationHelpers";
    /**
     * Enabled providers other than the passive one, rebuilt on every checkLocationProvidersEnabled
     * call; startLocationUpdates registers the listener with each entry.
     */
    private List<String> locProviders;

    /* Directly *relevant* variables */
    private LocationListener locationListener;
    /**
     * Set to null by stopLocationUpdates and fetched again by startLocationUpdates, so it is null
     * during the pause between jobs.
     */
    private LocationManager locationManager;
    /**
     * Replaced by the last known network or GPS fix on each send, and by a listener fix only when
     * that fix reports a smaller accuracy radius.
     */
    private Location currentLocation;
    /**
     * A single thread runs both the timeout task and the next-job task, so those two never run at
     * the same time.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * The fix is sent before stopLocationUpdates, because stopping sets locationManager to null
     * and sendCurrentLocationToHeyyy dereferences it. Clearing scheduled lets a fix that arrives
     * outside a job start a new timeout. Every run uses this helper's one executor thread.
     */
    private Runnable locationTimeoutTask = new Runnable() {
        public void run() {
            scheduled = false;
            sendCurrentLocationToHeyyy();
            stopLocationUpdates();
            executor.schedule(startNewJobRunnable, INTERVAL_BETWEEN_LOCATION_JOBS, TimeUnit.SECONDS);
        }
    };

    /**
     * Runs on the executor thread; the timeout is scheduled first so scheduled is already true
     * when the listener is registered again.
     */
    private Runnable startNewJobRunnable = new Runnable() {
        public void run() {
            scheduleLocationTimeout();
            startLocationUpdates();
        }
    };

    /* No location provider variables */
    private AlertDialog.Builder noLocProviderDialogBuilder;
    /**
     * Static, so it is shared by every instance; onProviderEnabled cancels whichever dialog was
     * shown last.
     */
    public static AlertDialog noLocProviderDialog;

    /* Locking variables */
    private boolean scheduled = false;

    /* User timing checker */
    private Long lastScheduledTaskLaunchedTime = null;


    /**
     * Request code passed with the location settings intent.
     */
    private int LOCATION_HELPER_SETTINGS_REQUEST_CODE = 4786;

    /**
     * Construction already starts the first job or shows the no-provider dialog, and the settings
     * button later casts this context to Activity.
     */
    public LocationHelpers(Context context) {

        this.mContext = context;

        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                Log.d(TAG, "onLocationChanged");
                // Every update from any registered provider goes through makeUseOfNewLocation,
                // which may also start a timeout if none is pending.
                makeUseOfNewLocation(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(TAG, "onStatusChanged, provider : " + provider + ", status : " + status);
            }

            // Enabling a provider closes any no-provider dialog and re-runs the check, which
            // rebuilds the provider list and registers the listener with the new provider too.
            public void onProviderEnabled(String provider) {
                Log.d(TAG, "onProviderEnabled, provider : " + provider);
                if(noLocProviderDialog != null) {
                    noLocProviderDialog.cancel();
                }
                checkLocationProvidersEnabled();
            }

            // A disabled provider also triggers a full re-check; if it was the last enabled one,
            // the blocking dialog appears.
            public void onProviderDisabled(String provider) {
                Log.d(TAG, "onProviderDisabled, provider : " + provider);
                checkLocationProvidersEnabled();
            }

        };

        locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        checkLocationProvidersEnabled();

    }

    /**
     * With no qualifying provider the dialog is built with setCancelable(false), so back and
     * outside taps do not close it; otherwise it starts listening and sends the last known fix at
     * once.
     */
    private void checkLocationProvidersEnabled(){
        locProviders = new ArrayList<String>();
        boolean noLocEnabled = true;

        for(String locProvider : locationManager.getAllProviders()){
            // Excluding the passive provider means a device with only that provider enabled counts
            // as having no location source.
            if(!locProvider.equals(LocationManager.PASSIVE_PROVIDER) && locationManager.isProviderEnabled(locProvider)) {
                locProviders.add(locProvider);
                noLocEnabled = false;
            }
        }

        if(noLocEnabled){
            Log.d(TAG, "checkLocationProvidersEnabled - No loc enabled");
            noLocProviderDialogBuilder = new AlertDialog.Builder(mContext);
            noLocProviderDialogBuilder.setCancelable(false);

            noLocProviderDialogBuilder.setTitle(mContext.getResources().getString(R.string.location_helper_dialog_title));
            noLocProviderDialogBuilder.setMessage(mContext.getResources().getString(R.string.location_helper_dialog_message));
            noLocProviderDialogBuilder.setPositiveButton(mContext.getResources().getString(R.string.location_helper_dialog_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Opening the settings screen needs an Activity, so the helper must be built
                    // with an Activity context.
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                    ((Activity) mContext).startActivityForResult(myIntent, LOCATION_HELPER_SETTINGS_REQUEST_CODE);
                    // Runs at once, before the user returns from settings; while still no provider
                    // is enabled, this shows the dialog again.
                    checkLocationProvidersEnabled();
                }
            });
            noLocProviderDialogBuilder.setNegativeButton(mContext.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                    // Cancel does not end the prompt: the re-check shows a fresh dialog as long as
                    // no provider is enabled.
                    noLocProviderDialog.cancel();
                    checkLocationProvidersEnabled();
                }
            });
            // Kept in the static field so the listener and the Cancel button can close it.
            noLocProviderDialog = noLocProviderDialogBuilder.show();
        }else{
            Log.d(TAG, "checkLocationProvidersEnabled - We have " + locProviders.size() + " providers enabled : " + Joiner.on(", ").join(locProviders));
            // A job already running keeps its own timeout.
            if (!scheduled)
                scheduleLocationTimeout();
            // Registration happens even when a job is already running, which adds any newly
            // enabled provider.
            startLocationUpdates();
            sendCurrentLocationToHeyyy();
        }
    }

    /**
    * Launch the timeout that will trigger out stop
    */
    private void scheduleLocationTimeout(){
        // Setting scheduled before queueing stops makeUseOfNewLocation and
        // checkLocationProvidersEnabled from queueing a second timeout.
        Log.d(TAG, "scheduleLocationTimeout");
        scheduled = true;
        lastScheduledTaskLaunchedTime = System.currentTimeMillis();
        executor.schedule(locationTimeoutTask, LOCATION_JOB_LENGTH, TimeUnit.SECONDS);
    }

    /**
     * Start the listeners
     */
    public void startLocationUpdates(){
        Log.d(TAG, "startLocationUpdates");
        // Fetched again because stopLocationUpdates leaves the field null between jobs.
        if(locationManager == null){
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        }

        for (String s : locProviders) {
            // A minimum time and distance of 0 request every update the provider produces. The
            // main looper delivers them, as later jobs start from the executor's thread.
            locationManager.requestLocationUpdates(s, 0, 0, locationListener, Looper.getMainLooper());
        }
    }

    /**
     * Will be used to stop the listeners
     */
    public void stopLocationUpdates(){
        Log.d(TAG, "stopLocationUpdates");
        if(locationManager != null) {
            // One removeUpdates call unregisters the listener from every provider it was
            // registered with.
            locationManager.removeUpdates(locationListener);
        }
        locationManager = null;
    }

    /**
     * This is the real action of the class
     */
    public void sendCurrentLocationToHeyyy(){
        Log.d(TAG, "sendCurrentLocationToHeyyy called");


        Location tmpCurrLoc;
        // Only the network and GPS last known fixes are read, whatever providers are in
        // locProviders.
        Location locNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        Location locGps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        // The smaller accuracy radius wins. Network 30 m against GPS 10 m gives 30 - 10 = 20, not
        // below zero, so GPS is chosen. A null GPS fix makes network win, and a null network fix
        // picks GPS.
        if(isBetterLocation(locNetwork, locGps)){
            tmpCurrLoc = locNetwork;
        }else {
            tmpCurrLoc = locGps;
        }
        // Overwrites whatever fix the listener stored, so the value sent is always a last known
        // fix from one of these two providers.
        currentLocation = tmpCurrLoc;
        if(currentLocation != null)
        {
            Log.d(TAG, "sendCurrentLocationToHeyyy, currentLocation != null ; launching AsyncTask");
            new AsyncTask<Location, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(Location... params)
                {
                    // Runs on a background thread; an IOException leaves result null, which
                    // onPostExecute only logs.
                    NetworkManager networkManager = new NetworkManager(false);
                    Boolean result = null;
                    try
                    {
                        result = networkManager.sendCurrentLocation(mContext, params[0]);
                    } catch(IOException e)
                    {
                        Crashlytics.log(Log.ERROR, TAG, "Error in sendCurrentLocationToHeyyy : " + e);
                        Crashlytics.logException(e);
                        e.printStackTrace();
                    }

                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result)
                {
                    Crashlytics.log(Log.DEBUG, TAG, "sendCurrentLocationToHeyyy, result: " + result);
                    Log.d(TAG, "sendCurrentLocationToHeyyy - AsyncTask result = " + result);
                }
            }.execute(currentLocation);
        } else {
            Log.d(TAG, "sendCurrentLocationToHeyyy, currentLocation was null");
        }
    }

    /**
     *************************************
     ** Utility functions ****************
     *************************************
     */

    private void makeUseOfNewLocation(Location location){
        // Keep the better of the new location and the current one
        currentLocation = isBetterLocation(location, currentLocation) ? location : currentLocation;
        // A fix arriving while no timeout is pending starts one, so listening ends and a fix is
        // sent within 20 seconds.
        if(!scheduled){
            scheduleLocationTimeout();
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        // Only the accuracy radius is compared, smaller being better. New 5 m against current 12 m
        // gives -7, so the result is true; equal radii give 0 and keep the current fix. A null
        // current fix returns true even when the new one is null too.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }

        if(location == null)
            return false;

        // Check whether the new location fix is more accurate
        float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
        boolean isMoreAccurate = accuracyDelta < 0;

        return isMoreAccurate;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two nulls count as the same provider; otherwise String.equals decides.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
