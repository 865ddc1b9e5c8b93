/*
 * Hosts one content container and swaps section fragments into it as the navigation drawer reports
 * selections through onSectionSelected. The drawer fragment is found and set up in onCreate before
 * it dispatches the launch section, so that callback can run while onCreate is still in progress.
 * The schedule list fragment is kept in a field and tagged "schedule_fragment" so it can be found
 * again after recreation. Back presses and the options menu both check it to see whether a
 * selection is in progress. Three interstitials and a banner are created at start, and the banner
 * follows the activity's pause, resume and destroy calls.
 */
package com.galnolio.scheduler;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;

//Purpose - Main Activity
public class MainActivity extends AppCompatActivity implements OnSectionSelectedListener{
    private NavigationDrawerFragment navigationDrawerFragment;
    /**
     * Title applied by setupActionBar. It is set to the activity title on a fresh launch and
     * replaced by setSectionTitle, which leaves it unchanged for an unknown section number.
     */
    private CharSequence sectionTitle;
    private GoogleAnalytics analytics;
    private InterstitialAd moreInterstitialAd;
    private InterstitialAd exitInterstitialAd;
    private InterstitialAd sectionInterstitialAd;
    private AdView adView;
    /**
     * Assigned when section 1 is shown and looked up again by tag in onCreate. It stays null if
     * the schedule section was never shown, so the ScheduleUtils checks can be handed null.
     */
    private ScheduleListFragment scheduleFragment;
    boolean exitPromptActive = false;
    /**
     * Created once per activity with 2000 and 1 and started only from onBackPressed. exitPromptActive
     * is package-visible and is only read in this class.
     */
    private CountDownTimer exitTimer = new MainActivityTimer(this,2000,1);

    @Override
    public void onSectionSelected(int position) {
        Utils.logDebug("on Navigation Drawer Item Selected");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Drawer positions are zero-based while these cases are one-based, so position 0
        // (schedules) is case 1. The order follows the labels built in the drawer's onCreateView.
        // Cases 4 and 7 open the settings activity or show an interstitial without touching the
        // container, which is why the drawer reverts its selection for positions 3 and 6.
        switch (position+1) {
            case 1:
                scheduleFragment = ScheduleListFragment.newInstance(position + 1);
                // Only the schedule fragment is given a tag, and onCreate uses that same tag to
                // find it after recreation.
                fragmentManager.beginTransaction().replace(R.id.container, scheduleFragment, "schedule_fragment").commit();
                break;
            case 2:
                InstantMuteFragment instantMuteFragment = InstantMuteFragment.newInstance(position + 1);
                fragmentManager.beginTransaction().replace(R.id.container, instantMuteFragment).commit();
                break;
            case 3:
                ProfileFragment profileFragment = ProfileFragment.newInstance(position + 1);
                fragmentManager.beginTransaction().replace(R.id.container, profileFragment).commit();
                break;
            case 4:
                SettingsActivity.openSettings(this);
                break;
            case 5:
                HelpFragment helpFragment = HelpFragment.newInstance(position + 1);
                fragmentManager.beginTransaction().replace(R.id.container, helpFragment).commit();
                Utils.showInterstitial(this, sectionInterstitialAd, false);
                break;
            case 6:
                AboutFragment aboutFragment = AboutFragment.newInstance(position+1);
                fragmentManager.beginTransaction().replace(R.id.container,aboutFragment).commit();
                break;
            case 7:
                Utils.showInterstitial(this,moreInterstitialAd,true);
                break;
            default:
                break;
        }
    }
    //Purpose - Set the Section Title
    public void setSectionTitle(int Section){
        // Uses the same one-based numbering as onSectionSelected; for example, 5 gives the help
        // title. Section 7 has no case here, so like any other unknown value it only logs and
        // keeps the previous title.
        switch (Section){
            case 1: sectionTitle = getString(R.string.title_section_schedules);
                break;
            case 2: sectionTitle = getString(R.string.title_section_instant);
                break;
            case 3: sectionTitle = getString(R.string.text_coming_soon);
                break;
            case 4: sectionTitle = getString(R.string.title_section_settings);
                break;
            case 5: sectionTitle = getString(R.string.title_section_help);
                break;
            case 6: sectionTitle = getString(R.string.title_section_about);
                break;
            default: Utils.logDebug("invalid argument");
                break;
        }
        Utils.logDebug((String)sectionTitle);
    }
    //Purpose - Show Ad on Exit
    @Override
    public void finish() {
        // The exit interstitial is requested before super.finish, so the menu's exit item and
        // every other finish call on this activity go through it.
        Utils.showInterstitial(this,exitInterstitialAd,false);
        super.finish();
    }
    //Purpose - Getters
    public ScheduleListFragment getScheduleFragment(){ return scheduleFragment; }
    //Purpose - Set the Title of Main Activity
    public void setupActionBar(){
        // Does nothing when no support action bar is available.
        ActionBar actionBar=getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(sectionTitle);
        }
    }
    @Override
    public void onBackPressed() {
        // With active schedules, back first tries to reset the list choices. The selection's
        // action mode is finished only when resetListChoices returns false.
        if(ScheduleUtils.hasSelectionOrActionMode(scheduleFragment)){
            if(!ScheduleUtils.resetListChoices(scheduleFragment)) {
                scheduleFragment.actionMode.finish();
            }
        }
        else if(exitPromptActive){
            // A back press while exitPromptActive is true shows the exit interstitial and then
            // leaves through the default back handling.
            Utils.showInterstitial(this,exitInterstitialAd,false);
            super.onBackPressed();
        }
        else{
            // Otherwise the first back press opens the drawer and shows the exit hint instead of
            // leaving. The exit branch is taken only while exitPromptActive is true.
            navigationDrawerFragment.openDrawer();
            Toast.makeText(this,R.string.toast_exit_app,Toast.LENGTH_SHORT).show();
            // The timer runs for 2000 ms with a 1 ms tick interval.
            exitTimer.start();
        }
    }

    //Purpose - on Activity Created
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.logDebug("on Create Activity");
        // Configuration and week days are prepared before any section is dispatched, the same
        // first steps the receivers and services take.
        Utils.applyConfiguration(this);
        setContentView(R.layout.activity_main);
        Utils.computeWeekDays(this);
        analytics = GoogleAnalytics.getInstance(this);
        navigationDrawerFragment = (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // setUp looks up the drawer container and the drawer layout by id, so the content view
        // must already be inflated.
        navigationDrawerFragment.setUp(R.id.navigation_drawer,(DrawerLayout) findViewById(R.id.drawer_layout));
        // Recovers a schedule fragment that the fragment manager restored, using the tag given in
        // onSectionSelected.
        scheduleFragment = (ScheduleListFragment) getSupportFragmentManager().findFragmentByTag("schedule_fragment");
        // Only a fresh launch picks a section; after recreation the fragment manager restores the
        // fragment that was shown. The launch intent may name a zero-based position, defaulting to
        // 0. For example, 4 selects help, and because the drawer's previousPosition starts at -1
        // the dispatch reaches onSectionSelected as case 5.
        if(savedInstanceState == null && scheduleFragment == null){
            sectionTitle = getTitle();
            navigationDrawerFragment.selectPosition(getIntent().getIntExtra("com.galnolio.scheduler.FragmentPosition", 0), false);
            navigationDrawerFragment.dispatchItemSelected();
            Utils.logDebug("New Activity Launched");
        }
        // Each interstitial gets its own ad unit id. They are shown from section 5, from section 7
        // and on exit.
        sectionInterstitialAd = Utils.createInterstitialAd(this,"ca-app-pub-0000000000000000/0000000001");
        moreInterstitialAd = Utils.createInterstitialAd(this,"ca-app-pub-0000000000000000/0000000002");
        exitInterstitialAd = Utils.createInterstitialAd(this,"ca-app-pub-0000000000000000/0000000003");
        adView = (AdView) findViewById(R.id.adView);
        Utils.loadBannerAd(this,adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While a selection or action mode is active, no menu is inflated, so the action mode's
        // own bar is left alone. The title is restored only when the drawer is closed, because the
        // drawer fragment shows the app name while it is open.
        if(!ScheduleUtils.hasSelectionOrActionMode(scheduleFragment)) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            if(!navigationDrawerFragment.isDrawerOpen())setupActionBar();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adView.destroy();
    }
    //Purpose - Setup option item - like exit and settings
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id == R.id.action_settings){
            SettingsActivity.openSettings(this);
        }
        else if(id == R.id.action_exit){
            finish();
        }
        else{
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @Override
    protected void onPause() {
        super.onPause();
        adView.pause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }
    //Purpose - Report Activity Started and Stopped
    @Override
    protected void onStart() {
        super.onStart();
        analytics.reportActivityStart(this);
    }
    @Override
    protected void onStop() {
        // The stop is reported before the superclass call, while onStart reports the start after
        // it.
        analytics.reportActivityStop(this);
        super.onStop();
    }
}
