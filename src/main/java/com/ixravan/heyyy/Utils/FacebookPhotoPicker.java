/*
 * Builds its list view at once and fills it later. The adapter of JSON photo objects starts empty,
 * and the asynchronous Graph request appends each entry of the response's "data" array when it
 * completes. Each row is a square, center-cropped image that Ion loads from the photo's "source".
 * A tap passes the photo's id and source, plus the position read from the arguments, to the
 * hosting activity and dismisses the dialog. The host must implement FacebookPhotoPickerListener,
 * or the cast in the click handler throws.
 */
package com.ixravan.heyyy.Utils;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the user's Facebook photos (/me/photos). The tapped one goes to the activity, which
 * implements FacebookPhotoPickerListener, with the grid position given under FB_POSITION_KEY.
 */
public class FacebookPhotoPicker extends DialogFragment {

    public interface FacebookPhotoPickerListener {
        void onDialogPhotoSelected(String facebookPhotoId, String facebookPhotoUrl, int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        // Read once here and captured by the click listener; a missing key reads as 0.
        final int position = getArguments().getInt("FB_POSITION_KEY");
        // Resource id 0 is never used to inflate anything, because getView below is overridden and
        // builds its own view.
        final ArrayAdapter<JSONObject> adapter = new ArrayAdapter<JSONObject>(context, 0) {
            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                // A new view is built on every call and convertView is ignored, so rows are never
                // recycled.
                SquareImageView image = new SquareImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Ion.with(image).load(getItem(i).optString("source"));
                return image;
            }
        };
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                JSONObject photo = adapter.getItem(i);
                ((FacebookPhotoPickerListener) getActivity()).onDialogPhotoSelected(photo.optString("id"), photo.optString("source"), position);
                dismiss();
            }
        });
        new Request(Session.getActiveSession(), "/me/photos", null, HttpMethod.GET, new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                // A failed request has no graph object, and the list simply stays empty.
                if (response.getGraphObject() == null) return;
                JSONArray photos = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
                // If "data" is missing, photos is null and the loop adds nothing.
                for (int i = 0; photos != null && i < photos.length(); i++) {
                    adapter.add(photos.optJSONObject(i));
                }
            }
        }).executeAsync();
        return listView;
    }
}
