// Stand-in for Google Maps (a renderer that needs Google Play services): it keeps the camera
// position and the markers, and shows them as plain text in its fragment's view.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final TextView view;
    private CameraUpdate camera;
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();

    GoogleMap(TextView view) {
        this.view = view;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        show();
    }

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        show();
    }

    public void clear() {
        markers.clear();
        show();
    }

    public List<MarkerOptions> getMarkers() {
        return markers;
    }

    private void show() {
        StringBuilder text = new StringBuilder();
        if (camera != null) text.append("Map at ").append(camera.target).append(", zoom ").append(camera.zoom);
        for (MarkerOptions m : markers) {
            text.append("\nMarker: ").append(m.getTitle()).append(" (").append(m.getSnippet()).append(") at ").append(m.getPosition());
        }
        view.setText(text);
    }
}
