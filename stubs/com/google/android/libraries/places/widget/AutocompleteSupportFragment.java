// Stand-in for the Google Places SDK (not served here): an empty fragment that keeps its fields and listener.
package com.google.android.libraries.places.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * There is no search UI and no Places backend. A run delivers a result through the kept
 * listener, which code in this package (a test) reads from {@link #placeSelectionListener};
 * {@link #placeFields} holds what setPlaceFields asked for.
 */
public class AutocompleteSupportFragment extends Fragment {
    List<Place.Field> placeFields = Collections.emptyList();
    PlaceSelectionListener placeSelectionListener;

    public AutocompleteSupportFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public AutocompleteSupportFragment setPlaceFields(List<Place.Field> placeFields) {
        this.placeFields = Collections.unmodifiableList(new ArrayList<>(placeFields));
        return this;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.placeSelectionListener = listener;
    }
}
