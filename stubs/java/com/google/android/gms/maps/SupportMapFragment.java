/*
 * Stand-in for the maps SDK's map fragment: its view draws the map's lines and visible markers,
 * fitted to the camera's bounds, and getMapAsync hands the map over once the view exists.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the maps SDK, which uses a Mercator projection over map tiles, its view draws no tiles
 * and maps coordinates linearly into the camera bounds inset by the camera padding, ignoring the
 * update's width and height and the map's setPadding; for west 0, east 10, padding 20 and a width
 * of 220, longitude 5 lands at x 110.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext(), map);
        return map.view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map.view == null) {
            pending.add(callback);
        } else {
            post(callback);
        }
    }

    private void post(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    static final class MapView extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (map.camera == null || getWidth() == 0 || getHeight() == 0) {
                return;
            }
            paint.setStrokeWidth(6f);
            for (Polyline line : map.polylines) {
                paint.setColor(line.getColor());
                LatLng previous = null;
                for (LatLng point : line.getPoints()) {
                    if (previous != null) {
                        canvas.drawLine(x(previous), y(previous), x(point), y(point), paint);
                    }
                    previous = point;
                }
            }
            paint.setColor(Color.rgb(0xC0, 0x10, 0x10));
            for (Marker marker : map.markers) {
                if (!marker.isVisible()) {
                    continue;
                }
                float x = x(marker.getPosition()), y = y(marker.getPosition());
                if (marker.getIcon() != null) {
                    Bitmap icon = marker.getIcon().bitmap;
                    canvas.drawBitmap(icon, x - icon.getWidth() / 2f, y - icon.getHeight() / 2f, null);
                } else {
                    canvas.drawCircle(x, y, 10f, paint);
                }
            }
        }

        private float x(LatLng point) {
            double west = map.camera.bounds.southwest.longitude, east = map.camera.bounds.northeast.longitude;
            int pad = map.camera.padding;
            return (float) (pad + (point.longitude - west) / Math.max(east - west, 1e-9) * (getWidth() - 2 * pad));
        }

        private float y(LatLng point) {
            double south = map.camera.bounds.southwest.latitude, north = map.camera.bounds.northeast.latitude;
            int pad = map.camera.padding;
            return (float) (pad + (north - point.latitude) / Math.max(north - south, 1e-9) * (getHeight() - 2 * pad));
        }
    }
}
