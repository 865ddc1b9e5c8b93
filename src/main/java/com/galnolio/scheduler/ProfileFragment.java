/*
 * Screen shown for the profile section: it inflates fragment_profile and records a screen view
 * under title_track_coming. On attach, it applies the app configuration and sets the
 * MainActivity's section title from its arguments.
 */
package com.galnolio.scheduler;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ProfileFragment extends Fragment
{
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static ProfileFragment newInstance(int sectionNumber) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        // onAttach reads this key back. The host must be a MainActivity, or the cast there fails.
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public ProfileFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        Utils.trackScreen(getActivity(), getString(R.string.title_track_coming));

        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Utils.applyConfiguration(activity);
        ((MainActivity) activity).setSectionTitle(getArguments().getInt("section_number"));
    }
}
