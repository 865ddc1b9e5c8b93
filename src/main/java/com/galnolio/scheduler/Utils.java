/*
 * Static helpers shared across the app, driven mostly by keys in the default SharedPreferences.
 * The Language setting flows through getLanguage and getLocale into applyLocale,
 * applyConfiguration and the formatting helpers. Ringer helpers switch between the scheduled or
 * instant-mute mode and the user's saved mode. The receiver helpers enable or disable
 * BootCompletedReceiver and PhoneStateReceiver depending on whether schedules or instant mute
 * still need them. Other helpers cover caller checks against contacts, time arithmetic, animated
 * showing and hiding of views, ads and analytics.
 */
package com.galnolio.scheduler;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class Utils
{
    /**
     * Calendar day constants in display order, starting at the locale's first weekday. It holds
     * zeros until computeWeekDays fills it.
     */
    public static final int[] weekDays = new int[7];

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static Configuration applyLocale(Context context, Configuration config)
    {
        Locale locale = Utils.getLocale(context);
        // Before API 17 the public locale field is assigned. Later versions use setLocale. Either
        // way the passed Configuration is changed in place and returned.
        if (Utils.isPreJellyBeanMr1())
        {
            config.locale = locale;
        }else
        {
            config.setLocale(locale);
        }
        return config;
    }
    
    public static Animation createSlideAnimation(View v, final int startHeight, final boolean collapsing)
    {
        return new HeightAnimation(v, collapsing, startHeight);
    }

    public static CharSequence formatCalendar(Calendar calendar)
    {
        // Formats as a 12-hour time with an am/pm marker, followed by day-month-year.
        return DateFormat.format("hh:mm aa dd-MM-yyyy", calendar.getTimeInMillis());
    }
    
    public static String formatNumber(Context context, Number number)
    {
        return NumberFormat.getNumberInstance(getLocale(context)).format(number);
    }

    public static String formatTime(Context context, Date date)
    {
        java.text.DateFormat format = DateFormat.getTimeFormat(context);
        String language = Utils.getLanguage(context);
        String eventTime;
        // "default" keeps the system time format unchanged.
        if(language.equals("default"))
        {
            eventTime = format.format(date);
        }else
        {
            try
            {
                // Keeps the system's time pattern but rebuilds it with the chosen language's
                // Locale, so words such as the am/pm markers follow the app language.
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) format;
                // get the current pattern
                String pattern = simpleDateFormat.toPattern();
                // get locale
                Locale locale = new Locale(language);
                simpleDateFormat = new SimpleDateFormat(pattern, locale);
                eventTime = simpleDateFormat.format(date);
            } catch (Exception e)
            {
                // If the system format is not a SimpleDateFormat, the cast throws and the
                // unlocalized system format is used.
                eventTime = format.format(date);
            }
        }
        return eventTime;
    }

    public static String repeatLabel(boolean isRepeated)
    {
        return isRepeated ? " Repeated " : " ";
    }
    
    public static Calendar getCalendarAt(int hourOfDay, int minute)
    {
        // Today's date at the given hour and minute, with seconds and milliseconds zeroed so
        // comparisons are exact to the minute.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
    
    public static void trackScreen(Activity activity, String screenName)
    {
        // Requires the Application to be an AppAnalytics, or the cast fails.
        AppAnalytics application = (AppAnalytics) activity.getApplication();
        Tracker tracker = application.getTracker(AppAnalytics.TrackerName.APP_TRACKER);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
        // Queues a DispatchHitsRunnable 30 seconds later on the calling thread's Looper.
        new Handler().postDelayed(new DispatchHitsRunnable(activity), TimeUnit.SECONDS.toMillis(30));
    }

    public static void computeWeekDays(Context context)
    {
        Calendar calendar = Calendar.getInstance(getLocale(context));
        // For example, a first day of Monday (2) gives [2,3,4,5,6,7,1]. A Sunday start (1) gives
        // [1..7], and the second loop does not run.
        int startDay = calendar.getFirstDayOfWeek();

        int index = 0;
        // Goes up to 7, the array length, which is also Calendar.SATURDAY.
        for (int count = startDay; count <= Utils.weekDays.length; count++)
        {
            Utils.weekDays[index] = count;
            index++;
        }
        for (int count = 1; count < startDay; count++)
        {
            Utils.weekDays[index] = count;
            index++;
        }
    }

    public static void applyScheduledRingerMode(Context context, AudioManager audioManager, ArrayList<ScheduleInstance> schedules)
    {
        // Instant mute wins over schedules. Its saved mode is used even when no schedule is
        // enabled.
        boolean isMute = InstantMute.isActive(context);
        boolean hasEnabledSchedule = ScheduleUtils.hasEnabledSchedule(context, schedules);
        if(hasEnabledSchedule || isMute)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            int oldMode = audioManager.getRingerMode();
            int newMode;
            if(isMute)
            {
                newMode = InstantMute.getSavedRingerMode(context);
            }else
            {
                // The RingerMode setting is stored as a string and parsed into an AudioManager
                // ringer-mode int. Its default is "0".
                newMode = Integer.parseInt(preferences.getString("com.galnolio.scheduler.Settings.RingerMode", "0"));
            }
            // The mode is set only when it differs from the current one, which avoids a redundant
            // system change.
            if(oldMode != newMode)
            {
                audioManager.setRingerMode(newMode);
            }
            Utils.logDebug("My Ringer Mode Activated");
        }
    }

    public static void hideView(Context context, View view)
    {
        hideViewAnimated(context, view, R.anim.slide_out_to_end);
    }
    
    public static void hideViewAnimated(Context context, View view, Integer animation)
    {
        // Acts only on visible views. A null animation hides the view without animating.
        if (view.getVisibility() == View.VISIBLE)
        {
            if(animation != null)
            {
                Animation slideHide = AnimationUtils.loadAnimation(context, animation);
                view.startAnimation(slideHide);
            }
            // The view is set to GONE right after the animation starts.
            view.setVisibility(View.GONE);
        }
    }
    
    public static void loadBannerAd(Context context, AdView adView)
    {
        adView.setAdListener(new AdLoadedListener(context, adView));
        adView.loadAd(new AdRequest.Builder().build());
    }
    
    public static void showInterstitial(Context context, InterstitialAd interstitial, boolean showMessage)
    {
        // Shows the interstitial only once it has finished loading. Otherwise the optional toast
        // reports no connection.
        if (interstitial != null && interstitial.isLoaded())
        {
            interstitial.show();
        }else
        {
            if(showMessage)
            {
                Toast.makeText(context, R.string.text_no_connection, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    public static void updateBootReceiver(Context context, ArrayList<ScheduleInstance> schedules)
    {
        int state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        boolean hasSchedules = false;
        if(schedules != null)
        {
            for (ScheduleInstance schedule : schedules)
            {
                // One schedule that still needs scheduling is enough to keep the boot receiver on.
                if (schedule.shouldBeScheduled(context))
                {
                    hasSchedules = true;
                    break;
                }
            }
        }

        // The receiver is disabled only when no schedule needs alarms and instant mute is off,
        // since either needs restoring after a reboot.
        if(!hasSchedules && !InstantMute.isActive(context))
        {
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            Utils.logDebug("Boot Completed Receiver Disabled");
        }else
        {
            Utils.logDebug("Boot Completed Receiver Enabled");
        }

        ComponentName bootReceiver = new ComponentName(context, BootCompletedReceiver.class);
        // DONT_KILL_APP lets the running app continue after the component state changes.
        context.getPackageManager().setComponentEnabledSetting(bootReceiver, state, PackageManager.DONT_KILL_APP);
    }

    public static void logDebug(String message)
    {
    }

    public static void logError(String message, Throwable exception)
    {
    }

    public static boolean isPreKitKat()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAllowedCaller(Context context, String phoneNumber)
    {
        boolean allowedCaller = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String option = preferences.getString("com.galnolio.scheduler.Settings.EnforceRinger", "0");
        // Option "0" allows no caller. "1" allows any contact matching the number, and "2" allows
        // only starred matches.
        if(option != null && !option.equals("0"))
        {
            if(Utils.isValidNumber(phoneNumber))
            {
                // The first character of the number is dropped before the contacts lookup.
                Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber.substring(1)));
                String[] projection = {ContactsContract.Contacts.STARRED};
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = resolver.query(lookupUri, projection, null, null, null);
                if(option.equals("1"))
                {
                    int result = cursor.getCount();
                    cursor.close();
                    if(result > 0)
                    {
                        allowedCaller = true;
                        logDebug("It is Contact");
                    }else
                    {
                        logDebug("It is not Contact");
                    }
                }else if(option.equals("2"))
                {
                    // Returns on the first starred row. The cursor is closed on both this path and
                    // the not-found path.
                    int starredIndex = cursor.getColumnIndex(ContactsContract.Contacts.STARRED);
                    while(cursor.moveToNext())
                    {
                        if(cursor.getInt(starredIndex) == 1)
                        {
                            allowedCaller = true;
                            logDebug("It is Favourite Contact");
                            cursor.close();
                            return allowedCaller;
                        }
                    }
                    logDebug("It is not Favourite Contact");
                    cursor.close();
                }
            }
        }
        return allowedCaller;
    }

    public static int[] millisToHoursMinutes(long millis)
    {
        // Truncates each part. For example, 5,430,000 ms gives 1 hour and 30 minutes, and the
        // leftover 30 seconds are dropped.
        long timeInHours = TimeUnit.MILLISECONDS.toHours(millis);
        long hoursInMillis = TimeUnit.HOURS.toMillis(timeInHours);
        long millisWithoutHours = millis - hoursInMillis;
        long timeInMinutes = TimeUnit.MILLISECONDS.toMinutes(millisWithoutHours);
        int[] result = {(int) timeInHours, (int) timeInMinutes};
        return result;
    }

    public static int[] differenceToHoursMinutes(long startTime, long endTime)
    {
        // The end time is subtracted from the start time, so a start later than the end gives
        // positive hours and minutes.
        long timeDifference = startTime - endTime;
        return Utils.millisToHoursMinutes(timeDifference);
    }

    public static InterstitialAd createInterstitialAd(Context context, String AdUnitId)
    {
        InterstitialAd interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(AdUnitId);
        // Loading starts at once, so the returned ad may not be ready yet. showInterstitial checks
        // isLoaded for this reason.
        AdRequest request = new AdRequest.Builder().build();
        interstitial.loadAd(request);
        return interstitial;
    }

    public static void recordDateTimeHistory(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long history = preferences.getLong("com.galnolio.scheduler.DateTimeHistory", 0);
        long currentTime = System.currentTimeMillis();
        // Stores the clock only when it is past the saved value, so the recorded value never
        // decreases. It starts at 0.
        boolean timeMovedForward = currentTime > history;
        if(timeMovedForward)
        {
            preferences.edit().putLong("com.galnolio.scheduler.DateTimeHistory", System.currentTimeMillis()).apply();
        }
    }

    public static void applyUserRingerMode(Context context, AudioManager audioManager, ArrayList<ScheduleInstance> schedules)
    {
        boolean hasEnabledSchedule = ScheduleUtils.hasEnabledSchedule(context, schedules);
        // The exact inverse of applyScheduledRingerMode's trigger: the user's own mode is restored
        // only when no schedule is enabled and instant mute is off.
        if(!hasEnabledSchedule && !InstantMute.isActive(context))
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            int oldMode = audioManager.getRingerMode();
            // Falls back to RINGER_MODE_NORMAL if no user mode was ever saved.
            int newMode = preferences.getInt("com.galnolio.scheduler.UserRingerMode", AudioManager.RINGER_MODE_NORMAL);
            if(oldMode != newMode)
            {
                audioManager.setRingerMode(newMode);
            }
            Utils.logDebug("User Ringer Mode Activated");
        }
    }

    public static void showView(Context context, View view)
    {
        showViewAnimated(context, view, R.anim.slide_in_from_end);
    }
    
    public static void showViewAnimated(Context context, View view, Integer animation)
    {
        // Acts only when the view is not already visible, so repeated calls do not restart the
        // animation.
        if (view.getVisibility() != View.VISIBLE)
        {
            if(animation != null)
            {
                Animation slideShow = AnimationUtils.loadAnimation(context, animation);
                view.startAnimation(slideShow);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void updatePhoneStateReceiver(Context context, ArrayList<ScheduleInstance> schedules)
    {
        int state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        boolean enabled = false;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String enforceRinger = preferences.getString("com.galnolio.scheduler.Settings.EnforceRinger", "0");
        boolean replyToCaller = preferences.getBoolean("com.galnolio.scheduler.Settings.ReplyToCaller", false);
        // A missing or "0" EnforceRinger option means calls are not screened against contacts.
        if(enforceRinger == null || enforceRinger.equals("0"))
        {
            // Here the receiver is needed only for a currently active enabled schedule or
            // instant-mute reply, and only while the ReplyToCaller setting is false.
            if((ScheduleUtils.hasEnabledActiveSchedule(context, schedules) || InstantMute.isReplyToCallerEnabled(context)) && !replyToCaller)
            {
                enabled = true;
            }
        }else
        {
            // With enforcement on, any enabled schedule or active instant mute keeps the receiver
            // on.
            if(ScheduleUtils.hasEnabledSchedule(context, schedules) || InstantMute.isActive(context))
            {
                enabled = true;
            }
        }

        if(enabled)
        {
            Utils.logDebug("Phone State Receiver Enabled");
        }else
        {
            state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            Utils.logDebug("Phone State Receiver Disabled");
        }
        ComponentName phoneStateReceiver = new ComponentName(context, PhoneStateReceiver.class);
        context.getPackageManager().setComponentEnabledSetting(phoneStateReceiver, state, PackageManager.DONT_KILL_APP);
    }

    public static boolean isPreJellyBean()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isValidNumber(String phoneNumber)
    {
        boolean validNumber = false;
        try
        {
            // The number must parse as a long and have at least 9 characters. For example,
            // "012345678" passes, "12345" fails on length, and "12-345" throws and fails.
            Long number = Long.parseLong(phoneNumber);
            int length = phoneNumber.length();
            if(length >= 9)
            {
                validNumber = true;
                logDebug("Valid Number - " + number);
            }else
            {
                logDebug("Invalid Number - " + number);
            }
        }catch (Exception e)
        {
            logDebug("Invalid Number - Format Exception");
        }
        return validNumber;
    }

    public static long getDateTimeHistory(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 until recordDateTimeHistory has stored a time.
        return preferences.getLong("com.galnolio.scheduler.DateTimeHistory", 0);
    }

    public static boolean isPreJellyBeanMr1()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static void toggleUpdatedAppFlag(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences("com.galnolio.scheduler.Preferences.UpdatedApp", Context.MODE_PRIVATE);
        // Stored in its own private preferences file. The default of 1 means the first call stores
        // 0, and each later call flips between 0 and 1.
        int flag = preferences.getInt("com.galnolio.scheduler.UpdatedAppInstalled", 1);
        if(flag == 1)
        {
            flag = 0;
        }else
        {
            flag = 1;
        }
        preferences.edit().putInt("com.galnolio.scheduler.UpdatedAppInstalled", flag).apply();
    }

    public static boolean isPreIceCream()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void applyConfiguration(Context context)
    {
        Resources resources = context.getResources();
        // Pushes the chosen locale into the app's resources so later getString and inflate calls
        // use it.
        Configuration config = getLocaleConfiguration(context);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
    
    public static Configuration getLocaleConfiguration(Context context)
    {
        Resources resources = context.getResources();
        return applyLocale(context, resources.getConfiguration());
    }
    
    public static boolean isPreHoneycomb()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }
    
    public static Calendar getCurrentMinuteCalendar()
    {
        Calendar calendar = Calendar.getInstance();
        // The current moment truncated to the whole minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
    
    public static Calendar getMidnightCalendar()
    {
        return Utils.getCalendarAt(0, 0);
    }
    
    public static Locale getLocale(Context context)
    {
        Locale locale = Locale.getDefault();
        String language = Utils.getLanguage(context);
        // "default" keeps the device locale. Any other stored value is used as a language code.
        if (!language.equals("default"))
        {
            locale = new Locale(language);
        }
        
        return locale;
    }
    
    public static String getLanguage(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // "default" is also what bindPreferenceListener assumes for the language key.
        return settings.getString("com.galnolio.scheduler.Settings.Language", "default");
    }
    
    public static Calendar getTomorrowMidnight()
    {
        Calendar calendar = Utils.getCalendarAt(0, 0);
        // Adding to DAY_OF_YEAR lets Calendar roll over month and year ends.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        return calendar;
    }
    
    public static void exitApp(Context context)
    {
        System.exit(0);
        context.startActivity(new Intent(context, MainActivity.class));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isRtl(Context context)
    {
        boolean isRtl = true;
        if(Utils.isPreJellyBeanMr1())
        {
            Utils.logDebug("older than jelly bean api 17");
            isRtl =  false;   //API older than 17
        }else
        {
            // Before API 17 the layout direction is not checked and the result is false.
            isRtl = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }
        return isRtl;
    }

    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // False when there is no active network or it is not connected.
        return networkInfo != null && networkInfo.isConnected();
    }

    public enum Day
    {
        YESTERDAY, TODAY, TOMORROW
    }
}
