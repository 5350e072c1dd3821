/*
 * Builds a three-tab settings screen inside a ViewFlipper: display (theme color and writing hand),
 * filters (age range, distance, who to show) and others (logout, sharing, links, account
 * deletion). Each tab is drawn by its own setup method, which first restyles all tab headers
 * through resetWholeInterface and then rebuilds its controls from values read out of
 * ParametersManager; every control writes its new value back there and redraws its tab. Tabs are
 * reached by tapping a header or by horizontal swipes, which gestureDetector turns into flipper
 * moves and currentSlide updates before setupProgress redraws. Filter edits raise the static
 * modificationMade flag, which SettingsFilterUpdateTask reads to decide whether to send filters to
 * the server and clears on success. Color and hand changes are reported to the host activity
 * through OnSettingsInteractionListener, which onAttach requires.
 */
package com.ixravan.heyyy.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.edmodo.rangebar.RangeBar;
import com.facebook.Session;
import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.ixravan.heyyy.Utils.GraphicalTools;
import com.ixravan.heyyy.Utils.NetworkManager;
import com.ixravan.heyyy.Utils.ParametersManager;

import java.io.IOException;

public class Settings extends FragmentInterface
{
	
	private static final String TAG = "Settings";
	private ActionBar mActionBar;

	private LinearLayout displayContent, filtersContent, othersContent;
	private GridLayout grid;
	
	private Context mContext;
	private ViewFlipper viewflipper;
	/**
	 * X coordinate of the last ACTION_DOWN on the flipper, compared with the ACTION_UP position to
	 * pick the swipe direction.
	 */
	private float lastX;
	/**
	 * Plain tab text color, read again from the tab text style on each resetWholeInterface call;
	 * black when the style has no text color.
	 */
	private int defaultColor;
	private ActionBar actionBar;
	private View rootView;
	private ParametersManager pManager;
	private OnSettingsInteractionListener mListener;
	
	/**
	 * Static so SettingsFilterUpdateTask, which holds no fragment reference, can read it; set by
	 * every filter control and cleared only after a successful server update.
	 */
	public static boolean modificationMade = false;
	
	/**
	 * Thumb index i on the age bar maps to age i + 18, so the 43 ticks (60 - 18 + 1) cover ages 18
	 * to 60.
	 */
	private final int FILTER_AGE_MIN = 18;
	private final int FILTER_AGE_MAX = 60;
	/**
	 * Distance bar progress p maps to p + 2, and the bar maximum is set to 98, so the value runs
	 * from 2 to 100.
	 */
	private final int FILTER_DISTANCE_MIN = 2;
	private final int FILTER_DISTANCE_MAX = 100;

	/**
	 * Index of the shown flipper child (0 display, 1 filters, 2 others), kept in step with the
	 * flipper by hand because swipes are bounded by it.
	 */
	private int currentSlide = 0;
    
    /**
     * Inflates the layout, wires the flipper and tab headers, loads the saved theme color and
     * opens the display tab; the inflated view is kept in rootView so swipes can redraw tabs
     * later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		mContext = getActivity();
		
		viewflipper = (ViewFlipper) rootView.findViewById(R.id.settings_viewflipper);
		// Fade animations apply to the first tab switches; a swipe replaces them with slide
		// animations, which later header taps then use too, since setDisplayedChild plays
		// whichever animations were set last.
		viewflipper.setInAnimation(mContext, R.anim.abc_fade_in);
		viewflipper.setOutAnimation(mContext, R.anim.abc_fade_out);
		viewflipper.setOnTouchListener(new OnTouchListener()
        {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// gestureDetector returns false on every path, so this listener always returns
				// true and consumes each touch, which keeps the ACTION_UP that ends a swipe coming
				// here.
				return !gestureDetector(event);
			}
        });
		
		displayContent = (LinearLayout) rootView.findViewById(R.id.settings_display_content);
		filtersContent = (LinearLayout) rootView.findViewById(R.id.settings_filters_content);
		othersContent = (LinearLayout) rootView.findViewById(R.id.settings_others_content);
		
		// Created before selectedColor is read and before any setup method runs, since each of
		// them and their click handlers read and write through it.
		pManager = new ParametersManager(mContext);

		selectedColor = pManager.UserInterface_getColor();		
		
		// Called with no flip argument, so the flipper is forced to the first child and
		// currentSlide to 0.
		setupDisplay(mContext, rootView);
		
		rootView.findViewById(R.id.settings_display_layout).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setupDisplay(mContext, rootView);
			}
		});
		
		rootView.findViewById(R.id.settings_filters_layout).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setupFilters(mContext, rootView);
			}
		});
		
		rootView.findViewById(R.id.settings_others_layout).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				setupOthers(mContext, rootView);
			}
		});
		
		return rootView;
    }

	/**
	 * Passes the layout and title resource ids stored in this fragment's arguments to the base
	 * class, and keeps the bar and context so onColorChanged can redraw the bar later; the
	 * arguments must therefore be set before this runs.
	 */
	@Override
	public void onStart(Context mContext, ActionBar ab, Toolbar tActionBar)
	{
		Log.d(TAG, "onStart");
		super.onStart(mContext, ab, getArguments().getInt(BUNDLE_KEY_CUSTOM_LAYOUT_ID), getArguments().getInt(BUNDLE_KEY_TITLE_STRING_ID), tActionBar);
		mActionBar = ab;
		this.mContext = mContext;
	}

	@Override
	public void onColorChanged(int color) {
		Log.d(TAG, "onColorChanged");
		// Repeats the base onStart with the stored bar so it is redrawn with the new color, then
		// sets the same color on MainActivity's static tint manager.
		super.onStart(mContext, mActionBar, getArguments().getInt(BUNDLE_KEY_CUSTOM_LAYOUT_ID), getArguments().getInt(BUNDLE_KEY_TITLE_STRING_ID), tActionBar);
		MainActivity.tintManager.setTintColor(color);
	}
    
	@Override
    public boolean onBackPressed(boolean... needToFlip)
    {
		return false;
    }
	
	/**
	 * Falls back to MainActivity's static bar when none is given, then installs the settings bar
	 * layout, colors its background with the saved theme color read afresh, and sets the settings
	 * title.
	 */
	private void resetActionbar(ActionBar abSource)
	{
		ActionBar ab = abSource;
		if(ab == null)
		{
			Log.e(TAG, "resetActionBar - ab null");
			ab = MainActivity.mActionBar;
		}
		ab.setCustomView(R.layout.bar_settings);
		
		View mView = ab.getCustomView();
		mView.findViewById(R.id.bar_layout).setBackgroundColor(new ParametersManager(mContext).UserInterface_getColor());
		//Custom title text
		((TextView) mView.findViewById(R.id.title)).setText(mContext.getText(R.string.settings_title));
	}

	/**
	 * Reset the whole interface to plain text color in default textColor style
	 * @param mContext context
	 * @param rootView view from which to take the items
	 */
	private void resetWholeInterface(Context mContext, View rootView)
	{
		// Reads the textColor attribute from the tab text style; getColor falls back to black when
		// the attribute is missing, and the array is recycled right after use as TypedArray
		// requires.
		TypedArray textAppearance = mContext.obtainStyledAttributes(R.style.Heyyy_Tabs_TextAppearance, new int[] { android.R.attr.textColor });
		defaultColor = textAppearance.getColor(0, Color.BLACK);
		textAppearance.recycle();
		((TextView) rootView.findViewById(R.id.settings_display_text)).setTextColor(defaultColor);
		// Each underline is colored now but hidden; the calling setup method makes only its own
		// tab's underline visible again.
		View currentUnderline = rootView.findViewById(R.id.settings_display_under);
		currentUnderline.setBackgroundColor(selectedColor);
		currentUnderline.setVisibility(View.INVISIBLE);
		((TextView) rootView.findViewById(R.id.settings_others_text)).setTextColor(defaultColor);
		currentUnderline = rootView.findViewById(R.id.settings_others_under);
		currentUnderline.setBackgroundColor(selectedColor);
		currentUnderline.setVisibility(View.INVISIBLE);
		((TextView) rootView.findViewById(R.id.settings_filters_text)).setTextColor(defaultColor);
		currentUnderline = rootView.findViewById(R.id.settings_filters_under);
		currentUnderline.setBackgroundColor(selectedColor);
		currentUnderline.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * Sends the modified filters to the server
	 *
	 */
    public static class SettingsFilterUpdateTask extends AsyncTask<Void, Void, Boolean>
	{
    	/**
    	 * Used both for the network call and for the result toasts, so it must still be valid when
    	 * onPostExecute runs.
    	 */
    	Context context;
    	
    	public SettingsFilterUpdateTask(Context context)
    	{
			this.context = context;
		}
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Stays null when nothing changed or the request threw IOException; onPostExecute
			// treats null the same as a false reply.
			Boolean b = null;
			
			if(modificationMade)
			{
				try {
					b = new NetworkManager(false).updateFilters(context);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return b;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// With no pending change the task shows nothing. On success the flag is cleared so a
			// later run sends nothing until a control sets it again; on failure it stays set and
			// the next run retries.
			if(modificationMade)
			{
				if (result != null && result)
				{
					Toast.makeText(context, R.string.update_successful, Toast.LENGTH_LONG).show();
					modificationMade = false;
					Heyyy.onSettingsChanged();
				}
				else
				{
					//Display toast error
					Toast.makeText(context, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
				}
			}
			
		}
	}
    
	/**
	 * An empty or true flip (header tap, color or hand click) jumps the flipper to child 0; false
	 * comes from setupProgress after a swipe has already moved the flipper, so only the styling
	 * and controls are redone.
	 */
	private void setupDisplay(final Context mContext, final View rootView, final boolean... flip)
    {
    	if((flip.length > 0 && flip[0]) || flip.length == 0)
    	{
    		viewflipper.setDisplayedChild(0);
        	currentSlide = 0;
    	}
        //Adapt layout to the current color & writing hand
        rootView.findViewById(R.id.settings_entire_layout).setBackgroundColor(selectedColor);
        ImageView logo = (ImageView) rootView.findViewById(R.id.settings_logo);
        // The logo is drawn in the theme color at 40% alpha through adjustAlpha.
        GraphicalTools.applyColorOverlay(mContext, logo, GraphicalTools.adjustAlpha(selectedColor, 0.4f), R.drawable.heyyy_bgless_logo);
    	
    	// Must run before this tab's header is highlighted, since it resets all three headers to
    	// the default look.
    	resetWholeInterface(getActivity(), rootView);

    	//display tab content
		((TextView) rootView.findViewById(R.id.settings_display_text)).setTextColor(selectedColor);
		View currentUnderline = rootView.findViewById(R.id.settings_display_under);
		currentUnderline.setBackgroundColor(selectedColor);
		currentUnderline.setVisibility(View.VISIBLE);
	
		//Generating ColorPicker
		float bubbleImg;
		
		grid = (GridLayout) rootView.findViewById(R.id.settings_display_gridlayout);
		// Clears the bubbles of the previous call, since every color click rebuilds this tab and
		// would otherwise add eight more.
		grid.removeAllViews();
		int[] availableColors;
		availableColors = new int[]
		{
				mContext.getResources().getColor(R.color.heyyy_cyan),
				mContext.getResources().getColor(R.color.heyyy_pink),
				mContext.getResources().getColor(R.color.heyyy_turquoise),
				mContext.getResources().getColor(R.color.heyyy_orange),
				mContext.getResources().getColor(R.color.heyyy_purple),
				mContext.getResources().getColor(R.color.heyyy_green),
				mContext.getResources().getColor(R.color.heyyy_red),
				mContext.getResources().getColor(R.color.heyyy_blue)
		};

		// One bubble per palette color, in array order; only a color equal to selectedColor gets
		// the picked drawable, so a saved color outside the palette leaves every bubble unpicked.
		for (int color: availableColors)
		{
			
			ImageView imageView = new ImageView(mContext);

			bubbleImg = mContext.getResources().getDimension(R.dimen.settings_bubbles_img_size);
			GridLayout.LayoutParams imageViewLayoutParams = new GridLayout.LayoutParams(new ViewGroup.LayoutParams((int) bubbleImg, (int) bubbleImg));
			imageViewLayoutParams.bottomMargin = 3;
			imageViewLayoutParams.topMargin = 3;
			imageViewLayoutParams.leftMargin = 3;
			imageViewLayoutParams.rightMargin = 3;

			imageView.setLayoutParams(imageViewLayoutParams);
			// The color travels in the tag so the one click handler shape can tell which bubble
			// was hit.
			imageView.setTag(color);

			GraphicalTools.applyColorOverlay(mContext, imageView, color, (color == selectedColor) ? R.drawable.color_picked : R.drawable.color_unpicked);

			imageView.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int color = (Integer) v.getTag();

					// Saved first and read back, so selectedColor holds what ParametersManager
					// returns; the redraw then marks the new bubble, and the activity is told
					// last.
					pManager.UserInterface_setColor(color);
					
					selectedColor = pManager.UserInterface_getColor();
							
					setupDisplay(mContext, rootView);
					
					//Set the color of the bar
					mListener.onColorChanged(color); //callback to mainActivity to change bar color
				}
			});
			grid.addView(imageView);
		}
		
		//Generating Selection of hand-writers
		final ImageView writingLeft = (ImageView) rootView.findViewById(R.id.settings_display_writing_left);
		final ImageView writingRight = (ImageView) rootView.findViewById(R.id.settings_display_writing_right);
		
		// true means left hand: the left image gets its selected drawable and the right its plain
		// one, and the reverse for false.
		if(pManager.UserInterface_getWritingHand())
		{
			GraphicalTools.applyColorOverlay(mContext, writingLeft, selectedColor, R.drawable.hand_selection_left_selected);
			GraphicalTools.applyColorOverlay(mContext, writingRight, selectedColor, R.drawable.hand_selection_right);
		}
		else
		{
			GraphicalTools.applyColorOverlay(mContext, writingLeft, selectedColor, R.drawable.hand_selection_left);
			GraphicalTools.applyColorOverlay(mContext, writingRight, selectedColor, R.drawable.hand_selection_right_selected);
		}
		
		writingLeft.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Each hand click saves the choice, has the activity redraw its bar through
				// onColorChanged with the unchanged color, then rebuilds this tab so the selected
				// image swaps.
				pManager.UserInterface_setWritingHand(true);
				mListener.onColorChanged(selectedColor); //callback to mainActivity to change bar color

				setupDisplay(mContext, rootView);
			}
			
		});
		writingRight.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				pManager.UserInterface_setWritingHand(false);
				mListener.onColorChanged(selectedColor); //callback to mainActivity to change bar color
				setupDisplay(mContext, rootView);
			}
			
		});
		
    }
    
    /**
     * Same flip rule as setupDisplay, for child 1. Rebuilds the age bar, distance bar and show-me
     * buttons from saved values; each control saves its change at once and raises
     * modificationMade, leaving the server update to SettingsFilterUpdateTask.
     */
    @TargetApi(21)
	private void setupFilters(final Context mContext, final View rootView, final boolean... flip)
    {
    	if((flip.length > 0 && flip[0]) || flip.length == 0)
    	{
	    	viewflipper.setDisplayedChild(1);
	    	currentSlide = 1;
    	}
    	
    	resetWholeInterface(getActivity(), rootView);

    	//filters tab content
		((TextView) rootView.findViewById(R.id.settings_filters_text)).setTextColor(selectedColor);
		View currentUnderline = rootView.findViewById(R.id.settings_filters_under);
		currentUnderline.setBackgroundColor(selectedColor);
		currentUnderline.setVisibility(View.VISIBLE);

		//Init Age data
		int ageFrom_int = pManager.UserInterface_getAgeFrom();
		int ageTo_int = pManager.UserInterface_getAgeTo();
		
		final TextView ageFrom_tv = (TextView) rootView.findViewById(R.id.settings_filters_age_from);
		final TextView ageTo_tv = (TextView) rootView.findViewById(R.id.settings_filters_age_to);
		
		ageFrom_tv.setTextColor(selectedColor);
		ageFrom_tv.setText(String.valueOf(ageFrom_int));
		ageTo_tv.setTextColor(selectedColor);
		ageTo_tv.setText(String.valueOf(ageTo_int));
		RangeBar seekBar = (RangeBar) rootView.findViewById(R.id.settings_filters_age_seekBar);
		// Changes not yet sent, kept across the thumb restore below.
		final boolean modificationPending = modificationMade;
		
		seekBar.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener()
		{
			
			@Override
			public void onIndexChangeListener(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex)
			{
				ageFrom_tv.setText(String.valueOf(leftThumbIndex + FILTER_AGE_MIN));
				if((rightThumbIndex + FILTER_AGE_MIN) >= FILTER_AGE_MAX)
				{
					ageTo_tv.setText(String.valueOf(FILTER_AGE_MAX) + "+");
				}
				else
				{
					ageTo_tv.setText(String.valueOf(rightThumbIndex + FILTER_AGE_MIN));
				}

				pManager.UserInterface_setAgeFrom(leftThumbIndex + FILTER_AGE_MIN);
				pManager.UserInterface_setAgeTo(rightThumbIndex + FILTER_AGE_MIN);
				
				Log.d(TAG, "modificationMade 1");
				modificationMade = true;
				Log.d(TAG, "seekBar (age) - onIndexChangeListener - " + String.valueOf(leftThumbIndex + FILTER_AGE_MIN) + " -> " + String.valueOf(rightThumbIndex + FILTER_AGE_MIN));
			}
		});
		seekBar.setThumbColorNormal(GraphicalTools.adjustAlpha(selectedColor, 0.5f));
		seekBar.setThumbColorPressed(GraphicalTools.adjustAlpha(selectedColor, 0.8f));
		seekBar.setConnectingLineColor(selectedColor);
		seekBar.setTickHeight(0);
		// One tick per age: 60 - 18 + 1 = 43 ticks, indices 0 to 42; a tick height of 0 hides the
		// marks.
		seekBar.setTickCount(FILTER_AGE_MAX - FILTER_AGE_MIN + 1);


		Log.d(TAG, "Setting up age filter to thumb indices " + String.valueOf(ageFrom_int - FILTER_AGE_MIN) + " - " + String.valueOf(ageTo_int - FILTER_AGE_MIN));
		// Saved ages become indices, e.g. ages 25 to 30 give 7 to 12. If setThumbIndices throws on
		// the pair, the exception is caught and logged so the rest of the tab still draws.
		int ageFromIndex = ageFrom_int - FILTER_AGE_MIN;
		int ageToIndex = ageTo_int - FILTER_AGE_MIN;
		try{
			seekBar.setThumbIndices(ageFromIndex, ageToIndex);
		}
		catch(Exception e)
		{
			Crashlytics.log(Log.ERROR, TAG, "seekbar.setThumbIndices : " + e.getMessage());
			Log.e(TAG, "seekbar.setThumbIndices : ", e);
		}

		Log.d(TAG, "modificationMade 1.5");
		// Put back after the saved thumbs are restored, so that setting up the age bar is not
		// counted as a user change and changes not yet sent stay pending. The distance bar below
		// gets its progress before its listener is attached, so it needs no such reset. A show-me
		// button click calls setupFilters, which passes through here, and sets the flag again only
		// afterwards; keep that order.
		modificationMade = modificationPending;
		
		//Init Distance data
		int distance_int = pManager.UserInterface_getDistance();

		final TextView distance_tv = (TextView) rootView.findViewById(R.id.settings_filters_distance_tv);
		distance_tv.setText(String.valueOf(distance_int));
		distance_tv.setTextColor(selectedColor);
		
		SeekBar seekBar2 = (SeekBar) rootView.findViewById(R.id.settings_filters_distance_seekBar);
		seekBar2.setMax(FILTER_DISTANCE_MAX - FILTER_DISTANCE_MIN);
		seekBar2.setProgress(distance_int - FILTER_DISTANCE_MIN);
		// SRC_ATOP tints only the thumb's opaque pixels with the theme color.
		seekBar2.getThumb().setColorFilter(selectedColor, PorterDuff.Mode.SRC_ATOP);

		// Build.VERSION.SDK is a string, parsed here; from API 21 the progress track gets a tint
		// list, while older versions get a MULTIPLY color filter on the progress drawable.
		if (Integer.valueOf(Build.VERSION.SDK) >= 21) {
			seekBar2.setProgressTintList(ColorStateList.valueOf(selectedColor));
		}
		else
		{
			seekBar2.getProgressDrawable().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
		}
		seekBar2.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				//Nothing
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				//Nothing
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Maps progress 0 to 98 back to 2 to 100; this runs on any progress change, from
				// the user or not, and each one marks the filters as modified.
				distance_tv.setText(String.valueOf(progress + FILTER_DISTANCE_MIN));
				pManager.UserInterface_setDistance(progress + FILTER_DISTANCE_MIN);
				Log.d(TAG, "modificationMade 2");
				modificationMade = true;
			}
		});
		
		//Setup man & women choice
		final Button button_boys = (Button) rootView.findViewById(R.id.settings_filters_looking_for_buttonBoys);
		final Button button_girls = (Button) rootView.findViewById(R.id.settings_filters_looking_for_buttonGirls);
		final Button button_both = (Button) rootView.findViewById(R.id.settings_filters_looking_for_buttonBoth);
		
		// All three are drawn with empty shapes first; the saved choice is overdrawn with its full
		// shape further down.
		button_girls.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.left_empty_multibutton));
		button_boys.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.middle_empty_multibutton));
		button_both.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.right_empty_multibutton));
		
		// Array order gives the show-me codes: girls 0, boys 1, both 2, matching the switch below.
		final Button[] buttons = new Button[]{button_girls, button_boys, button_both};
		
		for (int buttonIndex = 0; buttonIndex < buttons.length; buttonIndex++)
		{
			Button b = buttons[buttonIndex];
			// All three are marked selected and pressed alike; which one is chosen shows only
			// through the background and text color set after the loop.
			b.setSelected(true);
			b.setPressed(true);
			b.setTextColor(selectedColor);

			b.setTag(buttonIndex);
			b.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int id = (Integer) v.getTag();
					// The tag index is saved as the show-me code, then the tab is rebuilt so the
					// full background moves to this button.
					pManager.UserInterface_setShowMe(id);
					//Refresh the interface to show the new selection
					setupFilters(mContext, rootView);
					Log.d(TAG, "modificationMade 3");
					modificationMade = true;
				}
			});
		}
		
		Button buttonSelected = null;
		int buttonSelectedBackground = 0;
		// Maps the saved code to its button and full drawable; the chosen button gets white text
		// over the filled shape.
		switch(pManager.UserInterface_getShowMe())
		{
			case 0: buttonSelected = button_girls; buttonSelectedBackground = R.drawable.left_full_multibutton; break;
			case 1: buttonSelected = button_boys; buttonSelectedBackground = R.drawable.middle_full_multibutton; break;
			case 2: buttonSelected = button_both; buttonSelectedBackground = R.drawable.right_full_multibutton; break;
			default: break;
		}
		buttonSelected.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, buttonSelectedBackground));
		buttonSelected.setTextColor(mContext.getResources().getColor(android.R.color.white));
    }
    
    /**
     * Same flip rule, for child 2. Colors every link and the logo in the theme color, then
     * attaches actions: logout, share, suggestion mail, three browser links and account deletion.
     */
    private void setupOthers(final Context mContext, final View rootView, final boolean... flip)
    {
    	if((flip.length > 0 && flip[0]) || flip.length == 0)
    	{
	    	viewflipper.setDisplayedChild(2);
	    	currentSlide = 2;
    	}
    	
    	resetWholeInterface(getActivity(), rootView);

		//Others tab content
		((TextView) rootView.findViewById(R.id.settings_others_text)).setTextColor(selectedColor);
		View currentUnderline = rootView.findViewById(R.id.settings_others_under);
		currentUnderline.setBackgroundColor(selectedColor);
		currentUnderline.setVisibility(View.VISIBLE);

		TextView logout = (TextView) rootView.findViewById(R.id.settings_others_logout);
		TextView greetings = (TextView) rootView.findViewById(R.id.settings_others_greetings);
		TextView suggestion = (TextView) rootView.findViewById(R.id.settings_others_suggestions);
		TextView privacy = (TextView) rootView.findViewById(R.id.settings_others_privacy);
		TextView terms = (TextView) rootView.findViewById(R.id.settings_other_terms);
		TextView website = (TextView) rootView.findViewById(R.id.settings_others_website);
		TextView delete = (TextView) rootView.findViewById(R.id.settings_others_delete);
		ImageView heyyyImg = (ImageView) rootView.findViewById(R.id.settings_others_img);
		
		for (TextView tv : new TextView[]{logout, greetings, suggestion, privacy, terms, website, delete})
		{
			tv.setTextColor(selectedColor);
		}


		GraphicalTools.applyColorOverlay(mContext, heyyyImg, selectedColor, R.drawable.heyyy_bgless_logo);
		logout.setBackground(GraphicalTools.applyColorOverlay(mContext, selectedColor, R.drawable.middle_empty_multibutton));
		//Behaviours
		logout.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				//Request the closing of the whole app	

				Session.getActiveSession().closeAndClearTokenInformation();
				Toast.makeText(mContext, R.string.settings_others_logout, Toast.LENGTH_LONG).show();
				// Result code 776 is set for the starting activity before this one finishes; a
				// successful account deletion ends the same way.
				getActivity().setResult(776);
				getActivity().finish();
			}
		});
		
		// Shared by the greetings text and the logo: a plain-text share of the greetings string
		// offered through a chooser.
		OnClickListener shareOnClick = new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mContext.getText(R.string.settings_others_greetings_share));
				startActivity(Intent.createChooser(emailIntent, mContext.getText(R.string.settings_others_suggestion_chooser)));
			}
		};
		greetings.setOnClickListener(shareOnClick);
		heyyyImg.setOnClickListener(shareOnClick);

		suggestion.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Mail intent with a fixed recipient and subject and an empty body, offered
				// through a chooser.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				String[] emails = {"suggestions@app.example"};
				
				emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "New suggestion for IxraVan on Android");
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				emailIntent.setType("vnd.android.cursor.dir/email");
				startActivity(Intent.createChooser(emailIntent, mContext.getText(R.string.settings_others_suggestion_chooser)));
			}
		});
		privacy.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// Each of the three links opens its address with ACTION_VIEW, leaving the choice
				// of app to the system.
				String url = "http://app.example/policy.html";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		terms.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String url = "http://app.example/terms.html";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				
			}
		});
		website.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				String url = "http://app.example";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			}
		});
		delete.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				// Deletion needs confirming: the negative button only closes the dialog, the
				// positive one starts the server request.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
						alertDialog.setNegativeButton(mContext.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.cancel();               
							}
						});

						alertDialog.setPositiveButton(mContext.getText(R.string.settings_others_delete), new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								//Send server deletion of the account
								new AsyncTask<String, Void, Boolean>()
								{
									@Override
									protected void onPreExecute() {
										Toast.makeText(mContext, R.string.loading, Toast.LENGTH_LONG).show();
									}

									@Override
									protected Boolean doInBackground(String... params) {
										// Stays null when the request throws IOException, which
										// onPostExecute handles as failure.
										Boolean b = null;
										try
										{
											 b = new NetworkManager().deleteAccount(mContext);
										} catch (IOException e)
										{
											e.printStackTrace();
										}

										return b;
									}

									@Override
									protected void onPostExecute(Boolean result) {
										// Only a true reply closes the session, sets the same 776
										// result and finishes; anything else shows a retry message
										// and leaves the session open.
										if (result != null && result) {
											Toast.makeText(mContext, R.string.account_deleted,
													Toast.LENGTH_LONG).show();
											Session.getActiveSession().closeAndClearTokenInformation();
											getActivity().setResult(776);
											getActivity().finish();
										} else {
											Toast.makeText(mContext, R.string.error_occured_try_again, Toast.LENGTH_LONG).show();
										}
									}
								}.execute(new ParametersManager(mContext).getUserId());

								// The dialog closes right away; the outcome arrives later as a
								// toast from onPostExecute.
								dialog.cancel();
							}
						});

						// Showing Alert Dialog
						alertDialog.setTitle(R.string.settings_others_delete);
						alertDialog.setMessage(R.string.settings_others_delete_message);
						alertDialog.show();
			}
		});
    }
    
    /**
     * The host activity must implement OnSettingsInteractionListener; otherwise attaching fails
     * with a ClassCastException naming the activity.
     */
    @Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
        {
            mListener = (OnSettingsInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnSettingsInteractionListener");
        }
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared on detach, so listener calls from the display tab are only meant to happen while
		// attached.
		mListener = null;
	}

	/**
	 * Records X on ACTION_DOWN and compares it on ACTION_UP: a larger X is a left-to-right sweep
	 * to the previous tab, a smaller X goes to the next one, and an equal X does nothing. Sweeps
	 * past the first or last tab are ignored.
	 */
	public boolean gestureDetector(MotionEvent touchevent)
	{
		switch (touchevent.getAction())
		{
			// when user first touches the screen we get the x coordinate
			case MotionEvent.ACTION_DOWN:
			{
				lastX = touchevent.getX();
				break;
			}
			case MotionEvent.ACTION_UP:
			{
				float currentX = touchevent.getX();
	
				// if left to right sweep event on screen
				if (lastX < currentX)
				{
					if(currentSlide == 0) //already on the first slide
					{
						return false;
					} 
					// Set the animation
					viewflipper.setInAnimation(mContext, R.anim.slide_in_from_left);
					viewflipper.setOutAnimation(mContext, R.anim.slide_out_to_right);

					// Show previous view
					viewflipper.showPrevious();
					currentSlide --;
					// Moves currentSlide along with the flipper, then redraws that tab without
					// flipping again.
					setupProgress();
				}
	
				// if right to left sweep event on screen
				if (lastX > currentX)
				{
					if(currentSlide == 2) //already on the last slide
					{
						return false;
					} 
					// Set the animation
					viewflipper.setInAnimation(mContext, R.anim.slide_in_from_right);
					viewflipper.setOutAnimation(mContext, R.anim.slide_out_to_left);

					// Show Next view
					viewflipper.showNext();
					currentSlide ++;
					setupProgress();
				}
	
				break;
			}
		}
		return false;
	}
	/**
	 * Passes false so the setup methods only restyle and rebuild; the swipe has already moved the
	 * flipper.
	 */
	private void setupProgress()
	{
		switch(currentSlide)
		{
			case 0: setupDisplay(mContext, rootView, false); break;
			case 1: setupFilters(mContext, rootView, false); break;
			case 2: setupOthers(mContext, rootView, false); break;
		}
	}
	
	/**
	 * Implemented by the host activity; called after a theme color or writing-hand change so it
	 * can redraw its bar.
	 */
	public interface OnSettingsInteractionListener
    {
		public void onColorChanged(int color);
    }

}
