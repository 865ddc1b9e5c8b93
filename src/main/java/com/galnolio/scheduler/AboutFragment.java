/*
 * Shows the About screen. newInstance stores the section number in the fragment's arguments, and
 * onAttach reads it back to set the host's title after applying the chosen locale. onCreateView
 * inflates the layout and records an analytics screen view.
 */
package com.galnolio.scheduler;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AboutFragment extends Fragment
{
    public static AboutFragment newInstance(int sectionNumber)
    {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        Utils.trackScreen(this.getActivity(), getString(R.string.title_track_about));
        return rootView;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Runs before onCreateView, so the getString call there already uses the configured
        // language. The next line needs the host activity to be a MainActivity, or the cast fails.
        Utils.applyConfiguration(activity);
        ((MainActivity) activity).setSectionTitle(this.getArguments().getInt("section_number"));
    }
}
