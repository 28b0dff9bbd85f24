/*
 * Fragment that shows the fragment_draw_image layout, inflated anew on each onCreateView; it keeps
 * no state and reads no arguments.
 */
package com.renvinix.echeckit.report;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renvinix.echeckit.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class DrawImageActivityFragment extends Fragment {

    public DrawImageActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // False leaves attaching to the framework, which adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_draw_image, container, false);
    }
}
