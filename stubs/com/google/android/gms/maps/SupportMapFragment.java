// Stand-in for Google Maps' SupportMapFragment: shows its GoogleMap as a plain surface with the
// markers as dots; dragging it moves the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    /**
     * The callback runs on the main thread after the current work, as the map is ready at once.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Draws no tiles, unlike Google Maps: the map is a flat coloured surface with its markers
        // as red dots.
        map.view = new MapView(getContext(), map);
        return map.view;
    }

    @Override
    public void onDestroyView() {
        map.view = null;
        super.onDestroyView();
    }

    /**
     * Plain projection: the camera target at the centre, 256 * 2^zoom dp for 360 degrees.
     */
    private static class MapView extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float lastX;
        private float lastY;

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(232, 228, 218));
            paint.setColor(Color.RED);
        }

        private double pixelsPerDegree() {
            return 256 * Math.pow(2, map.getCameraPosition().zoom) / 360 * getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            LatLng target = map.getCameraPosition().target;
            double scale = pixelsPerDegree();
            for (Marker marker : map.markers) {
                float x = (float) (getWidth() / 2 + (marker.getPosition().longitude - target.longitude) * scale);
                float y = (float) (getHeight() / 2 - (marker.getPosition().latitude - target.latitude) * scale);
                canvas.drawCircle(x, y, 8 * getResources().getDisplayMetrics().density, paint);
            }
        }

        /**
         * Only a one-finger drag pans the camera; unlike Google Maps, there is no pinch zoom,
         * rotation or tilt, and every event is consumed.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                getParent().requestDisallowInterceptTouchEvent(true);
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                CameraPosition camera = map.getCameraPosition();
                double scale = pixelsPerDegree();
                // Latitude moves linearly with the drag here, not along the Mercator projection
                // Google Maps uses.
                LatLng target = new LatLng(camera.target.latitude + (event.getY() - lastY) / scale,
                        camera.target.longitude - (event.getX() - lastX) / scale);
                map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(target, camera.zoom)));
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        }
    }
}
