/*
 * Presents the NetworkManager's profile pool as a list for the swipe adapter. size, get and remove
 * are overridden to work on the pool, so the list never reports fewer than three entries, and
 * missing entries read as null. Fetches run in an AsyncTask guarded by a flag, so at most one is
 * in flight per list, and each successful fetch runs the data-changed callback given at
 * construction. The replay and settings methods edit the pool directly and then run the caller's
 * callback.
 */
package com.ixravan.heyyy.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixravan.heyyy.Utils.Models.Profile;

import java.util.ArrayList;

public class SwipeList extends ArrayList<Profile> {


    private final Context mContext;
    private final NetworkManager nManager;
    private final Runnable onDataSetChanged;
    private boolean networkTriggered = false;
    public static final int POOL_MIN_SIZE = 3;
    private String TAG;

    /**
     * This keeps placeholder slots in the card stack: a pool of 1 reports 3, with positions 1 and
     * 2 read as null, and an empty pool reports 3 nulls.
     */
    public int size(){
        return Math.max(POOL_MIN_SIZE, nManager.getProfilePool().size());
    }

    /**
     * Out-of-range positions, including the padding slots from size(), return null instead of
     * throwing, and the adapter draws null as the empty card.
     */
    public Profile get(int index){
        Profile p = null;
        Log.d(TAG, "get ("+index+")");

        try {
            p = nManager.getProfilePool().get(index);
        } catch (IndexOutOfBoundsException e){
            Log.d(TAG, "get return null");
        }
        return p;
    }

    /**
     * Returns null and leaves the pool unchanged when the index is out of range, for example on an
     * empty pool.
     */
    public Profile remove(int index){
        Profile p = null;
        try {
            p = nManager.getProfilePool().remove(index);
        }
        catch (IndexOutOfBoundsException e){}
        return p;
    }

    public SwipeList(Context c, boolean isFacebookOnly, Runnable onDataSetChanged){
        super();
        this.TAG = "SwipeList " + isFacebookOnly;
        this.mContext = c;
        this.nManager = new NetworkManager(isFacebookOnly);
        this.onDataSetChanged = onDataSetChanged;
        triggerNetwork();
    }


    /**
     * Calls made while a fetch is running are dropped along with their runnables. The flag is set
     * in onPreExecute, which runs inside execute() on the caller's thread. It is cleared in
     * onPostExecute whatever the outcome, so a failed fetch can be retried. Only a result of true
     * runs onDataSetChanged and then each extra runnable in order; false, null or an exception
     * runs none of them.
     */
    public void triggerNetwork(final Runnable... runAfterIfTrue){
        if(!networkTriggered) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    Log.d(TAG, "triggerNetwork - started");
                    networkTriggered = true;
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean result = null;
                    try {
                        result = nManager.fetchProfiles(mContext);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    Log.d(TAG, "onPostExecute of triggerNetwork, result = " + result);
                    networkTriggered = false;
                    if (result != null && result) {
                        onDataSetChanged.run();
                        if (runAfterIfTrue.length > 0){
                            for (Runnable r: runAfterIfTrue){
                                r.run();
                            }
                        }
                    }

                }
            }.execute();
        }
    }

    /**
     * Puts a second copy of the head at the front when the pool is not empty. The runnable runs
     * either way.
     */
    public void replayFirstItem(final Runnable toRun) {
        if(nManager.getProfilePool().size() > 0){
            Profile toDuplicate = nManager.getProfilePool().get(0);
            nManager.getProfilePool().addFirst(toDuplicate);
        }
        toRun.run();
    }

    /**
     * Adds the profile at the head twice, and the forced swipe in SwipeHelpers.replay then takes
     * one copy off.
     */
    public void replay(Profile profileToDisplay, final Runnable runnable) {
        nManager.getProfilePool().addFirst(profileToDisplay);
        nManager.getProfilePool().addFirst(profileToDisplay);
        runnable.run();
    }

    /**
     * The runnable runs once immediately on the cleared pool, where only null padding is left, and
     * again after the refetch succeeds. If a fetch is already in flight, triggerNetwork starts
     * none, and this call gives no second run.
     */
    public void onSettingsChanged(final Runnable runnable){
        nManager.resetProfilePool();
        runnable.run();
        triggerNetwork(runnable);
    }
}
