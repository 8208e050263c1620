package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Google Maps' GoogleMap (play-services-maps), which needs Google Play services: a map without tiles
 * that keeps its camera, markers and polylines and calls the app's listeners as the real map does. A camera move
 * takes effect at once and calls onCameraMove, then onCameraIdle when it ends (after an animation's duration; a new
 * move cancels an animation still running); onMapLoaded comes once, after the first onMapReady; a tap on a marker
 * goes to the marker listener (if it doesn't consume it, the camera centres on the marker), any other tap to the
 * map click listener. Beyond the real API, for the host (tests, the start): markers(), polylines() show what the
 * map draws and tap(Marker), tap(LatLng) stand for the user's touch.
 */
public final class GoogleMap {
    public interface OnMapLoadedCallback { void onMapLoaded(); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    private final Fragment fragment;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private boolean loaded, myLocationEnabled;
    private Runnable moving;
    private CancelableCallback movingCallback;
    private OnMapLoadedCallback onLoaded;
    private OnMarkerClickListener onMarkerClick;
    private OnCameraMoveListener onCameraMove;
    private OnCameraIdleListener onCameraIdle;
    private OnMapClickListener onMapClick;

    GoogleMap(Fragment fragment) {
        this.fragment = fragment;
    }

    static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    private float widthDp() {
        View v = fragment.getView();
        return (v != null && v.getWidth() > 0 ? v.getWidth() : Resources.getSystem().getDisplayMetrics().widthPixels) / density();
    }

    private float heightDp() {
        View v = fragment.getView();
        return (v != null && v.getHeight() > 0 ? v.getHeight() : Resources.getSystem().getDisplayMetrics().heightPixels) / density();
    }

    /** A map whose view is gone (its screen left) calls nothing back, as the real one. */
    boolean gone() {
        return fragment.getView() == null;
    }

    void rendered() {
        if (loaded || gone()) return;
        loaded = true;
        if (onLoaded != null) onLoaded.onMapLoaded();
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }
    public Projection getProjection() { return new Projection(camera, widthDp(), heightDp()); }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onLoaded = callback;
        if (loaded && callback != null) main.post(() -> {
            if (!gone()) callback.onMapLoaded();
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { onMarkerClick = listener; }
    public void setOnCameraMoveListener(OnCameraMoveListener listener) { onCameraMove = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { onCameraIdle = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { onMapClick = listener; }

    public void moveCamera(CameraUpdate update) { move(update, 0, null); }
    public void animateCamera(CameraUpdate update) { move(update, 300, null); }
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) { move(update, durationMs, callback); }

    private void move(CameraUpdate update, int durationMs, CancelableCallback callback) {
        if (moving != null) {
            main.removeCallbacks(moving);
            if (movingCallback != null) movingCallback.onCancel();
        }
        camera = update.move.apply(camera, widthDp(), heightDp());
        if (onCameraMove != null) onCameraMove.onCameraMove();
        movingCallback = callback;
        moving = () -> {
            moving = null;
            movingCallback = null;
            if (gone()) return;
            if (callback != null) callback.onFinish();
            if (onCameraIdle != null) onCameraIdle.onCameraIdle();
        };
        main.postDelayed(moving, durationMs);
    }

    /** As the real map: showing the user's location needs a location permission. */
    public void setMyLocationEnabled(boolean enabled) {
        android.content.Context c = fragment.requireContext();
        if (enabled && c.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && c.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(markers, options);
        markers.add(m);
        return m;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public List<Marker> markers() { return new ArrayList<>(markers); }
    public List<Polyline> polylines() { return new ArrayList<>(polylines); }

    public void tap(Marker marker) {
        if (onMarkerClick == null || !onMarkerClick.onMarkerClick(marker)) animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
    }

    public void tap(LatLng point) {
        if (onMapClick != null) onMapClick.onMapClick(point);
    }
}
