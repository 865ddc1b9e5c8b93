/*
 * Builds the drawer's section list and forwards taps to the host activity, which must implement
 * OnSectionSelectedListener. A selection goes through selectPosition, which stores the zero-based
 * position and checks the row, and then through dispatchItemSelected, which calls back only when
 * the position differs from the last content section dispatched. Positions 3 and 6 do not stay
 * selected, because the host handles them without replacing its content, so the previous position
 * is restored after dispatch. Both positions survive recreation through the saved state. The host
 * must call setUp before the drawer can be opened or closed or its toggle used.
 */
package com.galnolio.scheduler;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

//Purpose - Fragment for Navigation Drawer
public class NavigationDrawerFragment extends Fragment {
    /**
     * Zero-based index of the row chosen last; the host handles it as case position+1.
     */
    private int currentPosition = 0;
    /**
     * Last content section dispatched. It is -1 before any dispatch, so the first dispatch differs
     * from it.
     */
    int previousPosition = -1;
    private boolean fromSavedInstanceState;
    /**
     * Read from the default preferences in onCreate. While it is false on a fresh start, setUp
     * opens the drawer automatically.
     */
    boolean userLearnedDrawer;
    private View fragmentContainerView;
    private ListView drawerListView;
    private DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    private OnSectionSelectedListener callbacks;

    //Purpose - Show Global Context Action bar
    private void showGlobalContextActionBar(){
        ActionBar actionBar = getActionBar();
        if(actionBar  != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.app_name);
        }
    }
    //Purpose - helps to check whether drawer is open or closed
    public boolean isDrawerOpen(){
        return (drawerLayout != null && drawerLayout.isDrawerOpen(fragmentContainerView));
    }
    //Purpose - Select a item from drawer
    public void selectItem(){
        // Rows 3 and 6 are never checked, so the highlight stays on the content section still on
        // screen. The adapter cast holds because onCreateView installs a DrawerListAdapter.
        if (drawerListView != null && currentPosition!= 3 && currentPosition!=6) {
            drawerListView.setItemChecked(currentPosition, true);
            ((DrawerListAdapter) drawerListView.getAdapter()).notifyDataSetChanged();
        }
    }
    //Purpose -  Dispatch a item selected
    public void dispatchItemSelected() {
        // Nothing is dispatched before onAttach or after onDetach.
        if(callbacks!= null){
            // Tapping the section already shown does nothing; for example, current 0 with previous
            // 0.
            if (currentPosition !=previousPosition){
                callbacks.onSectionSelected(currentPosition);
            }
            // Trace: on schedules (previous 0), tapping settings (3) dispatches because 3 != 0.
            // Current then returns to 0 and previous stays 0, so tapping settings again dispatches
            // again, while tapping schedules does not.
            if(currentPosition == 3 || currentPosition == 6) currentPosition = previousPosition;
            else previousPosition = currentPosition;
        }
    }
    //Purpose - Getters
    public ActionBar getActionBar(){
        // Assumes the host is an AppCompatActivity. The result can be null when no action bar is
        // set.
        return ((AppCompatActivity)getActivity()).getSupportActionBar();
    }
    //Purpose - Open the Drawer
    public boolean openDrawer(){
        // Returns true only when this call opened the drawer. It needs setUp to have run, because
        // drawerLayout is assigned only there.
        boolean result = false;
        if(!isDrawerOpen()) {
            result = true;
        }
        if(result) {
            drawerLayout.openDrawer(fragmentContainerView);
        }
        return result;
    }

    //Purpose - Layout Events
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        drawerListView = (ListView)view.findViewById(R.id.nav_list);
        Button navExitButton = (Button)view.findViewById(R.id.nav_exit);
        drawerListView.setOnItemClickListener(new DrawerItemClickListener(this));
        // Index i here is position i, which the host handles as case i+1, so these entries must
        // stay aligned with the host's switch and with the 3 and 6 checks in this class.
        String[] values = { getString(R.string.title_section_schedules),
                            getString(R.string.title_section_instant),
                            getString(R.string.text_coming_soon),
                            getString(R.string.title_section_settings),
                            getString(R.string.title_section_help),
                            getString(R.string.title_section_about),
                            getString(R.string.title_section_more)};
        drawerListView.setAdapter(new DrawerListAdapter(getActivity(),android.R.layout.simple_list_item_1,android.R.id.text1,values));
        // Checks the position restored in onCreate, or 0 on a fresh start.
        drawerListView.setItemChecked(currentPosition,true);
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");
        navExitButton.setTypeface(font);
        navExitButton.setPadding(15,10,15,10);
        navExitButton.setOnClickListener(new DrawerExitListener(this));
        return view;
    }
    //Purpose - Setup Drawer Toggle
    public void setUp(int fragmentId, DrawerLayout drawerLayout){
        // fragmentId identifies this fragment's container in the activity layout, which is the
        // view every open, close and isDrawerOpen call targets.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        drawerToggle = new NavigationDrawerToggle(this,getActivity(),drawerLayout,R.string.desc_drawer_open,R.string.desc_drawer_close);
        // The automatic opening is skipped after recreation, so a rotation does not reopen the
        // drawer.
        if(!userLearnedDrawer && !fromSavedInstanceState)this.drawerLayout.openDrawer(fragmentContainerView);
        // Posted to the drawer's message queue, so it runs after this setup returns rather than
        // inside it.
        this.drawerLayout.post(new DrawerRefreshRunnable(this));
        this.drawerLayout.setDrawerListener(drawerToggle);
    }
    //Purpose - Select the position for drawer
    public void selectPosition(int position,boolean closeDrawer){
        // Selecting does not notify the host; the host's onCreate follows this call with
        // dispatchItemSelected.
        currentPosition = position;
        selectItem();
        if(drawerLayout != null && closeDrawer) {
            drawerLayout.closeDrawer(fragmentContainerView);
        }
    }
    //Purpose - initialize the callback for on Section Selected
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host of the wrong type fails here with a message naming the interface it must
            // implement.
            callbacks = (OnSectionSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement OnSectionSelectedListener.");
        }
    }
    //Purpose - to Support Action Bar and Options
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With the drawer open, the action bar shows the app name instead of the section title.
        if (drawerLayout != null && isDrawerOpen()) {
            showGlobalContextActionBar();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // drawerToggle is created in setUp. It consumes the home button press that opens or closes
        // the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    //Purpose - Fragment Events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userLearnedDrawer = sp.getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            fromSavedInstanceState = true;
            int tempPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            previousPosition = savedInstanceState.getInt("previous_navigation_drawer_position");
            // A saved position of 3 (settings) is replaced by the previous content section.
            if(tempPosition == 3) currentPosition = previousPosition;
            else currentPosition =tempPosition;
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Required for the framework to call this fragment's onCreateOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", currentPosition);
        outState.putInt("previous_navigation_drawer_position",previousPosition);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the current row each time the fragment resumes.
        selectItem();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference keeps dispatchItemSelected from calling a detached activity.
        callbacks = null;
    }
}
