/*
 * Builds a screen that suggests meetup places for a match and posts the one the user picks. The
 * constructor inflates the layout and starts YelpSuggestionsRetriever, which fetches places on a
 * background thread and fills the list through YelpSuggestionsAdapter, or shows a toast and goes
 * back when it gets no places. Tapping a row calls onSuggestPlacedClicked, which sends the match
 * id, the place id and the stored date to the server, then runs the caller's callback if that
 * succeeds. Both tasks show loadingLayout while they run and hide it when they finish.
 */
package com.ixravan.heyyy.Utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.Models.YelpPlace;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewMeetupHelpers{

    private static final String TAG = "NewMeetupHelpers";
    private final String id;
    private final ParametersManager mParameter;
    private final Context mContext;
    /**
     * Run only after the server confirms the suggestion. It is not run on failure or when the user
     * leaves early.
     */
    private final Runnable runOnSuggestedSuccess;
    private View mView;
    /**
     * Read once from ParametersManager, so a color change made after construction does not recolor
     * this screen's loading animation.
     */
    private int selectedColor;
    private TextView footer_text;
    private RelativeLayout footer_layout;
    private LinearLayout loadingLayout;
    private SimpleDateFormat mSdf = new SimpleDateFormat("EEE MMM dd\nHH:mm");
    private DateTimePickerHelpers mDateTimePicker;
    /**
     * Sent unchanged to updateMeetupInfo for whichever place is picked.
     */
    private Date mDate;

    private ListView listView;

    /**
     * prepareView must run before the task starts, because the task's onPreExecute and
     * onPostExecute use loadingLayout and listView, which prepareView assigns.
     */
    public NewMeetupHelpers(Context context, String match_id, Runnable onMeetupCreated, Date pickedDate) {
        mContext = context;
        this.id = match_id;
        mParameter = new ParametersManager(mContext);
        runOnSuggestedSuccess = onMeetupCreated;
        mDate = pickedDate;
        selectedColor = mParameter.UserInterface_getColor();
        prepareView(null);
        // The match id reaches doInBackground as params[0].
        new YelpSuggestionsRetriever().execute(id);
    }

    private void prepareView(ViewGroup container){
        // With a null container, inflate returns the new layout root unattached. getView hands
        // that root to the caller, who adds it to a parent.
        mView = LayoutInflater.from(mContext).inflate(R.layout.fragment_newmeetuphelpers , container);
        // setup Listview, and animation
        listView = (ListView) mView.findViewById(R.id.newmeetuphelpers_listview);

        loadingLayout = (LinearLayout) mView.findViewById(R.id.newmeetuphelpers_loading_layout);
        View loadingAnimation = GraphicalTools.waveAnimation(mContext,R.style.Heyyy_TextAppearance, selectedColor);
        loadingLayout.addView(loadingAnimation);
    }

    public View getView(){
        return mView;
    }

    /**
     * This method is executed when a suggestion in the list is clicked
     * This method sends the suggestion to the server and runs the success callback
     * @param yelpPlace The yelp place that is suggested
     */
    private void onSuggestPlacedClicked(final YelpPlace yelpPlace) {
        // Each tap starts a separate task, so two quick taps can post two suggestions.
        new AsyncTask<YelpPlace,Void,Boolean>(){
            @Override
            protected void onPreExecute() {
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            protected Boolean doInBackground(YelpPlace... params) {
                Boolean successful = null;
                try {
                    // Sends the match id together with the chosen place's id and the meetup date
                    // given to this helper, which may be null.
                    successful = new NetworkManager().updateMeetupInfo(mContext ,id, params[0].id, mDate);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return successful;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A null result, returned when updateMeetupInfo throws IOException, is treated the
                // same as false.
                boolean successful = success != null && success;
                // The spinner is hidden before either toast, so it hides on success and on failure
                // alike.
                loadingLayout.setVisibility(View.INVISIBLE);
                if(successful){
                    Toast.makeText(mContext,R.string.matches_meetup_suggest_posted,Toast.LENGTH_LONG).show();
                    runOnSuggestedSuccess.run();
                }else{
                    Toast.makeText(mContext,R.string.error_occured_try_again,Toast.LENGTH_LONG).show();
                }
            }
        }.execute(yelpPlace);
    }


    private class YelpSuggestionsRetriever extends AsyncTask<String,Void,YelpPlace[]>{

        @Override
        protected void onPreExecute() {
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected YelpPlace[] doInBackground(String... params) {
            YelpPlace[] yelpPlaces = null;
            try {
                // Any exception is swallowed, and the null result sends onPostExecute down its
                // error branch.
                yelpPlaces = new NetworkManager(false).getYelpSuggestions(mContext,params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return yelpPlaces;
        }

        @Override
        protected void onPostExecute(YelpPlace[] yelpPlaces) {
            // There are three outcomes: a non-empty array fills the list, an empty array shows a
            // "no suggestion" toast and goes back, and null shows a generic error and goes back.
            loadingLayout.setVisibility(View.INVISIBLE);
            if(yelpPlaces != null){
                if(yelpPlaces.length > 0){
                    Log.d(TAG,"YelpSuggestionsRetriever - result correct - setting up content");
                    listView.setAdapter(new YelpSuggestionsAdapter(mContext,R.layout.fragment_newmeetuphelpers_item , yelpPlaces));
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The place is read back from the adapter at the tapped position, so
                            // it is the same object the row displays.
                            NewMeetupHelpers.this.onSuggestPlacedClicked((YelpPlace) listView.getAdapter().getItem(position));
                        }
                    });
                }else{
                    Log.w(TAG, "YelpSuggestionsRetriever - result size = 0");
                    Toast.makeText(mContext,R.string.newmeetup_no_suggestion, Toast.LENGTH_LONG).show();
                    // onBackPressed(false) is called on the fragment at
                    // MainActivity.currentFragment in fragmentHistory, so this screen is left when
                    // there is nothing to pick.
                    MainActivity.fragmentHistory[MainActivity.currentFragment].onBackPressed(false);
                }
            }else{
                Log.e(TAG,"YelpSuggestionsRetriever - result is null");
                Toast.makeText(mContext,"Error occured", Toast.LENGTH_LONG).show();
                MainActivity.fragmentHistory[MainActivity.currentFragment].onBackPressed(false);
            }
        }
    }

    /**
     * This class is the adapter representing all the YelpPlace suggested when asking for a new meetup
     */
    private class YelpSuggestionsAdapter extends ArrayAdapter<YelpPlace> {

        /**
         * Kept because getView inflates rows itself rather than using ArrayAdapter's default row.
         */
        private final int resource;

        public YelpSuggestionsAdapter(Context context, int resource ,YelpPlace[] objects) {
            super(context, resource, objects);
            this.resource = resource;
        }

        private class YelpSuggestionsAdapterHolder{
            public TextView name;
            public TextView category;
            public ImageView rating;
            public ImageView photo;

            /**
             * Parameter order is name, category, photo, rating. The call that builds the holder
             * passes arguments in this order.
             */
            private YelpSuggestionsAdapterHolder(TextView name, TextView category, ImageView photo, ImageView rating){
                this.name = name;
                this.category = category;
                this.photo = photo;
                this.rating = rating;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View mView;
            YelpSuggestionsAdapterHolder holder;
            YelpPlace item = this.getItem(position);

            // This is the view-holder pattern. A new row stores its looked-up views in its tag,
            // and a recycled convertView reuses them without calling findViewById again.
            if(convertView==null){
                mView = LayoutInflater.from(mContext).inflate(resource, null);
                TextView name = (TextView) mView.findViewById(R.id.newmeetuphelpers_listitem_name);
                TextView category = (TextView) mView.findViewById(R.id.newmeetuphelpers_listitem_category);
                ImageView photo = (ImageView) mView.findViewById(R.id.newmeetuphelpers_listitem_photo);
                ImageView rating = (ImageView) mView.findViewById(R.id.newmeetuphelpers_listitem_rating);
                holder = new YelpSuggestionsAdapterHolder(name,category,photo,rating);
                mView.setTag(holder);
            }else{
                mView = convertView;
                holder = (YelpSuggestionsAdapterHolder) mView.getTag();
            }

            // When a place has no image, the drawable is cleared so a recycled row does not keep
            // the previous place's photo. The same applies to the rating image.
            if(item.image_url != null){
                // Only the substring "ms.jpg" is rewritten to "l.jpg". For example,
                // ".../abcms.jpg" loads ".../abcl.jpg", and a URL without that substring loads
                // unchanged.
                Ion.with(holder.photo).animateIn(android.R.anim.fade_in).load(item.image_url.replace("ms.jpg","l.jpg"));
            }else{
                holder.photo.setImageDrawable(null);
            }
            if(item.rating_img_url_large != null){
                Ion.with(holder.rating).animateIn(android.R.anim.fade_in).load(item.rating_img_url_large);
            }else{
                holder.rating.setImageDrawable(null);
            }
            holder.name.setText(item.name);
            // categories is a nested array, and only its first entry's first string is shown. A
            // null array, an empty array or an empty first entry each show an empty label, which
            // also clears any text left from recycling.
            if(item.categories != null && item.categories.length > 0 && item.categories[0].length > 0){
                holder.category.setText(item.categories[0][0]);
            }else{
                holder.category.setText("");
            }

            return mView;
        }
    }
}
