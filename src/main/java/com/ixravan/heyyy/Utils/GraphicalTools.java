/*
 * Static view and bitmap helpers. They tint drawables with colour filters, fade a colour's alpha,
 * move a highlight between two tabs, build an animated loading-dots row, turn swipes into
 * ViewFlipper steps, and supply Ion transforms that round, tint or blur loaded bitmaps. The tint
 * helpers call mutate before setting a filter so the tint stays on that one drawable. The rounding
 * transforms scale the bitmap to a square whose side equals the corner radius and then render it
 * through RoundedDrawable. hideKeyboard works through the activity held in MainActivity.mContext,
 * not through the view's own context.
 */
package com.ixravan.heyyy.Utils;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixravan.heyyy.MainActivity;
import com.ixravan.heyyy.R;
import com.koushikdutta.ion.bitmap.Transform;
import com.makeramen.RoundedDrawable;

public class GraphicalTools {

    private static String TAG = "GraphicalTools";
    /**
     * @param image: the image
     * @param mImage: the drawable from the ressource folder (R.drawable.XXX)
     */
    public static ImageView applyColorOverlay(Context mContext, ImageView image, int selectedColor, int mImage) {
        // Loads the resource and tints it with SRC_ATOP, so only its non-transparent pixels take
        // selectedColor. It then sets it on image and returns the same view.
        Drawable profileImage = mContext.getResources().getDrawable(mImage);
        // mutate() gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        profileImage = profileImage.mutate();

        profileImage.setColorFilter(selectedColor, Mode.SRC_ATOP);
        image.setImageDrawable(profileImage);

        return image;
    }

    /**
     * @param mImage: the drawable from the ressource folder (R.drawable.XXX)
     */
    public static Drawable applyColorOverlay(Context mContext, int selectedColor, int mImage, Mode mMode) {
        // The same tint with the caller's blend mode. The drawable is returned without being
        // attached to any view.
        Drawable profileImage = mContext.getResources().getDrawable(mImage);
        profileImage = profileImage.mutate();

        profileImage.setColorFilter(selectedColor, mMode);

        return profileImage;
    }

    /**
     * @param mImage: the drawable from the ressource folder (R.drawable.XXX)
     */
    public static Drawable applyColorOverlay(Context mContext, int selectedColor, int mImage) {
        // The default mode SRC_ATOP keeps the drawable's transparent areas transparent.
        return applyColorOverlay(mContext, selectedColor, mImage, Mode.SRC_ATOP);
    }

    /**
     * @param mImage: the drawable from the ressource folder (R.drawable.XXX)
     */
    public static ImageView applyColorOverlay(Context mContext, ImageView image, int selectedColor, int mImage, Mode mMode) {
        // Reuses the drawable overload and only adds setting the result on the view.
        Drawable profileImage = applyColorOverlay(mContext, selectedColor, mImage, mMode);

        image.setImageDrawable(profileImage);
        return image;
    }

    /**
     * Scales only the alpha channel and keeps RGB as it is. For example, an opaque colour (alpha
     * 255) with factor 0.9 gives Math.round(229.5) = 230. A factor within 0..1 keeps alpha within
     * 0..255.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * The unselected indicator is made INVISIBLE, not GONE, so it keeps its space and the layout
     * does not shift. Both labels are recoloured, and the selected indicator is shown filled with
     * selectedColor.
     */
    public static void coupleHighlighting(int defaultColor, int selectedColor,
                                    TextView tvSelected, View viewSelected,
                                    TextView tvUnselected, View viewUnselected) {
        viewUnselected.setVisibility(View.INVISIBLE);
        tvUnselected.setTextColor(defaultColor);
        tvSelected.setTextColor(selectedColor);
        viewSelected.setVisibility(View.VISIBLE);
        viewSelected.setBackgroundColor(selectedColor);
    }

    public static LinearLayout waveAnimation(Context mContext, int style, int textColor) {
        // Delegates with the localized loading label included.
        return waveAnimation(mContext, style, textColor, true);
    }

    /**
     * Builds a horizontal row: an optional loading label followed by three "." TextViews. Each dot
     * moves 40 px up and back forever, and start delays of 0, 100 and 200 ms make the dots rise
     * one after another as a wave.
     */
    public static LinearLayout waveAnimation(Context mContext, int style, int textColor, boolean addLoadingText) {
        TextView hangoutTvZero = new TextView(mContext);
        TextView hangoutTvOne = new TextView(mContext);
        TextView hangoutTvTwo = new TextView(mContext);
        TextView hangoutTvThree = new TextView(mContext);

        LinearLayout llHangout = new LinearLayout(mContext);

        llHangout.setOrientation(LinearLayout.HORIZONTAL);

        llHangout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The label is added before the dots so that it sits to their left.
        if (addLoadingText == true) {
            hangoutTvZero.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            hangoutTvZero.setTextAppearance(mContext, style);
            hangoutTvZero.setTextColor(textColor);
            hangoutTvZero.setText(mContext.getText(R.string.loading) + " ");

            llHangout.addView(hangoutTvZero);
        }


        hangoutTvOne.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hangoutTvOne.setTextAppearance(mContext, style);
        hangoutTvOne.setTextColor(textColor);
        hangoutTvOne.setText(".");

        llHangout.addView(hangoutTvOne);

        hangoutTvTwo.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hangoutTvTwo.setTextAppearance(mContext, style);
        hangoutTvTwo.setTextColor(textColor);
        hangoutTvTwo.setText(".");

        llHangout.addView(hangoutTvTwo);

        hangoutTvThree.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hangoutTvThree.setTextAppearance(mContext, style);
        hangoutTvThree.setTextColor(textColor);
        hangoutTvThree.setText(".");

        llHangout.addView(hangoutTvThree);


        final PropertyValuesHolder tvOne_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -40);
        // The X holder targets 0, so only the vertical bounce shows.
        final PropertyValuesHolder tvOne_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);
        ObjectAnimator wave1 = ObjectAnimator.ofPropertyValuesHolder(hangoutTvOne, tvOne_X, tvOne_Y);
        // With REVERSE and INFINITE repeats, each 300 ms rise is followed by a 300 ms fall, giving
        // a 600 ms cycle per dot.
        wave1.setRepeatCount(ObjectAnimator.INFINITE);
        wave1.setRepeatMode(ObjectAnimator.REVERSE);
        wave1.setDuration(300);
        wave1.start();

        final PropertyValuesHolder tvTwo_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -40);
        final PropertyValuesHolder tvTwo_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);
        ObjectAnimator wave2 = ObjectAnimator.ofPropertyValuesHolder(hangoutTvTwo, tvTwo_X, tvTwo_Y);
        wave2.setRepeatCount(ObjectAnimator.INFINITE);
        wave2.setRepeatMode(ObjectAnimator.REVERSE);
        wave2.setDuration(300);
        wave2.setStartDelay(100);
        wave2.start();

        final PropertyValuesHolder tvThree_Y = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -40);
        final PropertyValuesHolder tvThree_X = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0);
        ObjectAnimator wave3 = ObjectAnimator.ofPropertyValuesHolder(hangoutTvThree, tvThree_X, tvThree_Y);
        wave3.setRepeatCount(ObjectAnimator.INFINITE);
        wave3.setRepeatMode(ObjectAnimator.REVERSE);
        wave3.setDuration(300);
        wave3.setStartDelay(200);
        wave3.start();

        // The waves run only while the dots are on screen.
        final ObjectAnimator[] waves = {wave1, wave2, wave3};
        llHangout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The isStarted check skips animators that were started at build time and are
                // still running on the first attach. After a detach has cancelled them,
                // reattaching starts them again from the beginning, start delays included.
                for (ObjectAnimator wave : waves) if (!wave.isStarted()) wave.start();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // cancel ends the infinite repeats, which would otherwise never stop on their own.
                for (ObjectAnimator wave : waves) wave.cancel();
            }
        });

        return llHangout;
    }

    /**
     * Handles one touch event. On ACTION_DOWN it only writes its own copy of lastX. On ACTION_UP
     * it compares the up X with lastX: a left-to-right swipe steps the flipper back and a
     * right-to-left swipe steps it forward, each followed by its callback. Equal X values count as
     * a tap and do nothing. It always returns false.
     */
    public static boolean gestureDetector(MotionEvent touchevent, final Runnable previousCallback, final Runnable nextCallback, float lastX, int currentSlide, ViewFlipper viewFlipper, Context mContext, int totalSize) {

        switch (touchevent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = touchevent.getX();
                break;
            case MotionEvent.ACTION_UP:
                float currentX = touchevent.getX();
                // if left to right sweep event on screen
                if (lastX < currentX) {
                    // If no more View/Child to flip
                    if (currentSlide == 0)
                        break;

                    // set the required Animation type to ViewFlipper
                    // The previous screen comes in from the left and the current screen goes out to the right
                    viewFlipper.setInAnimation(mContext, R.anim.slide_in_from_left);
                    viewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_right);
                    // Show the previous screen
                    viewFlipper.showPrevious();
                    // The callback runs after showPrevious, so it already sees the flipper on the
                    // new child.
                    previousCallback.run();
                }
                // if right to left sweep event on screen
                if (lastX > currentX) {
                    // For example, with totalSize 3 a right-to-left swipe on slide 2 stops here,
                    // while on slide 1 it moves to slide 2.
                    if (currentSlide == (totalSize-1))
                        break;
                    // Next screen comes in from right.
                    viewFlipper.setInAnimation(mContext, R.anim.slide_in_from_right);
                    // Current screen goes OUT from left.
                    viewFlipper.setOutAnimation(mContext, R.anim.slide_out_to_left);
                    // Show the next screen.
                    viewFlipper.showNext();
                    nextCallback.run();
                }
                break;
        }
        return false;
    }

    /**
     * Returns a listener that sends every event to gestureDetector. lastX only seeds downX until
     * the first ACTION_DOWN arrives.
     */
    public static OnTouchListener getViewFlippersTouchListener(final Runnable previousCallback, final Runnable nextCallback, float lastX, int currentSlide, ViewFlipper viewFlipper, Context mContext, int totalSize) {
        return new OnTouchListener() {
            // The down position is kept here between events, and the slide is read from the
            // flipper, as gestureDetector gets both by value.
            float downX = lastX;

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) downX = event.getX();
                // gestureDetector returns false, so the negation makes the listener consume every
                // event. Consuming the down event keeps the later ACTION_UP of the same gesture
                // coming to this listener.
                return !gestureDetector(event, previousCallback, nextCallback, downX, viewFlipper.getDisplayedChild(), viewFlipper, mContext, totalSize);
            }
        };
    }

    /**
     * For example, cornerRadius 100 gives a 100×100 bitmap with 100 px corners, whatever the
     * source size. The scale does not keep the aspect ratio.
     */
    public static Transform getRoundedTransform(final int cornerRadius, final float borderWidth, final int borderColor) {
        Transform trans = new Transform() {
            boolean isOval = false;
            @Override
            public Bitmap transform(Bitmap bitmap) {
                // copy with mutable set to true works on a new ARGB_8888 bitmap and leaves the
                // input bitmap from Ion untouched.
                Bitmap widgetClone = bitmap.copy(Config.ARGB_8888, true);
                Bitmap scaled = Bitmap.createScaledBitmap(widgetClone, cornerRadius, cornerRadius, false);
                Bitmap transformed = RoundedDrawable
                        .fromBitmap(scaled)
                        .setScaleType(ImageView.ScaleType.CENTER_CROP)
                        .setCornerRadius(cornerRadius)
                        .setOval(isOval)
                        .setBorderColor(borderColor)
                        .setBorderWidth(borderWidth)
                        .toBitmap();

                return transformed;
            }

            @Override
            public String key() {
                // Ion uses this key to cache the transformed bitmap, so it names every parameter.
                return "rounded_radius_" + cornerRadius + "_oval_" + isOval + "_border_" + borderWidth + "_" + borderColor;
            }
        };
        return trans;
    }


    /**
     * Like the three-argument version, but it tints first. It draws the bitmap through a colour
     * filter onto a new bitmap of the same size, then scales and rounds that result.
     */
    public static Transform getRoundedTransform(final int cornerRadius, final float borderWidth, final int borderColor, final Context context, final int overlayColor) {
        Transform trans = new Transform() {
            boolean isOval = false;
            @Override
            public Bitmap transform(Bitmap bitmap) {
                Drawable d = new BitmapDrawable(context.getResources(), bitmap);
                d = d.mutate();

                // SRC_ATOP puts overlayColor only over the bitmap's non-transparent pixels.
                d.setColorFilter(overlayColor, Mode.SRC_ATOP);
                // Drawn onto a new bitmap, so that the colour filter is part of the result.
                Bitmap mBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
                Canvas canvas = new Canvas(mBitmap);
                d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                d.draw(canvas);

                // Scaling comes after tinting, so the filter is applied at the source resolution.
                Bitmap scaled = Bitmap.createScaledBitmap(mBitmap, cornerRadius, cornerRadius, false);
                Bitmap transformed = RoundedDrawable
                        .fromBitmap(scaled)
                        .setScaleType(ImageView.ScaleType.CENTER_CROP)
                        .setCornerRadius(cornerRadius)
                        .setOval(isOval)
                        .setBorderColor(borderColor)
                        .setBorderWidth(borderWidth)
                        .toBitmap();

                // Only this transform's own intermediates are released; the loader owns the input.
                if (!mBitmap.equals(scaled)) {
                    // The equality checks keep a bitmap from being recycled when the next step
                    // handed back that same object.
                    mBitmap.recycle();
                }
                if (!scaled.equals(transformed)) {
                    scaled.recycle();
                }

                return transformed;
            }

            @Override
            public String key() {
                return "rounded_radius_" + cornerRadius + "_oval_" + isOval + "_border_" + borderWidth + "_" + borderColor + "_overlay_" + overlayColor;
            }
        };
        return trans;
    }

    /**
     * For a BitmapDrawable it returns the drawable's own backing bitmap, not a new one, so
     * recycling the result also affects that drawable. Any other drawable is drawn once, at its
     * intrinsic size, into a new ARGB_8888 bitmap.
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            // A drawable with no intrinsic size reports -1, and createBitmap rejects that size by
            // throwing.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }



    /**
     * Tints whatever drawable the view already shows, in place. The view must already hold a
     * drawable.
     */
    public static void applyColorOverlay(ImageView imageView, int color) {
        Drawable profileImage = imageView.getDrawable();
        profileImage = profileImage.mutate();
        profileImage.setColorFilter(color, Mode.SRC_ATOP);

        imageView.setImageDrawable(profileImage);
    }

    /**
     * Loading dots in the user's chosen interface colour, using the app text style and the loading
     * label.
     */
    public static View waveAnimation(Context context) {
        ParametersManager pManager = new ParametersManager(context);
        int selectedColor = pManager.UserInterface_getColor();

        return GraphicalTools.waveAnimation(context, R.style.Heyyy_TextAppearance,
                selectedColor);
    }

    /**
     * Uses RenderScript for blur
     *
     * @param smallBitmap   bitmap to blur
     * @param blurRadius    blur radius, use value from 0-25 as allowed by RenderScript
     * @return blurred bitmap
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Bitmap blurRenderScript(Context context, Bitmap smallBitmap, int blurRadius) {
        // The output has the same size as the input. The blur writes into it through blurOutput,
        // and the result is copied back at the end.
        Bitmap bitmap = Bitmap.createBitmap(
                smallBitmap.getWidth(), smallBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);

        // A new RenderScript context is created on every call and destroyed before returning.
        RenderScript renderScript = RenderScript.create(context);

        Allocation blurInput = Allocation.createFromBitmap(renderScript, smallBitmap,
                Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_GRAPHICS_TEXTURE);
        Allocation blurOutput = Allocation.createFromBitmap(renderScript, bitmap);

        // U8_4 matches the four 8-bit channels of an ARGB_8888 bitmap, the format of the output.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));
        blur.setInput(blurInput);
        blur.setRadius(blurRadius); // radius must be 0 < r <= 25
        blur.forEach(blurOutput);

        blurOutput.copyTo(bitmap);
        renderScript.destroy();

        return bitmap;
    }

    /**
     * Ion transform that blurs the loaded bitmap with the given radius
     * @param blurRadius
     */
    public static Transform getBlurryTransformation(final Context mContext, final int blurRadius) {
        return new Transform() {
            @Override
            public Bitmap transform(Bitmap bitmap) {
                // Ion gets a new blurred bitmap and the input is left as it is. blurRadius reaches
                // setRadius without any check, so it must meet the range noted on
                // blurRenderScript.
                Bitmap blurredBitmap = blurRenderScript(mContext, bitmap, blurRadius);

                return blurredBitmap;
            }

            @Override
            public String key() {
                return "blurryTransfo_radius_" + blurRadius;
            }
        };
    }
    /**
     * Sets the activity window's soft-input state to hidden and, when v is given, hides the
     * keyboard for v's window token. MainActivity.mContext must hold an Activity. Any exception,
     * including a failed cast, is logged and swallowed.
     */
    public static void hideKeyboard(View v) {
        try {
            ((Activity)MainActivity.mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Activity activity = (Activity) MainActivity.mContext;

            // With a null view, only the window's soft-input mode is changed.
            if (v != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in hideKeyboard", e);
        }
    }
}
