/*
 * Connects a SwipeFlingAdapterView card stack to a SwipeList of profiles. The list fetches
 * profiles over the network, the inner SwipeAdapter turns each one into a card view, and the fling
 * listener turns each card exit into a like or dislike request. The writing-hand setting decides
 * which side means like, and the same setting decides which icon each side image of a card gets.
 * The public replay, color and settings methods change the pool through SwipeList, then refresh
 * the adapter and force a left swipe of the top card. Each instance carries its Facebook-only flag
 * into its list, its log tag and the texts of the empty card.
 */
package com.ixravan.heyyy.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Joiner;
import com.google.common.eventbus.EventBus;
import com.ixravan.heyyy.Fragments.Heyyy;
import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.Models.Profile;
import com.ixravan.heyyy.Utils.Models.ProfileMatched;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.io.IOException;
import java.util.List;

public class SwipeHelpers {
    /**
     * Stays true until the first successful fetch. That first data-changed callback clears it and
     * forces one left swipe of the top card, so later fetches only refresh the adapter.
     */
    boolean firstDataReceived = true;
    private ProfileHelpers profileHelpers;
    private final boolean isFacebookOnly;
    private final Context mContext;
    /**
     * Suffixed with the Facebook-only flag so that log lines from lists with different flags can
     * be told apart.
     */
    private String TAG;
    private final ParametersManager pManager;
    private Toolbar mToolbar;
    private final SwipeAdapter swipeAdapter;
    private EventBus eventBusWithSwipeList;
    private final SwipeFlingAdapterView swipeFlingAdapterView;
    private EventBus eventBusWithHeyyy;
    private SwipeList swipeList;
    private final Heyyy heyyy;

    /**
     * Order matters here. SwipeList starts its first fetch in its own constructor, before
     * swipeAdapter is assigned below. The data-changed runnable still finds the adapter because it
     * runs only from the fetch's onPostExecute, which comes after this constructor has returned.
     */
    public SwipeHelpers(final Context context, final Heyyy heyyy, final boolean isFacebookOnly, final Toolbar toolbar, final SwipeFlingAdapterView swipeFlingAdapterView) {
        this.TAG = "SwipeHelpers " + isFacebookOnly;
        this.heyyy = heyyy;
        this.isFacebookOnly = isFacebookOnly;
        this.mContext = context;
        this.pManager = new ParametersManager(context);
        this.mToolbar = toolbar;


        this.eventBusWithSwipeList = new EventBus();
        this.eventBusWithSwipeList.register(this);

        this.swipeFlingAdapterView = swipeFlingAdapterView;
        swipeList = new SwipeList(context, isFacebookOnly, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Runnable running");
                swipeAdapter.notifyDataSetChanged();

                if(firstDataReceived){
                    Log.d(TAG, "firstDataReceived");
                    firstDataReceived = false;
                    forcedSwipeWhenAvailable();
                }
            }
        });
        this.swipeAdapter = new SwipeAdapter(context, R.layout.fragment_heyyy_profile_item, swipeList);
        swipeFlingAdapterView.setAdapter(swipeAdapter);
        swipeFlingAdapterView.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                Log.d(TAG, "removeFirstObjectInAdapter");
                // Pops the head of the profile pool through SwipeList.remove, which returns null
                // instead of throwing when the pool is empty.
                swipeList.remove(0);
                swipeAdapter.notifyDataSetChanged();
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                Log.d(TAG, "onLeftCardExit");
                if (dataObject != null) {
                    // Stored statically on Heyyy for every judged card, whether it was liked or
                    // disliked.
                    Heyyy.lastProfileSwipped = (Profile) dataObject;
                    if (pManager.UserInterface_getWritingHand()) {
                        onLike((Profile) dataObject);
                    } else {
                        onDislike((Profile) dataObject);
                    }
                }
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                Log.d(TAG, "onRightCardExit");
                if (dataObject != null) {
                    Heyyy.lastProfileSwipped = (Profile) dataObject;
                    if (!pManager.UserInterface_getWritingHand()) {
                        onLike((Profile) dataObject);
                    } else {
                        onDislike((Profile) dataObject);
                    }
                }
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                Log.d(TAG, "onAdapterAboutToEmpty : " + itemsInAdapter);
                // SwipeList ignores this call while a fetch is already running, so repeated calls
                // as the stack shrinks start at most one request at a time.
                swipeList.triggerNetwork();
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                Log.d(TAG, "Flint listener - onScroll float : " + scrollProgressPercent);
                try {
                    ImageView imgLeft = (ImageView) swipeFlingAdapterView.getSelectedView().findViewById(R.id.heyyy_profle_item_image_left);
                    ImageView imgRight = (ImageView) swipeFlingAdapterView.getSelectedView().findViewById(R.id.heyyy_profle_item_image_right);
                    // At rest both icons are hidden. A positive progress points imgRight at the
                    // left icon, so the left image is the one that fades in; a negative progress
                    // fades in the right one.
                    if (scrollProgressPercent == 0) {
                        imgLeft.setImageAlpha(0);
                        imgRight.setImageAlpha(0);
                    } else {
                        if (scrollProgressPercent > 0) {
                            imgRight = imgLeft;
                        }
                        // Alpha is progress times 511: 0.25 gives 127 and 0.5 gives 255, full
                        // opacity, where it stays for a longer drag.
                        imgRight.setImageAlpha(Math.min(255, (int) (Math.abs(scrollProgressPercent) * 511)));
                    }
                    // Half the absolute progress is passed to adjustAlpha as the factor for white,
                    // so a progress of -0.6 gives 0.3.
                    swipeFlingAdapterView.getSelectedView().findViewById(R.id.heyyy_profile_item_blurry_layout).setBackgroundColor(
                            GraphicalTools.adjustAlpha(context.getResources().getColor(android.R.color.white), Math.abs(scrollProgressPercent) / 2)
                    );
                } catch (Exception e) {
                    Log.d(TAG, "onScroll crashed :", e);
                }
            }
        });
        swipeFlingAdapterView.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                Log.d(TAG, "onItemClicked");
                // A null data object is a placeholder card, so a toast is shown instead of a
                // profile popup.
                if (dataObject == null) {
                    Toast.makeText(context, isFacebookOnly ? "DJ Miaou !" : "Lazy Miaou", Toast.LENGTH_SHORT).show();
                } else {
                    Profile profile = swipeAdapter.getItem(itemPosition);
                    // The popup helper is kept in a field so that onBackPressed can hand the back
                    // key to it.
                    profileHelpers = new ProfileHelpers(context, profile._id, toolbar, false);
                    profileHelpers.showPopup(profile.name + ", " + profile.age);
                }
            }
        });

    }

    /**
     * The top card listener is null until the view has laid out a card, so the call throws
     * NullPointerException. When that happens, the call is retried every 100 ms on a Handler bound
     * to the calling thread's looper, and it keeps retrying until it gets through.
     */
    private void forcedSwipeWhenAvailable(){
        try {
            swipeFlingAdapterView.getTopCardListener().selectLeft();
        } catch (NullPointerException e) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    forcedSwipeWhenAvailable();
                }
            }, 100);

        }
    }


    /**
     * The selected color is not used here. Duplicating the head and swiping one copy away makes
     * the adapter rebind the top card, and getView reads the current color from ParametersManager
     * on each bind.
     */
    public void onColorChanged(int selectedColor) {

        swipeList.replayFirstItem(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "ReplayFirstItem runnable running");
                swipeAdapter.notifyDataSetChanged();
                forcedSwipeWhenAvailable();
            }
        });


    }

    /**
     * Delegates only when the shared profile popup is visible and a card has been tapped at least
     * once, and then returns whatever the helper reports. Otherwise it returns false so the caller
     * handles back itself.
     */
    public boolean onBackPressed() {
        if (MainActivity.profilePop.getVisibility() == View.VISIBLE && profileHelpers != null) {
            return profileHelpers.onBackKeyPressed();
        } else {
            return false;
        }

    }

    /**
     * SwipeList puts the profile at the head twice, and the forced left swipe then takes one copy
     * off, so the given profile is left as the top card.
     */
    public void replay(Profile profileToDisplay) {

        swipeList.replay(profileToDisplay, new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "Replay runnable running");
                swipeAdapter.notifyDataSetChanged();
                forcedSwipeWhenAvailable();
            }
        });
    }


    /**
     * The same runnable is handed to SwipeList, which runs it right after clearing the pool and
     * again after a successful refetch. Each run refreshes the adapter and forces a left swipe of
     * the top card.
     */
    public void onSettingsChanged(){
        swipeList.onSettingsChanged(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onSettingsChanged");
                swipeAdapter.notifyDataSetChanged();
                forcedSwipeWhenAvailable();
            }
        });

    }






    /**
     * Adapter over the SwipeList. Counts and items come from the list's overridden size and get,
     * so positions past the real pool yield null and are drawn as the empty card.
     */
    public class SwipeAdapter extends ArrayAdapter<Profile> {
        private final int resource;

        public SwipeAdapter(Context context, int resource, List<Profile> objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        /**
         * Uses the view-holder pattern. A fresh view is inflated and its subviews are cached in
         * its tag, while a recycled view reuses that tag. Every bind resets color, visibility,
         * texts, image and side icons, because a recycled view can still show the previous
         * profile's state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Log.d(TAG, "SwipeAdapter - getView position " + position);
            SwipeAdapterHolder swipeAdapterHolder;
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                convertView = inflater.inflate(resource, parent, false);
                swipeAdapterHolder = new SwipeAdapterHolder(
                        (RelativeLayout) convertView.findViewById(R.id.heyyy_profile_null_layout),
                        (ImageView) convertView.findViewById(R.id.heyyy_profile_null_img),
                        (TextView) convertView.findViewById(R.id.heyyy_profile_null_txt1),
                        (TextView) convertView.findViewById(R.id.heyyy_profile_null_txt2),
                        (ImageView) convertView.findViewById(R.id.heyyy_profile_null_logo),
                        (RelativeLayout) convertView.findViewById(R.id.heyyy_profile_item_layout),
                        convertView.findViewById(R.id.heyyy_profile_item_inner_layout),
                        (ImageView) convertView.findViewById(R.id.heyyy_profile_item_img),
                        (TextView) convertView.findViewById(R.id.heyyy_profile_item_text1),
                        (TextView) convertView.findViewById(R.id.heyyy_profile_item_text2),
                        (ImageView) convertView.findViewById(R.id.heyyy_profle_item_image_left),
                        (ImageView) convertView.findViewById(R.id.heyyy_profle_item_image_right)
                );
                convertView.setTag(swipeAdapterHolder);
            } else {
                swipeAdapterHolder = (SwipeAdapterHolder) convertView.getTag();
            }
            Profile profile = getItem(position);


            // The color is read from settings on every bind, which is how a color change reaches a
            // card once it is rebound.
            convertView.setBackgroundColor(pManager.UserInterface_getColor());
            if (profile == null) {
                swipeAdapterHolder.nullLayout.setVisibility(View.VISIBLE);
                swipeAdapterHolder.nullLogo.setVisibility(View.VISIBLE);
                swipeAdapterHolder.profileLayout.setVisibility(View.GONE);

                // The placeholder art and texts depend only on the Facebook-only flag.
                int image = isFacebookOnly ? R.drawable.cat_pic_fbevents : R.drawable.cat_pic_nearme;
                swipeAdapterHolder.nullImage.setImageResource(image);
                swipeAdapterHolder.nullText1.setText(isFacebookOnly ? R.string.heyyy_fb_none_1 : R.string.heyyy_nearme_none_1);
                swipeAdapterHolder.nullText2.setText(isFacebookOnly ? R.string.heyyy_fb_none_2 : R.string.heyyy_nearme_none_2);


            } else {
                swipeAdapterHolder.nullLayout.setVisibility(View.GONE);
                swipeAdapterHolder.nullLogo.setVisibility(View.GONE);
                swipeAdapterHolder.profileLayout.setVisibility(View.VISIBLE);
                swipeAdapterHolder.profileInnerLayout.setBackgroundColor(GraphicalTools.adjustAlpha(pManager.UserInterface_getColor(),0.7f));
                // skipNulls drops any null part together with its separator, so the text shows the
                // name, the age, or both joined by a comma and a space.
                swipeAdapterHolder.profileText1.setText(Joiner.on(", ").skipNulls().join(profile.name, profile.age));
                if (profile.school != null) {
                    swipeAdapterHolder.profileText2.setVisibility(View.VISIBLE);
                    swipeAdapterHolder.profileText2.setText(profile.school.name);
                } else {
                    swipeAdapterHolder.profileText2.setVisibility(View.GONE);
                }
                // Only the first image is loaded, and only when it has a name; otherwise the image
                // view stays empty. The view is tagged with its profile, so a load that ends after
                // the view was bound again is dropped.
                swipeAdapterHolder.profileImage.setImageDrawable(null);
                swipeAdapterHolder.profileImage.setTag(profile);
                if (profile.images != null && profile.images.length > 0 && profile.images[0].name != null) {
                    final SwipeAdapterHolder holder = swipeAdapterHolder;
                    final Profile boundProfile = profile;
                    Ion.with(mContext)
                            .load(NetworkManager.getPhotoDownloadUrl(profile.images[0].name))
                            .asBitmap()
                            .setCallback(new FutureCallback<Bitmap>() {
                                @Override
                                public void onCompleted(Exception e, Bitmap result) {
                                    // A failed load delivers a null bitmap and is ignored, which
                                    // leaves the cleared image empty.
                                    if (result != null && holder.profileImage.getTag() == boundProfile) {

                                        holder.profileImage.setImageBitmap(result);
                                    }

                                }
                            });
                }
            }
            // Both side icons start hidden on each bind, and onScroll fades one in during a drag.
            swipeAdapterHolder.imgLeft.setImageAlpha(0);
            swipeAdapterHolder.imgRight.setImageAlpha(0);

            // The same writing-hand setting that picks like or dislike in the fling listener
            // decides which icon each side image gets. When the setting is false, the left image
            // gets v_icon.
            ParametersManager p = new ParametersManager(mContext);
            if (!p.UserInterface_getWritingHand()) {
                swipeAdapterHolder.imgLeft.setImageDrawable(mContext.getResources().getDrawable(R.drawable.v_icon));
                swipeAdapterHolder.imgRight.setImageDrawable(mContext.getResources().getDrawable(R.drawable.x_icon));

            } else {
                swipeAdapterHolder.imgLeft.setImageDrawable(mContext.getResources().getDrawable(R.drawable.x_icon));
                swipeAdapterHolder.imgRight.setImageDrawable(mContext.getResources().getDrawable(R.drawable.v_icon));
            }
            return convertView;
        }

        /**
         * Caches a card's subviews so that a recycled view skips findViewById. The fields are set
         * once here and are not reassigned anywhere in this code.
         */
        private class SwipeAdapterHolder {
            public RelativeLayout nullLayout;
            public ImageView nullImage;
            public TextView nullText1;
            public TextView nullText2;
            public ImageView nullLogo;
            public RelativeLayout profileLayout;
            public View profileInnerLayout;
            public ImageView profileImage;
            public TextView profileText1;
            public TextView profileText2;
            private final ImageView imgLeft;
            private final ImageView imgRight;

            private SwipeAdapterHolder(RelativeLayout nullLayout, ImageView nullImage, TextView nullText1, TextView nullText2, ImageView nullLogo, RelativeLayout profileLayout, View profileInnerLayout, ImageView profileImage, TextView profileText1, TextView profileText2, ImageView imgLeft, ImageView imgRight) {
                this.nullLayout = nullLayout;
                this.nullImage = nullImage;
                this.nullText1 = nullText1;
                this.nullText2 = nullText2;
                this.nullLogo = nullLogo;
                this.profileLayout = profileLayout;
                this.profileInnerLayout = profileInnerLayout;
                this.profileImage = profileImage;
                this.profileText1 = profileText1;
                this.profileText2 = profileText2;
                this.imgLeft = imgLeft;
                this.imgRight = imgRight;
            }


        }
    }






    /**
     * Sends a like request on a background thread, where an IOException is printed and yields
     * null. A non-null result opens the ItsMatchHelpers popup from onPostExecute on the UI thread.
     */
    private void onLike(final Profile dataObject) {

        Log.d(TAG, "onLike");
        new AsyncTask<Profile, Void, ProfileMatched>() {
            @Override
            protected ProfileMatched doInBackground(Profile... params) {
                ProfileMatched profileMatched = null;
                try {
                    profileMatched = new NetworkManager().judgeUser(mContext, params[0]._id, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return profileMatched;
            }

            @Override
            protected void onPostExecute(ProfileMatched profileMatched) {
                if (profileMatched != null) {
                    new ItsMatchHelpers(mContext, profileMatched, mToolbar).showPopup("");
                }
            }
        }.execute(dataObject);

    }

    /**
     * Sends the same request with false. The returned ProfileMatched is discarded, so a dislike
     * never opens a popup.
     */
    private void onDislike(final Profile dataObject) {
        Log.d(TAG, "onDislike");
        new AsyncTask<Profile, Void, ProfileMatched>() {
            @Override
            protected ProfileMatched doInBackground(Profile... params) {
                ProfileMatched profileMatched = null;
                try {
                    profileMatched = new NetworkManager().judgeUser(mContext, params[0]._id, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return profileMatched;
            }
        }.execute(dataObject);
    }


}
