package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Stands in for Google Maps' SupportMapFragment (play-services-maps), whose map needs Google Play services and never
 * becomes ready here: an empty view holding one {@link GoogleMap}; getMapAsync hands it to the callback on the main
 * thread at once (not once the view is gone), and the map reports itself loaded after that first callback, as after
 * its first render.
 */
public class SupportMapFragment extends Fragment {

    private final Handler main = new Handler(Looper.getMainLooper());
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        main.post(() -> {
            if (getView() == null) return;
            if (map == null) map = new GoogleMap(this);
            callback.onMapReady(map);
            main.post(map::rendered);
        });
    }
}
