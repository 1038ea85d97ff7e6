/*
 * Inflates the privacy layout as this fragment's entire view, with no data loading or click
 * handling.
 */
package app.catalog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dalrolor.ara.com.illdruglittle.R;

/**
 * Shows the privacy text; opened from the drawer.
 */
public class PrivacyFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.privacy, container, false);
    }
}
