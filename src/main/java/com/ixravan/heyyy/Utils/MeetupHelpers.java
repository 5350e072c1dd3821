/*
 * Builds and fills the meetup card shown in the Matches fragment for one meetup id. The
 * constructor inflates or reuses a static view, colours it with the user's chosen colour and
 * starts YelpRetriever to fetch the place. When the fetch returns, setContent writes name,
 * category, reviews, images, address, map marker, distance and date into the subviews. The edit
 * button leads to a new place, swapped into the Matches view flipper as a NewMeetupHelpers view
 * and refetched on validation, or to a new time, sent to the backend before the date text changes.
 */
package com.ixravan.heyyy.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.common.base.Joiner;
import com.ixravan.heyyy.Fragments.Matches;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.Models.Profile;
import com.ixravan.heyyy.Utils.Models.YelpPlace;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @brief Class used in Matches fragment to display a meetup
 */
public class MeetupHelpers {


    // Views and subviews
    private static View mView;

    /**
     * Must be a FragmentActivity, because prepareView casts it to reach the support fragment
     * manager.
     */
    private final Context mContext;
    private final ParametersManager mParameter;

    private RelativeLayout footerLayout;
    private RelativeLayout headerLayout;
    private RelativeLayout mapLayout;
    private LinearLayout loadingLayout;


    private TextView title;
    private TextView review;
    private ImageView review_stars;
    private TextView category;
    private TextView date;
    private TextView distance;
    private ImageView headerBackground;
    private ImageView headerRoundedImg;
    private TextView location;
    /**
     * Null until YelpRetriever finishes, and null again after a failed fetch; the edit handlers
     * check it before reading its date.
     */
    private YelpPlace place = null;
    public Profile profile = null;
    private int selectedColor;
    private final String id;
    /**
     * Looked up through the activity's fragment manager, not through mView.
     */
    private SupportMapFragment mapFragment;
    private static final String TAG = "MeetupHelpers";
    private DateTimePickerHelpers mDateTimePicker;

    /**
     * The colour is read once from the parameters, so every view styled by this instance uses the
     * colour current at construction.
     */
    public MeetupHelpers(final Context context, final String id) {

        this.mContext = context;
        this.id = id;

        mParameter = new ParametersManager(context);
        selectedColor = mParameter.UserInterface_getColor();

        // Must run before the fetch starts so loadingLayout exists when YelpRetriever.onPreExecute
        // shows it.
        prepareView(null);

        // Each instance fetches once here; the validate callback in setupNewMeetup fetches again
        // with the same id.
        new YelpRetriever().execute(id);
    }

    private void prepareView(final ViewGroup container) {
        // Inflated once per activity; later instances there only look up and restyle the existing
        // subviews. A new activity gets its own view, with its own map fragment.
        if (mView == null || mView.getContext() != mContext) {
            // Inflated without a parent, and because mView is static, helpers created in the same
            // activity share this one view.
            mView = LayoutInflater.from(mContext).inflate(R.layout.fragment_meetuphelpers, null);
        }

        // Configuration of subviews
        loadingLayout = (LinearLayout) mView.findViewById(R.id.meetuphelpers_loading_layout);
        // The reused view keeps the dots of an earlier instance, so they are replaced.
        loadingLayout.removeAllViews();
        loadingLayout.addView(GraphicalTools.waveAnimation(mContext, R.style.Heyyy_TextAppearance, selectedColor));
        loadingLayout.setBackgroundColor(GraphicalTools.adjustAlpha(mContext.getResources().getColor(android.R.color.white), 0.95f));
        headerLayout = (RelativeLayout) mView.findViewById(R.id.meetuphelpers_header_layout);
        headerLayout.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.middle_full_multibutton));

        title = (TextView) mView.findViewById(R.id.meetuphelpers_header_title);
        title.setBackgroundColor(selectedColor);

        footerLayout = (RelativeLayout) mView.findViewById(R.id.meetuphelpers_footer_layout);
        footerLayout.setBackgroundColor(selectedColor);
        mapLayout = (RelativeLayout) mView.findViewById(R.id.meetuphelpers_map_layout);
        mapLayout.setBackgroundColor(selectedColor);

        headerBackground = (ImageView) mView.findViewById(R.id.meetuphelpers_header_background);
        headerRoundedImg = (ImageView) mView.findViewById(R.id.meetuphelpers_header_roundedImg);
        headerBackground.setBackgroundColor(selectedColor);

        ImageView blurryFilter = (ImageView) mView.findViewById(R.id.meetuphelpers_header_background_blurry);
        blurryFilter.setImageAlpha(105);

        distance = (TextView) mView.findViewById(R.id.meetuphelpers_content_distance_txt);
        date = (TextView) mView.findViewById(R.id.meetuphelpers_footer_content);

        // Google map
        mapFragment = (SupportMapFragment) ((FragmentActivity) mContext).getSupportFragmentManager().findFragmentById(R.id.meetuphelpers_map_googlemaps);

        review = (TextView) mView.findViewById(R.id.meetuphelpers_content_ratings_txt);
        review_stars = (ImageView) mView.findViewById(R.id.meetuphelpers_content_ratings_stars);
        location = (TextView) mView.findViewById(R.id.meetuphelpers_content_location_txt);
        category = (TextView) mView.findViewById(R.id.meetuphelpers_content_type_txt);

        View edit = mView.findViewById(R.id.meetuphelpers_footer_edit);
        // The positive button replaces the place and the negative button picks a new date and
        // time.
        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);

                alertDialog.setTitle(mContext.getResources().getString(R.string.meetup_edit_what));
                alertDialog.setMessage(mContext.getResources().getString(R.string.meetup_edit_choices));
                // Setting Icon to Dialog
                alertDialog.setIcon(R.drawable.edit_pen_icon);

                alertDialog.setPositiveButton(mContext.getResources().getText(R.string.meetup_edit_place), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setupNewMeetup();
                    }
                });

                alertDialog.setNegativeButton(mContext.getResources().getText(R.string.meetup_edit_time), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Handed to DateTimePickerHelpers to run after the user chooses; it reads
                        // the chosen date from mDateTimePicker each time instead of receiving it.
                        Runnable taskToRunAfterSettingDateTime = new Runnable() {
                            public void run() {
                                Log.d(TAG, "New DateTime set : " + new SimpleDateFormat("EEE MMM dd HH:mm").format(mDateTimePicker.getDate()));
                                Crashlytics.log(Log.DEBUG, TAG, "New DateTime set : " + new SimpleDateFormat("EEE MMM dd HH:mm").format(mDateTimePicker.getDate()));

                                // doInBackground sends the picker's date for this id, with null as
                                // the third argument of updateMeetupInfo; an IOException is kept
                                // in error and leaves result null.
                                new AsyncTask<Date, Void, Boolean>() {
                                    public IOException error;

                                    @Override
                                    protected void onPreExecute() {
                                        Toast.makeText(mContext, R.string.loading, Toast.LENGTH_SHORT).show();
                                    }

                                    @Override
                                    protected Boolean doInBackground(final Date... date) {
                                        NetworkManager networkManager = new NetworkManager();
                                        Boolean result = null;
                                        try {
                                            result = networkManager.updateMeetupInfo(mContext, id, null, mDateTimePicker.getDate());
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            error = e;
                                        }

                                        return result;
                                    }

                                    @Override
                                    protected void onPostExecute(final Boolean result) {
                                        Log.d(TAG, "Update of time, result = " + result);
                                        // Only a true result updates the shown date and the stored
                                        // place date; a null result from an IOException or a false
                                        // answer goes to the error branch.
                                        if (result != null && result) {
                                            // place is null when its fetch failed.
                                            if (place != null) place.date = mDateTimePicker.getDate();
                                            // Same two-line format as setContent: day and month on
                                            // the first line, the time on the second.
                                            date.setText(new SimpleDateFormat("EEE MMM dd\nHH:mm").format(mDateTimePicker.getDate()));
                                            Toast.makeText(mContext, R.string.update_successful, Toast.LENGTH_LONG).show();
                                        } else {
                                            Log.e(TAG, "Update of time again backend, error", error);
                                            Crashlytics.logException(error);
                                        }
                                    }
                                }.execute(place == null ? null : place.date);
                            }
                        };

                        // The task reads mDateTimePicker, so this field must be assigned before
                        // the picker runs it.
                        mDateTimePicker = new DateTimePickerHelpers(mContext, taskToRunAfterSettingDateTime);
                    }
                });

                alertDialog.setNeutralButton("Cancel", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alertDialog.show();

            }
        });

    }

    /**
     * Assumes the flipper shows child 2, so showNext lands on child 3 and showPrevious later
     * returns to 2; the static selection index is kept in step with each move.
     */
    private void setupNewMeetup() {
        Matches.viewFlipperCurrentSelection = 3;
        Matches.viewFlipper.showNext();
        RelativeLayout flipperEntry = (RelativeLayout) Matches.viewFlipper
                .getChildAt(Matches.viewFlipperCurrentSelection);
        // Clears a view left by an earlier edit so the entry holds only the new NewMeetupHelpers
        // view.
        if (flipperEntry.getChildCount() > 0)
            flipperEntry.removeAllViewsInLayout();

        // On validation the place is fetched again so the card shows the new choice, then the
        // flipper moves back to the card.
        Runnable onValidate = new Runnable() {
            public void run() {

                new YelpRetriever().execute(id);

                Matches.viewFlipperCurrentSelection = 2;
                Matches.viewFlipper.showPrevious();

            }
        };
        // Keeps the current meetup date for the new place, or none when the place fetch failed.
        View v = new NewMeetupHelpers(mContext, id, onValidate, place == null ? null : place.date).getView();
        flipperEntry.addView(v);
    }

    /**
     * Each field is set only when the fetched place has it. A missing field leaves the shared view
     * showing what an earlier fill put there, except the two header images, which are cleared.
     */
    private void setContent() {
        if (place != null) {
            if (place.name != null)
                title.setText(place.name);

            // Categories
            // @TODO : support all categories
            if (place.categories != null && place.categories.length > 0 && place.categories[0] != null) {
                // categories holds arrays, and only the first entry of the first one is shown.
                category.setText(place.categories[0][0]);

            }

            // Reviews
            if (place.review_count != null)
                review.setText(place.review_count + " " + mContext.getString(R.string.meetup_reviews));

            if (place.rating_img_url != null) {
                Ion.with(review_stars).animateIn(android.R.anim.fade_in).load(place.rating_img_url);
            }

            // If there is an image from Yelp
            // @TODO : support more than one picture
            if (place.image_url != null) {
                // The same URL, with "ms.jpg" replaced by "l.jpg" (a URL without that text loads
                // unchanged), is loaded twice. It goes plainly into the background and through
                // GraphicalTools.getRoundedTransform with the user's colour into the round image.
                Ion.with(mContext).load(place.image_url.replace("ms.jpg", "l.jpg")).intoImageView(headerBackground);
                Ion.with(mContext).load(place.image_url.replace("ms.jpg", "l.jpg")).withBitmap().transform(GraphicalTools.getRoundedTransform(1000, 5, selectedColor)).intoImageView(headerRoundedImg);
            } else {
                // Without an image both views are cleared, so a previous place's picture does not
                // remain.
                headerBackground.setImageDrawable(null);
                headerRoundedImg.setImageDrawable(null);
            }

            // Location & Map
            if (place.location != null) {
                // Text
                if (place.location.display_address != null) {

                    // The address lines are joined with ", ", so a street line and a city line
                    // become "street, city".
                    String completeAddress = Joiner.on(", ").join(place.location.display_address);

                    location.setText(completeAddress);
                }

                if (place.location.coordinate != null) {
                    // Both coordinates must be present; if either is missing, the map and the maps
                    // button are left untouched.
                    if (place.location.coordinate.latitude != null && place.location.coordinate.longitude != null) {
                        // Map
                        final LatLng position = new LatLng(place.location.coordinate.latitude, place.location.coordinate.longitude);

                        // The marker is added only once the map is ready; the title and category
                        // it reads are those set earlier in this method.
                        mapFragment.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap map) {

                                // Move the camera to the place
                                map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 16.0f));

                                // Add a marker at the place, in place of an earlier place's
                                map.clear();
                                map.addMarker(new MarkerOptions()
                                        .title(title.getText().toString())
                                        .snippet(category.getText().toString())
                                        .position(position));
                            }
                        });

                        // Goto maps button
                        TextView mapButton = (TextView) mView.findViewById(R.id.meetuphelpers_footer_map);
                        // Made visible only here, so a place without coordinates leaves the button
                        // as the layout or an earlier fill left it.
                        mapButton.setVisibility(View.VISIBLE);
                        mapButton.setOnClickListener(new View.OnClickListener() {

                            public void onClick(final View v) {
                                try {
                                    // The query holds the coordinates plus the encoded title as a
                                    // label. Any exception, such as no app to open the intent,
                                    // shows the need-maps toast instead.
                                    String urlAddress = "http://maps.google.com/maps?q=" + place.location.coordinate.latitude + "," + place.location.coordinate.longitude + "("
                                            + Uri.encode(title.getText().toString()) + ")&iwloc=A&hl=es";
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(urlAddress));
                                    mContext.startActivity(intent);
                                } catch (Exception e) {
                                    Toast.makeText(mContext, R.string.need_google_maps, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
            }

            // Distance
            if (place.distance != null) {
                DecimalFormat decimalFormat = new DecimalFormat("#.##");
                // The value is divided by 1000, and DecimalFormat("#.##") keeps at most two
                // decimals and drops trailing zeros, so 3.50 shows as "3.5".
                distance.setText(decimalFormat.format(place.distance / 1000) + " " + mContext.getString(R.string.meetup_km_away));
            }

            // Date
            if (place.date != null) {
                // "EEE MMM dd" goes on the first line and "HH:mm" on the second, matching the
                // format used after a time edit.
                date.setText(new SimpleDateFormat("EEE MMM dd\nHH:mm").format(place.date));
            }
        }
    }

    /**
     * Returns the static view, so every helper created in the same activity returns the same
     * object.
     */
    public View getView() {
        return mView;
    }

    /**
     * Shows the loading overlay, then calls getCurrentYelpWith in the background. Back on the UI
     * thread it stores the result in place and fills the card, or shows an error toast when the
     * result is null.
     */
    private class YelpRetriever extends AsyncTask<String, Void, YelpPlace> {
        @Override
        protected void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected YelpPlace doInBackground(final String... ids) {
            NetworkManager networkManager = new NetworkManager(false);
            YelpPlace result = null;
            try {
                result = networkManager.getCurrentYelpWith(mContext, ids[0]);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(final YelpPlace result) {
            // place is overwritten even with null, so after a failed refetch the edit handlers see
            // no date.
            place = result;
            loadingLayout.setVisibility(View.INVISIBLE);
            if (result != null) {
                Log.e(TAG, "YelpRetriever - result correct - setting up content");
                setContent();
            } else {
                Log.e(TAG, "YelpRetriever - result is null");
                Toast.makeText(mContext, "Error occured", Toast.LENGTH_LONG).show();
            }
        }
    }

}
