// Stand-in for the Google Maps SDK's MapFragment (framework fragment): an empty FrameLayout owning one plain GoogleMap, handed out on the main thread once the view exists.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public static MapFragment newInstance() { return new MapFragment(); }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : pending) post(callback);
        pending.clear();
        return view;
    }

    /** The callback runs on the main thread once the map exists (after the view is created). */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) pending.add(callback);
        else post(callback);
    }

    private void post(OnMapReadyCallback callback) {
        main.post(() -> callback.onMapReady(map));
    }
}
