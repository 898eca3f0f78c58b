/*
 * Builds vehicle marker icons by drawing a filled circle in the route's colour and the route's
 * abbreviation in white bold text on a square bitmap, then wraps the bitmap for the map. Two LRU
 * caches of 32 entries each keep finished bitmaps by abbreviation and circle drawables by colour,
 * so routes sharing a colour share one drawable. getInstance keeps one cache object per process,
 * built from the application context; clear empties both caches.
 */
package app.bus.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.LruCache;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import app.bus.Route;

/**
 * Vehicle marker icons: a circle in the route's colour with its abbreviation, cached by route.
 */
public class MarkerIconCache {
    public static MarkerIconCache instance;

    /** Finished marker icons by route abbreviation. */
    public final LruCache<String, Bitmap> markerCache = new LruCache<String, Bitmap>(32);
    /** Background shapes by route colour. */
    public final LruCache<Integer, Drawable> drawableCache = new LruCache<Integer, Drawable>(32);
    public final int size;

    public MarkerIconCache(Context context) {
        // Icon edge in pixels is 32 dp times the screen density, e.g. 64 px at density 2.0.
        size = (int) (32 * context.getResources().getDisplayMetrics().density);
    }

    public static synchronized MarkerIconCache getInstance(Context context) {
        if (instance == null) {
            // Using the application context means the process-wide cache holds no activity.
            instance = new MarkerIconCache(context.getApplicationContext());
        }
        return instance;
    }

    public BitmapDescriptor getMarkerIcon(Route route) {
        // Keyed by abbreviation alone, so two routes with the same abbreviation but different
        // colours share the first icon drawn.
        Bitmap bitmap = markerCache.get(route.abbreviation);
        if (bitmap == null) {
            Drawable background = drawableCache.get(route.color);
            if (background == null) {
                ShapeDrawable circle = new ShapeDrawable(new OvalShape());
                circle.getPaint().setColor(route.color);
                background = circle;
                drawableCache.put(route.color, background);
            }
            bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds are set on every draw because one cached drawable may be reused at any time.
            background.setBounds(0, 0, size, size);
            background.draw(canvas);

            Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
            text.setColor(Color.WHITE);
            text.setTextAlign(Paint.Align.CENTER);
            // Text height is 45% of the icon, e.g. 28.8 px on a 64 px icon.
            text.setTextSize(size * 0.45f);
            text.setFakeBoldText(true);
            // ascent is negative, so (size - ascent - descent) / 2 centres the text vertically;
            // e.g. size 64, ascent -27 and descent 7 give a baseline of 42.
            canvas.drawText(route.abbreviation, size / 2f, (size - text.ascent() - text.descent()) / 2f, text);
            markerCache.put(route.abbreviation, bitmap);
        }
        // A new descriptor is made on every call, even on a cache hit.
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public void clear() {
        markerCache.evictAll();
        drawableCache.evictAll();
    }
}
