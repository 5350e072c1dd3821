/*
 * Builds views for photos stored on the backend, downloaded asynchronously with Ion using the
 * stored token in the auth header. There are two modes. In the first, loadBackendImages fills a
 * ViewFlipper with one slide per photo and a row of progress dots, and gestureDetector steps
 * through the slides on swipes. In the second, loadBackendImageInEdit fills a grid of cells with
 * small photos or "+" add cells. Tapping a cell opens FacebookPhotoPicker, and
 * onDialogPhotoSelected later loads the chosen photo into that same cell. The grid, the photo
 * pairs and the tapped cell are static, and each cell's id is mirrored into
 * ProfileHelpers.photoGrid_photosId.
 */
package com.ixravan.heyyy.Utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.Models.Profile;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class BackendHelpers {

    private final static String TAG = "BackendHelpers";

    /**
     * A new picker is created for each tapped cell.
     */
    private FacebookPhotoPicker facebookPickerDialog;

    private final Context mContext;
    private ViewFlipper viewFlipper;
    private ImageView[] progresses;

    /**
     * X coordinate saved on ACTION_DOWN and compared on ACTION_UP to tell the swipe direction.
     */
    private float lastX;
    /**
     * Index of the flipper child being shown. gestureDetector keeps it between 0 and
     * progresses.length - 1 whenever there are slides.
     */
    private int currentSlide = 0;
    private int totalSize = 0, screenWidth;

    /**
     * Static, so every instance sees the grid and pairs from the latest loadBackendImageInEdit
     * call and the cell from the latest tap.
     */
    private static RelativeLayout[] photoGrid_All;
    private static Profile.CustomPair[] photoPairs;
    private static RelativeLayout currentPhotoLayout;

    public BackendHelpers(Context mContext) {
        this.mContext = mContext;
        // Used as the flipper's height in loadBackendImages, so a flipper that spans the screen
        // shows square slides.
        this.screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public View loadBackendImage(String photoName) {
        return loadBackendImage(photoName, true);
    }

    /**
     * Returns at once with a full-size container. Its background is the user's UI color at half
     * alpha, with an optional centered loading animation. The image view is added last, so the
     * photo covers the loader once Ion draws it.
     */
    public View loadBackendImage(String photoName, boolean showLoading) {
        RelativeLayout mRelativeLayout = new RelativeLayout(mContext);
        mRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mRelativeLayout.setBackgroundColor(
                GraphicalTools.adjustAlpha(new ParametersManager(mContext).UserInterface_getColor(),
                        .5F));

        if (showLoading) {
            LinearLayout loadingLayout = GraphicalTools.waveAnimation(mContext,
                    R.style.Heyyy_TextAppearance, mContext.getResources().getColor(R.color.heyyy_text_default), false);
            RelativeLayout.LayoutParams loadingLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            loadingLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            loadingLayout.setLayoutParams(loadingLayoutParams);

            mRelativeLayout.addView(loadingLayout);
        }

        ImageView mIv = new ImageView(mContext);
        RelativeLayout.LayoutParams mIvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mIv.setLayoutParams(mIvParams);
        // The rule still applies because mIvParams is the same object already set on mIv.
        mIvParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        mIv.setScaleType(ImageView.ScaleType.CENTER_CROP);

        Log.d(TAG, "loadBackendImage - Downloading image @ " +
                NetworkManager.getPhotoDownloadUrl(photoName));

        // The download is asynchronous: the placeholder shows until the bitmap arrives, and the
        // logo is shown if the request fails.
        Ion.with(mContext)
                .load(NetworkManager.getPhotoDownloadUrl(photoName))
                .setLogging("loadBackendImage", Log.DEBUG)
                .setHeader(NetworkManager.HEADER_AUTH_KEY, NetworkManager.HEADER_AUTH_VALUE_PREFIX + new ParametersManager(mContext).getToken())
                .withBitmap()
                .placeholder(R.drawable.basic_rectangle)
                .error(R.drawable.heyyy_bgless_logo)
                .animateIn(android.R.anim.fade_in)
                .intoImageView(mIv);

        mRelativeLayout.addView(mIv);
        return mRelativeLayout;
    }

    /**
     * Replaces the cell's content with a loader, the photo and, for positions above 0, a delete
     * button. The cell is then tagged with the photo id and its position.
     */
    private void loadTinyBackendImageInEdit(RelativeLayout currentRelativeLayout, String photoId, String photoNameOrUrl, int position) {
        currentRelativeLayout.removeAllViewsInLayout();
        currentRelativeLayout.setGravity(Gravity.CENTER);

        LinearLayout m = new LinearLayout(mContext);
        RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        m.setLayoutParams(mParams);
        m.setOrientation(LinearLayout.HORIZONTAL);
        m.addView(GraphicalTools.waveAnimation(mContext, R.style.Heyyy_TextAppearance,
                new ParametersManager(mContext).UserInterface_getColor(), false));

        ImageView imageView = new ImageView(mContext);
        RelativeLayout.LayoutParams imageViewRelativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        imageViewRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        imageView.setLayoutParams(imageViewRelativeLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setTag(R.id.TAG_PHOTO_ID, photoId);

        String URL;
        // Any value containing "http" anywhere is used as a full URL; anything else is treated as
        // a backend photo name. For example, "abc.jpg" goes through getPhotoDownloadUrl.
        if (photoNameOrUrl.contains("http"))
            URL = photoNameOrUrl;
        else
            URL = NetworkManager.getPhotoDownloadUrl(photoNameOrUrl);

        Log.d(TAG, "loadTinyBackendImage - Downloading image @ " + URL);

        if (photoNameOrUrl.contains("http")) {
            // Full URLs are loaded with no auth header, no error drawable and no fade-in.
            Ion.with(mContext)
                    .load(URL)
                    .setLogging("loadTinyBackendImageInEdit1", Log.DEBUG)
                    .withBitmap()
                    .placeholder(R.drawable.basic_rectangle)
                    .intoImageView(imageView);
        } else {
            Ion.with(mContext)
                    .load(URL)
                    .setLogging("loadTinyBackendImageInEdit2", Log.DEBUG)
                    .setHeader(NetworkManager.HEADER_AUTH_KEY, NetworkManager.HEADER_AUTH_VALUE_PREFIX + new ParametersManager(mContext).getToken())
                    .withBitmap()
                    .placeholder(R.drawable.basic_rectangle)
                    .error(R.drawable.heyyy_bgless_logo)
                    .animateIn(android.R.anim.fade_in)
                    .intoImageView(imageView);
        }

        // Add order is stacking order: loading animation at the bottom, photo over it, delete
        // button on top. The first photo gets no delete button.
        currentRelativeLayout.addView(m);
        currentRelativeLayout.addView(imageView);
        if (position > 0)
            currentRelativeLayout.addView(getDeleteView(position, photoPairs, photoGrid_All));
        currentRelativeLayout.setTag(R.id.TAG_PHOTO_ID, photoId);
        currentRelativeLayout.setTag(R.id.TAG_PHOTO_POSITION, position);
    }

    /**
     * Sizes and clears the flipper and dot row, then adds one slide and one dot per name. Each
     * call resets currentSlide to 0.
     */
    public void loadBackendImages(ViewFlipper viewFlipper, LinearLayout progressLayout, String[] name) {
        totalSize = name.length;
        this.viewFlipper = viewFlipper;
        this.viewFlipper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, screenWidth));

        this.viewFlipper.removeAllViewsInLayout();
        progressLayout.removeAllViewsInLayout();

        progresses = new ImageView[totalSize];
        // The reloaded flipper shows its first slide.
        currentSlide = 0;

        int progress_size = (int) mContext.getResources().getDimension(R.dimen.welcome_progress_size);
        int progress_margin = (int) mContext.getResources().getDimension(R.dimen.welcome_progress_margin);

        for (int i = 0; i < totalSize; i++) {
            View newImage = loadBackendImage(name[i]);
            viewFlipper.addView(newImage);

            progresses[i] = new ImageView(mContext);

            // Setting image params and progress tag
            LinearLayout.LayoutParams progressLayoutParam = new LinearLayout.LayoutParams(
                    progress_size, progress_size);
            progressLayoutParam.setMargins(progress_margin, 0, progress_margin, 0);
            progresses[i].setLayoutParams(progressLayoutParam);
            progressLayout.addView(progresses[i]);
        }

        viewFlipper.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // gestureDetector always returns false, so this listener returns true and consumes
                // every event. Consuming ACTION_DOWN is what lets the later ACTION_UP reach the
                // flipper.
                return !gestureDetector(event);
            }
        });

        // Runs after all the dots exist, marking dot 0 as the one shown.
        setupProgress();

        Log.d(TAG, "viewFlipper got " + viewFlipper.getChildCount() + " children");
        Log.d(TAG, "progressLayout got " + progressLayout.getChildCount() + " children");

    }

    /**
     * Cells with an index below the number of photos get a photo, and the rest get "+". For
     * example, with 6 cells and 2 pairs, cells 0 and 1 show photos (only cell 1 gets a delete
     * button) and cells 2 to 5 are add cells with null ids. ProfileHelpers.photoGrid_photosId must
     * have at least as many entries as the grid.
     */
    public void loadBackendImageInEdit(RelativeLayout[] photoGrid_All, Profile.CustomPair[] photoPairs) {
        BackendHelpers.photoGrid_All = photoGrid_All;
        BackendHelpers.photoPairs = photoPairs;
        if (photoGrid_All != null)
            for (int i = 0; i < photoGrid_All.length; i++) {
                RelativeLayout currentRelativeLayout = photoGrid_All[i];
                currentRelativeLayout.removeAllViewsInLayout();
                // Every cell gets a position tag, including add cells, because the click listener
                // unboxes it for the picker.
                currentRelativeLayout.setTag(R.id.TAG_PHOTO_POSITION, i);

                String[] photoNames = Profile.extractName(photoPairs);
                String[] photoIds = Profile.extractFbId(photoPairs);

                if (i < photoNames.length) {

                    loadTinyBackendImageInEdit(currentRelativeLayout, photoIds[i], photoNames[i], i);
                    currentRelativeLayout.setOnClickListener(changePhotoClickListener);
                    ProfileHelpers.photoGrid_photosId[i] = photoIds[i];
                    currentRelativeLayout.setTag(R.id.TAG_PHOTO_ID, photoIds[i]);
                } else {

                    // Add button
                    TextView add = new TextView(mContext);
                    RelativeLayout.LayoutParams addRelativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    add.setText("+");
                    add.setTextAppearance(mContext, R.style.Heyyy_TextAppearance);
                    addRelativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                    add.setTextColor(new ParametersManager(mContext).UserInterface_getColor());
                    add.setLayoutParams(addRelativeLayoutParams);
                    add.setGravity(Gravity.CENTER);
                    currentRelativeLayout.addView(add);
                    currentRelativeLayout.setOnClickListener(changePhotoClickListener);
                    currentRelativeLayout.setTag(R.id.TAG_PHOTO_ID, null);
                    ProfileHelpers.photoGrid_photosId[i] = null;

                }
            }
    }

    View.OnClickListener changePhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            currentPhotoLayout = (RelativeLayout) v;
            facebookPickerDialog = new FacebookPhotoPicker();

            Bundle bundle = new Bundle();
            // The cast unboxes the position tag, which every cell set up by loadBackendImageInEdit
            // carries.
            bundle.putInt("FB_POSITION_KEY", (Integer) v.getTag(R.id.TAG_PHOTO_POSITION));
            Log.d(TAG, "changePhotoClickListener - FB_POSITION_KEY : " +
                    v.getTag(R.id.TAG_PHOTO_POSITION));
            facebookPickerDialog.setArguments(bundle);
            // The tapped cell is saved in currentPhotoLayout before the dialog opens, so
            // onDialogPhotoSelected can load the chosen photo into it.
            facebookPickerDialog.show(MainActivity.fragmentManager, "FacebookPickerDialog");
        }
    };

    /**
     * Builds a 100 by 100 pixel gray icon pinned to the cell's top-right corner, with the cell
     * position stored as its tag.
     */
    private SquareImageView getDeleteView(final int position, final Profile.CustomPair[] photoPairs,
                                          final RelativeLayout[] photoGrid_All) {
        SquareImageView delete = new SquareImageView(mContext);
        delete.setScaleType(ImageView.ScaleType.CENTER_CROP);

        RelativeLayout.LayoutParams deleteLayoutRelativeLayoutParams = new RelativeLayout.LayoutParams(100, 100);
        deleteLayoutRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        deleteLayoutRelativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);

        delete.setImageDrawable(GraphicalTools.applyColorOverlay(mContext,
                mContext.getResources().getColor(android.R.color.darker_gray),
                R.drawable.chat_icon_less_options));
        delete.setLayoutParams(deleteLayoutRelativeLayoutParams);
        delete.setTag(R.id.TAG_PHOTO_POSITION, position);

        if (photoPairs != null && photoGrid_All != null)
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag(R.id.TAG_PHOTO_POSITION);
                    ProfileHelpers.photoGrid_photosId[position] = null;

                    try{
                        // The list is copied into a LinkedList because the list from Arrays.asList
                        // is fixed-size, and remove on it throws UnsupportedOperationException.
                        List<Profile.CustomPair> tempPhotoPairs = new LinkedList<>
                                (Arrays.asList(photoPairs));
                        tempPhotoPairs.remove(position);

                        // Redraws the whole grid from the shorter array, so later photos shift
                        // back one cell. For example, deleting position 1 from [A, B, C] leaves A
                        // and C in cells 0 and 1, and cell 2 becomes "+". The redraw also rewrites
                        // photoGrid_photosId.
                        loadBackendImageInEdit(photoGrid_All,
                                tempPhotoPairs.toArray(new Profile.CustomPair[tempPhotoPairs.size()]));
                    }
                    catch (Exception e) {
                        // If the removal or redraw fails, for example because the position is
                        // outside the array, the error is logged to Crashlytics and the grid keeps
                        // its old content.
                        Log.e(TAG, "delete OnClickListener - position = " + position);
                        Crashlytics.log(Log.ERROR, TAG, "delete OnClickListener - position = " + position);
                        Crashlytics.logException(e);
                    }
                    finally {
                        // Runs whether or not the removal succeeded, and reads the static helper
                        // on the profile fragment.
                        com.ixravan.heyyy.Fragments.Profile.profileHelpers.triggerProfilePhotoUpdater();
                    }
                }
            });
        return delete;
    }

    /**
     * Repaints every dot in the UI color: the picked drawable at currentSlide and the unpicked
     * drawable elsewhere. For example, with 3 slides and currentSlide 1, the dots show unpicked,
     * picked, unpicked.
     */
    private void setupProgress() {
        for (int i = 0; i < totalSize; i++)
            progresses[i].setImageDrawable(GraphicalTools.applyColorOverlay(mContext,
                    new ParametersManager(mContext).UserInterface_getColor(),
                    currentSlide == i ? R.drawable.color_picked : R.drawable.color_unpicked));
    }

    public boolean gestureDetector(MotionEvent touchevent) {
        boolean flag = false;
        switch (touchevent.getAction()) {
            // when user first touches the screen we record the x coordinate
            case MotionEvent.ACTION_DOWN: {
                Log.d(TAG, "gestureDetector - Action Down");
                lastX = touchevent.getX();
                // Stops the ViewPager from taking the gesture, so horizontal swipes reach the
                // flipper until ACTION_UP.
                MainActivity.mViewPager.requestDisallowInterceptTouchEvent(true);
                break;
            }
            case MotionEvent.ACTION_UP: {
                Log.d(TAG, "gestureDetector - Action Up");
                MainActivity.mViewPager.requestDisallowInterceptTouchEvent(false);
                float currentX = touchevent.getX();

                // Handling left to right screen swap.
                if (lastX < currentX) {
                    Log.d(TAG, "gestureDetector - Action Up - lastX < current X");
                    if (currentSlide == 0)
                        break;

                    viewFlipper.setInAnimation(mContext, R.anim.slide_in_from_left);
                    viewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_right);
                    viewFlipper.showPrevious();
                    currentSlide--;
                    setupProgress();
                }

                // Handling right to left screen swap.
                if (lastX > currentX) {
                    Log.d(TAG, "gestureDetector - Action Up - lastX > current X");
                    // progresses.length equals the number of names in the last loadBackendImages
                    // call.
                    if (currentSlide == progresses.length - 1)
                        break;

                    // next screen
                    viewFlipper.setInAnimation(mContext, R.anim.slide_in_from_right);
                    viewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_left);
                    viewFlipper.showNext();
                    currentSlide++;
                    setupProgress();
                }
                break;
            }
        }
        return flag;
    }

    /**
     * Loads the chosen photo into the last tapped cell and records its id at that position. This
     * needs changePhotoClickListener to have run first, and a position above 0 also gets a delete
     * button.
     */
    public void onDialogPhotoSelected(String facebookPhotoId, String facebookPhotoUrl, int position) {
        loadTinyBackendImageInEdit(currentPhotoLayout, facebookPhotoId, facebookPhotoUrl, position);
        ProfileHelpers.photoGrid_photosId[position] = facebookPhotoId;
    }

}
