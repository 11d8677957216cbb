/*
 * Runs a foreground service that polls about three times a second for the app in front and keeps
 * the device inside a set of allowed packages. onCreate posts the persistent notification, and
 * onStartCommand fetches the system services and builds the allowed list, then starts
 * checkRunnable; every helper below relies on the fields set there. Each tick refreshes screen and
 * wake-lock state, moves the timeout deadline, and redraws one of two overlays: a full-screen lock
 * view when a home launcher was in front or a small countdown otherwise. It then finds the
 * foreground package and relaunches LauncherActivity, IncomingCallActivity or TimeOutActivity as
 * needed. The timeout deadline lives in both timeoutEndMillis and App.prefs, and onEvent reloads
 * it from prefs after an unlock event.
 */
package com.dorletor.kids.zone.app.lock.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import c.a.a.a.c_2;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.IncomingCallActivity;
import com.dorletor.kids.zone.app.lock.LauncherActivity;
import com.dorletor.kids.zone.app.lock.TimeOutActivity;
import com.dorletor.kids.zone.app.lock.events.TimeOutUnlockEvent;
import com.miribex.controler.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LockingService extends Service
{
    /**
     * Reference compared against prefs.getLastCheckTime() in accumulateTimeout to spot the
     * no-previous-check case.
     */
    private static final Long zeroLong = Long.valueOf(0L);
    private String foregroundActivity;
    private String foregroundPackage;
    /**
     * Set by the loop from isLauncherPackage; the overlay step reads the value from the previous
     * tick, because it runs before updateForegroundTask.
     */
    private boolean foregroundIsHome;
    private String previousActivity;
    /**
     * True while a LauncherActivity launch is pending; waitToStartLauncher uses it with
     * waitStartMillis to space out relaunches.
     */
    private boolean launcherStarting;
    private boolean screenOn;
    private long waitStartMillis;
    /**
     * Earliest time showLockScreenView may re-add the lock view again on API 24 and 25; it is set
     * one second ahead each time the view is added.
     */
    private long lockScreenUpdateTime;
    /**
     * Start of the current screen-off period, or 0 when the screen was on at the last tick.
     */
    private long timeoutPauseStart;
    /**
     * Last message given to showToast, so the same text is not shown twice in a row.
     */
    private String lastToastMessage;
    /**
     * Package that was in front before the one getForegroundPackage just found, or this app's own
     * package name when it did not change.
     */
    private String lastForegroundPackage;
    /**
     * Cache of home-screen activities, emptied in onStartCommand and filled on first use by
     * isLauncherPackage.
     */
    private List<ResolveInfo> launcherActivities;
    private String profileName;
    /**
     * Packages allowed to stay in front, rebuilt by loadAllowedPackages on every start command.
     */
    private ArrayList<String> allowedPackages;
    private LayoutInflater mInflater;
    private View timeoutView;
    private TextView timeoutCounterText;
    /**
     * Deadline for allowed use in epoch milliseconds; loaded from prefs and pushed later by
     * accumulateTimeout.
     */
    private Long timeoutEndMillis;
    private WindowManager windowManager;
    private ActivityManager activityManager;
    private PackageManager packageManager;
    private View lockScreenView;
    private ImageView lockScreenImage;
    private Bitmap lockScreenBitmap;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private Handler handler;
    private Runnable checkRunnable;

    public LockingService()
    {
        this.foregroundActivity = "";
        this.previousActivity = null;
        this.launcherStarting = false;
        this.timeoutView = null;
        this.timeoutEndMillis = Long.valueOf(0L);
        this.foregroundIsHome = false;
        this.lastToastMessage = null;
        this.lockScreenUpdateTime = 0L;
        this.timeoutPauseStart = 0L;
    }

    /**
     * Returns the telephony call state, or defaultState when there is no TelephonyManager or its
     * phone type is 0.
     */
    private int callState(final int defaultState) {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        int state;
        if (telephonyManager != null && telephonyManager.getPhoneType() != 0) {
            state = telephonyManager.getCallState();
        }
        else {
            state = defaultState;
        }
        return state;
    }

    /**
     * Moves the timeout deadline later by time the device was not really in use, and marks the
     * timeout as reached once the deadline passes. It does nothing while the timeout is off,
     * already reached or paused. While the screen is off, the first tick records timeoutPauseStart
     * and later ticks store the length of the pause so far in prefs. On the first tick with the
     * screen on, stored pause and missed time over 999 ms are added to the deadline. Example:
     * screen off for 60 s, and the next tick comes 2 s after the last check; only the 60000 ms
     * pause is added, since gaps up to 5 s are not counted as missed.
     */
    private void accumulateTimeout() {
        if (App.prefs.isTimeoutEnabled() && !App.prefs.isTimedOut() && !App.prefs.isTimeoutPaused()) {
            final Long lastCheck = App.prefs.getLastCheckTime();
            Long pausedMillis = App.prefs.getPausedMillis();
            Long missedMillis = Long.valueOf(0L);
            Long elapsed;
            // A long gap since the last check counts as time the service was not running
            if (lastCheck != LockingService.zeroLong && (elapsed = System.currentTimeMillis() - lastCheck) > 5000L) {
                missedMillis = elapsed;
            }
            if (!this.screenOn) {
                if (this.timeoutPauseStart == 0L) {
                    this.timeoutPauseStart = System.currentTimeMillis();
                }
                else {
                    pausedMillis = System.currentTimeMillis() - this.timeoutPauseStart;
                }
            }
            else {
                // Pause and missed time are only applied while the screen is on, so a gap found
                // while the screen is off still counts toward the pause but is dropped as missed
                // time.
                if (pausedMillis > 999L || missedMillis > 999L) {
                    this.timeoutEndMillis += missedMillis + pausedMillis;
                    App.prefs.setTimeoutEnd(this.timeoutEndMillis);
                    // Clearing the stored pause after adding it keeps the same pause from being
                    // added again on the next tick.
                    pausedMillis = 0L;
                }
                // Resetting the pause start here makes the next screen-off period start a fresh
                // measure.
                this.timeoutPauseStart = 0L;
                if (System.currentTimeMillis() > this.timeoutEndMillis) {
                    App.prefs.setTimedOut(Boolean.valueOf(true));
                }
            }
            App.prefs.setPausedMillis(pausedMillis);
        }
    }

    private void acquireWakeLock() {
        // A new lock is only made when none is held, so repeated ticks do not stack locks; each
        // one times out after the minutes set in prefs.
        if (this.wakeLock == null || !this.wakeLock.isHeld()) {
            this.wakeLock = this.powerManager.newWakeLock(6, this.getString(R.string.app_name));
            this.wakeLock.acquire(Long.valueOf(App.prefs.getWakeLockMinutes()) * 60L * 1000L);
        }
    }

    /**
     * Builds the notification that keeps the service in the foreground, and tapping it opens
     * LauncherActivity.
     */
    private Notification createNotification() {
        // From API 26 a notification must belong to a channel; the id given here must match the
        // one passed to the builder below.
        if (Build.VERSION.SDK_INT >= 26) {
            final NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
            final String string = this.getString(R.string.notification_channel_name);
            final String string2 = this.getString(R.string.notification_channel_description);
            final int importance = 4;
            final NotificationChannel notificationChannel = new NotificationChannel("kids_zone_locking_service", string, importance);
            notificationChannel.setDescription(string2);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(-65536);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        final Intent intent = new Intent((Context)this, (Class)LauncherActivity.class);
        intent.setFlags(805306368);
        return new NotificationCompat.Builder(this.getApplicationContext(), "kids_zone_locking_service").a(R.drawable.ic_lock).c(this.getString(R.string.notification_title_kids_zone_active)).a(System.currentTimeMillis()).a((CharSequence)this.getString(R.string.notification_title_kids_zone_active)).b(this.getString(R.string.notification_msg_blocking)).a(PendingIntent.getActivity(this, 0, intent, 0)).a();
    }

    /**
     * Parameters for the small countdown window; its window type depends on the SDK level and it
     * is placed by gravity.
     */
    private WindowManager.LayoutParams createOverlayParams() {
        WindowManager.LayoutParams layoutParams2;
        if (Build.VERSION.SDK_INT >= 24) {
            final int type = 2006;
            final int flags0 = 24;
            layoutParams2 = new WindowManager.LayoutParams(-2, -2, type, flags0, -3);
        }
        else if (Build.VERSION.SDK_INT >= 19) {
            final int width = -2;
            final int height = -2;
            final int type2 = 2005;
            final int flags = 24;
            final int format = -3;
            layoutParams2 = new WindowManager.LayoutParams(width, height, type2, flags, format);
        }
        else {
            final int width2 = -2;
            final int height2 = -2;
            final int type3 = 2003;
            final int flags2 = 24;
            final int format2 = -3;
            layoutParams2 = new WindowManager.LayoutParams(width2, height2, type3, flags2, format2);
        }
        layoutParams2.gravity = 85;
        return layoutParams2;
    }

    /**
     * Parameters for the full-screen lock window, with a window type chosen by SDK level.
     */
    private WindowManager.LayoutParams createLockScreenParams() {
        WindowManager.LayoutParams layoutParams2;
        if (Build.VERSION.SDK_INT >= 19) {
            final int width = -1;
            final int height = -1;
            final int type = 2005;
            final int flags = 67328;
            final int format = -3;
            layoutParams2 = new WindowManager.LayoutParams(width, height, type, flags, format);
        }
        else {
            final int width2 = -1;
            final int height2 = -1;
            final int type2 = 2003;
            final int flags2 = 264;
            final int format2 = -3;
            layoutParams2 = new WindowManager.LayoutParams(width2, height2, type2, flags2, format2);
        }
        return layoutParams2;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private String getForegroundPackage(final String previousPackage) {
        this.lastForegroundPackage = "com.miribex.controler";
        String s = "com.miribex.controler";
        if (previousPackage != null) {
            s = previousPackage;
        }
        final UsageStatsManager usageStatsManager = (UsageStatsManager) this.getSystemService("usagestats");
        final long currentTimeMillis = System.currentTimeMillis();
        final List<UsageStats> queryUsageStats = usageStatsManager.queryUsageStats(0, currentTimeMillis - 5000L, currentTimeMillis);
        if (queryUsageStats != null) {
            // The most recently used package is the one in the foreground
            final SortedMap<Long, UsageStats> sortedMap = new TreeMap<Long, UsageStats>();
            for (final UsageStats stats : queryUsageStats) {
                sortedMap.put(stats.getLastTimeUsed(), stats);
            }
            if (!sortedMap.isEmpty()) {
                s = ((UsageStats)sortedMap.get(sortedMap.lastKey())).getPackageName();
            }
        }
        if (s != null && previousPackage != null && !previousPackage.equals(s)) {
            this.lastForegroundPackage = previousPackage;
        }
        return s;
    }

    /**
     * Returns the display label of foregroundPackage, or null when its application info cannot be
     * loaded, for example after it was uninstalled.
     */
    private String getForegroundLabel() {
        try {
            return this.packageManager.getApplicationInfo(this.foregroundPackage, 128).loadLabel(this.packageManager).toString();
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Used below API 21, where activityName is the activity under the top one. It resets the app
     * through prefs unless the previous screen was AppReloadActivity, LauncherActivity, or system
     * UI with app reload on, or there is no previous activity and the package is system UI.
     */
    private void handleActivityChange(final String activityName, final String packageName) {
        boolean resetApp = true;
        if (activityName != null) {
            if (activityName.equals("com.dorletor.kids.zone.app.lock.AppReloadActivity")) {
                resetApp = false;
                // Landing on a blocked app right after AppReloadActivity turns app reload off, so
                // the reload and the block do not keep restarting each other.
                if (App.prefs.isAppReloadEnabled() && !packageName.equals("com.android.systemui")) {
                    App.prefs.disableAppReload(App.prefs.currentState());
                    App.prefs.save();
                    c_2.a(App.getContext(), this.getString(R.string.toast_app_reload_disabled_to_prevent_looping), Toast.LENGTH_LONG).show();
                }
            }
            else if (activityName.equals("com.dorletor.kids.zone.app.lock.LauncherActivity") || App.prefs.isAppReloadEnabled() && packageName.equals("com.android.systemui")) {
                resetApp = false;
            }
        }
        else if (packageName.equals("com.android.systemui")) {
            resetApp = false;
        }
        if (resetApp) {
            App.prefs.resetApp(App.prefs.currentState());
        }
    }

    /**
     * API 21+ counterpart of handleActivityChange. When the package in front just changed from
     * some other app, it resets the app and shows a message, unless app reload is on and the
     * package is system UI. When it came from this app and AppReloadActivity is the task root, it
     * turns reload off the same way. With no activity name it resets unless the package is system
     * UI.
     */
    private void handleUnapprovedPackage(final String activityName, final String packageName) {
        Log.d("LockingService", "handleUnapprovedPackage: " + packageName);
        if (activityName != null) {
            if (!this.lastForegroundPackage.equals("com.miribex.controler")) {
                if (!App.prefs.isAppReloadEnabled() || !packageName.equals("com.android.systemui")) {
                    App.prefs.resetApp(App.prefs.currentState());
                    this.showToast(this.getString(R.string.toast_app_reset));
                }
            }
            else if (activityName.equals("com.dorletor.kids.zone.app.lock.AppReloadActivity")) {
                if (App.prefs.isAppReloadEnabled() && !packageName.equals("com.android.systemui")) {
                    App.prefs.disableAppReload(App.prefs.currentState());
                    App.prefs.save();
                    c_2.a(App.getContext(), this.getString(R.string.toast_app_reload_disabled_to_prevent_looping), Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (!packageName.equals("com.android.systemui")) {
            App.prefs.resetApp(App.prefs.currentState());
        }
    }

    private void handleAppCrashed() {
        App.prefs.save();
        c_2.a(App.getContext(), this.getString(R.string.toast_error_app_crashed), Toast.LENGTH_LONG).show();
        this.launchLauncher();
    }

    /**
     * Linear exact-match search of allowedPackages that skips null entries.
     */
    private Boolean isAllowedPackage(final String packageName) {
        boolean b = false;
        final Iterator<String> iterator = this.allowedPackages.iterator();
        while (iterator.hasNext()) {
            final String s = iterator.next();
            if (s != null && s.equals(packageName)) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Returns whether packageName owns a home-screen activity. The query runs only while the cache
     * is empty, so a result with no matches is queried again on every call.
     */
    private Boolean isLauncherPackage(final String packageName) {
        boolean b = false;
        final Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.HOME");
        intent.addCategory("android.intent.category.DEFAULT");
        if (this.launcherActivities.size() < 1) {
            this.launcherActivities = this.packageManager.queryIntentActivities(intent, 65536);
        }
        final Iterator<ResolveInfo> iterator = this.launcherActivities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().activityInfo.packageName.equals(packageName)) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * Checks the process list for an error state only while foregroundPackage is not the crashed
     * package already recorded in prefs. A match stores it as crashed, so the same package is
     * reported only once until another crash replaces it.
     */
    private Boolean isProcessInError(final String crashedPackage) {
        boolean b = false;
        if (crashedPackage == null || !crashedPackage.equals(this.foregroundPackage)) {
            final List<ActivityManager.ProcessErrorStateInfo> processesInErrorState = this.activityManager.getProcessesInErrorState();
            if (processesInErrorState != null) {
                final Iterator<ActivityManager.ProcessErrorStateInfo> iterator = processesInErrorState.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().processName.equals(this.foregroundPackage)) {
                        b = true;
                        App.prefs.setCrashedPackage(this.foregroundPackage);
                        break;
                    }
                }
            }
        }
        return b;
    }

    /**
     * isInteractive is used from API 20, and the older isScreenOn below it.
     */
    private boolean isScreenOn() {
        boolean b;
        if (Build.VERSION.SDK_INT >= 20) {
            b = this.powerManager.isInteractive();
        }
        else {
            b = this.powerManager.isScreenOn();
        }
        return b;
    }

    /**
     * Starts the package's launch activity, or shows the not-found message when it has none.
     */
    private void launchApp(final String packageName) {
        final Intent launchIntentForPackage = this.packageManager.getLaunchIntentForPackage(packageName);
        if (launchIntentForPackage != null) {
            launchIntentForPackage.addFlags(268435456);
            this.startActivity(launchIntentForPackage);
        }
        else {
            c_2.a(App.getContext(), this.getString(R.string.toast_error_app_not_found), Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint({ "InlinedApi" })
    private void launchIncomingCall() {
        final Intent intent = new Intent((Context)this, (Class)IncomingCallActivity.class);
        intent.addFlags(268435456);
        intent.addFlags(32768);
        this.startActivity(intent);
    }

    /**
     * Brings LauncherActivity to the front; it is called from several places in the loop.
     */
    private void launchLauncher() {
        try {
            final Intent intent = new Intent((Context)this, (Class)LauncherActivity.class);
            intent.addFlags(268435456);
            this.startActivity(intent);
        }
        catch (ActivityNotFoundException ex) {
            c_2.a(App.getContext(), this.getString(R.string.toast_error_reload_app), Toast.LENGTH_LONG).show();
        }
    }

    private void launchTimeOut() {
        try {
            final Intent intent = new Intent((Context)this, (Class)TimeOutActivity.class);
            intent.addFlags(268435456);
            intent.addFlags(32768);
            this.startActivity(intent);
        }
        catch (NullPointerException ex) {
            c_2.a(App.getContext(), this.getString(R.string.toast_error_reload_app), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decodes the lock image, reusing the previous bitmap's memory when there is one, with a
     * config that uses less memory than full colour.
     */
    private Bitmap loadLockScreenBitmap() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        options.inSampleSize = 1;
        if (this.lockScreenBitmap != null) {
            options.inBitmap = this.lockScreenBitmap;
        }
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inTempStorage = new byte[32768];
        try {
            return BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_lock_screen, options);
        }
        catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * Always allows this app and the pro package, then adds values of keys starting with "app"
     * from the profile's prefs file, then the packages from App.prefs. When the phone is allowed
     * it also adds the phone packages from resources. Only that last step checks for duplicates,
     * which is harmless because lookups are by equality.
     */
    private void loadAllowedPackages() {
        this.allowedPackages = new ArrayList<String>();
        this.allowedPackages.add("com.miribex.controler");
        this.allowedPackages.add("com.dorletor.kids.zone.app.lock.pro");
        for (final Map.Entry<String, ?> entry : this.getApplicationContext().getSharedPreferences("com.miribex.controler." + this.profileName, 0).getAll().entrySet()) {
            if (entry.getKey().startsWith("app")) {
                final String string = entry.getValue().toString();
                this.allowedPackages.add(string);
            }
        }
        this.allowedPackages.addAll(App.prefs.getAllowedPackages());
        if (App.prefs.isPhoneAllowed()) {
            for (final String s : this.getResources().getStringArray(R.array.universal_phone_packages)) {
                if (!this.allowedPackages.contains(s)) {
                    this.allowedPackages.add(s);
                }
            }
        }
    }

    /**
     * Removes the lock window and drops the view and image so it can be rebuilt. If removal
     * throws, the fields stay set and the loop keeps treating the lock screen as shown.
     */
    private void removeLockScreen() {
        if (this.lockScreenView != null) {
            try {
                this.windowManager.removeViewImmediate(this.lockScreenView);
                this.lockScreenView = null;
                this.lockScreenImage.setImageBitmap((Bitmap) null);
                this.lockScreenImage = null;
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Same removal for the countdown window; afterwards the loop may build a new one with
     * showTimeoutCounter.
     */
    private void removeTimeoutView() {
        if (this.timeoutView != null) {
            try {
                this.windowManager.removeViewImmediate(this.timeoutView);
                this.timeoutView = null;
                this.timeoutCounterText = null;
            }
            catch (Exception ex) {}
        }
    }

    private void releaseWakeLock() {
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }

    /**
     * Inflates the lock view and its image without attaching it; showLockScreenView must be called
     * after this to put it on screen.
     */
    private void showLockScreen() {
        this.lockScreenView = this.mInflater.inflate(R.layout.view_lock_screen, null);
        this.lockScreenImage = (ImageView) this.lockScreenView.findViewById(R.id.imageview_lock_screen);
        // Returning true consumes every touch, so nothing behind the window receives input.
        this.lockScreenView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                return true;
            }
        });
        this.lockScreenBitmap = this.loadLockScreenBitmap();
        this.lockScreenImage.setImageBitmap(this.lockScreenBitmap);
    }

    /**
     * Re-adds the lock view as a window. It removes it first because adding a view that is already
     * attached throws, and both steps ignore failures.
     */
    private void showLockScreenView() {
        final WindowManager windowManager = (WindowManager)this.getSystemService("window");
        final WindowManager.LayoutParams lockScreenParams = this.createLockScreenParams();
        try {
            windowManager.removeView(this.lockScreenView);
        }
        catch (Exception ex) {}
        try {
            windowManager.addView(this.lockScreenView, lockScreenParams);
        }
        catch (Exception ex2) {}
        this.lockScreenView.bringToFront();
        this.lockScreenUpdateTime = 1000L + System.currentTimeMillis();
    }

    /**
     * Builds a new countdown window only when the counter is on and the deadline is still ahead
     * with the timeout active, not reached and not paused; otherwise timeoutView stays null and
     * the next tick tries again.
     */
    private void showTimeoutCounter() {
        if (App.prefs.isTimeoutCounterEnabled() && this.timeoutEndMillis > System.currentTimeMillis() && App.prefs.isTimeoutEnabled() && !App.prefs.isTimedOut() && !App.prefs.isTimeoutPaused()) {
            this.timeoutView = this.mInflater.inflate(R.layout.layout_time_out_counter, null, false);
            this.timeoutCounterText = (TextView) this.timeoutView.findViewById(R.id.tv_timeout_counter);
            this.showTimeoutView();
        }
    }

    /**
     * Attaches timeoutView with the overlay parameters and removes any earlier attachment first.
     */
    private void showTimeoutView() {
        final WindowManager windowManager = (WindowManager)this.getSystemService("window");
        try {
            windowManager.removeView(this.timeoutView);
        }
        catch (Exception ex) {}
        WindowManager.LayoutParams overlayParams = this.createOverlayParams();
        try {
            windowManager.addView(this.timeoutView, overlayParams);
        }
        catch (Exception ex2) {}
        this.timeoutView.bringToFront();
    }

    /**
     * Drops null, empty and repeated messages. Only the last message is remembered, so A, B, A
     * shows all three but A, A shows one.
     */
    private void showToast(final String s) {
        if (s != null && !s.equals("") && (this.lastToastMessage == null || !this.lastToastMessage.equals(s))) {
            c_2.a(App.getContext(), s, Toast.LENGTH_LONG).show();
            this.lastToastMessage = s;
        }
    }

    /**
     * stopSelf does not stop the current tick, which still finishes; onDestroy then removes the
     * pending callbacks.
     */
    private void stopIfNotAllowed() {
        if (!App.prefs.isLockEnabled()) {
            this.stopSelf();
        }
    }

    @SuppressLint("Deprecation")
    private void updateForegroundTask() {
        this.foregroundActivity = "";
        ActivityManager.RecentTaskInfo taskInfo = null;
        this.previousActivity = null;
        if (Build.VERSION.SDK_INT >= 21) {
            this.foregroundPackage = this.getForegroundPackage(this.foregroundPackage);
            final List<ActivityManager.AppTask> appTasks = this.activityManager.getAppTasks();
            // If getTaskInfo throws, taskInfo stays null and foregroundActivity stays empty.
            if (appTasks != null && appTasks.size() > 0) {
                try {
                    taskInfo = appTasks.get(0).getTaskInfo();
                }
                catch (Exception ex) {}
                if (taskInfo != null) {
                    final ComponentName componentName = taskInfo.baseIntent.getComponent();
                    if (componentName != null) {
                        this.foregroundActivity = componentName.getClassName();
                    }
                }
            }
        }
        else {
            final List<ActivityManager.RunningTaskInfo> runningTasks = this.activityManager.getRunningTasks(2);
            if (runningTasks != null) {
                this.foregroundPackage = runningTasks.get(0).topActivity.getPackageName();
                this.foregroundActivity = runningTasks.get(0).topActivity.getClassName();
                try {
                    this.previousActivity = runningTasks.get(1).topActivity.getClassName();
                }
                catch (Exception ex3) {}
            }
        }
    }

    /**
     * Shows time left as hh:mm:ss and skips the update while the screen is off. Example: 3723000
     * ms left gives 1 hour, 62 − 60 = 2 minutes and 3723 − 3720 = 3 seconds, so "01:02:03".
     */
    private void updateTimeoutText(final TextView textView) {
        if (this.screenOn) {
            final long remaining = this.timeoutEndMillis - System.currentTimeMillis();
            textView.setText((CharSequence)String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(remaining), TimeUnit.MILLISECONDS.toMinutes(remaining) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remaining)), TimeUnit.MILLISECONDS.toSeconds(remaining) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining))));
        }
    }

    /**
     * Holds the wake lock while the timeout is not reached and keep-awake is on, and releases it
     * once the timeout is reached.
     */
    private void updateWakeLock() {
        if (!App.prefs.isTimedOut()) {
            if (App.prefs.isKeepAwakeEnabled()) {
                this.acquireWakeLock();
            }
        }
        else {
            this.releaseWakeLock();
        }
    }

    /**
     * Throttles launcher relaunches: the first call launches and records the time, and later calls
     * do nothing until waitMillis has passed, when they clear the flag so the next call launches
     * again. With 4000 and 333 ms ticks that is a launch at 0 s, the flag cleared near 4.3 s and
     * the next launch near 4.7 s.
     */
    private void waitToStartLauncher(final int waitMillis) {
        if (!this.launcherStarting) {
            this.launcherStarting = true;
            this.waitStartMillis = System.currentTimeMillis();
            this.launchLauncher();
        }
        else {
            Log.d("LockingService", "waitToStartLauncherActivity: Starting Launcher");
            if (System.currentTimeMillis() - this.waitStartMillis > waitMillis) {
                this.launcherStarting = false;
            }
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // startForeground with the notification is called at once on creation.
        super.onCreate();
        this.startForeground(19820131, this.createNotification());
    }

    @Override
    public void onDestroy() {
        // c is called on the default bus here, matching a in onStartCommand.
        EventBus.getDefault().c(this);
        // If onStartCommand never ran, handler is null and this cleanup throws; the catch swallows
        // it so super.onDestroy still runs.
        try {
            this.handler.removeCallbacks(this.checkRunnable, (Object) null);
            this.handler.removeCallbacksAndMessages((Object) null);
            this.removeLockScreen();
            this.removeTimeoutView();
            this.releaseWakeLock();
            this.stopForeground(true);
        }
        catch (Exception ex) {}
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(TimeOutUnlockEvent event) {
        // Reloads the deadline stored in prefs, so the countdown and accumulateTimeout stop using
        // the old value.
        this.timeoutEndMillis = App.prefs.getTimeoutEnd();
    }

    @Override
    @SuppressLint({"InflateParams"})
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // a is called on the default bus only when isRegistered is false, so repeated start
        // commands register the service once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().a(this);
        }
        // The system services are fetched here and not in onCreate, so the helpers can only be
        // used after the first start command.
        this.mInflater = (LayoutInflater)this.getSystemService("layout_inflater");
        this.windowManager = (WindowManager)this.getSystemService("window");
        this.activityManager = (ActivityManager)this.getSystemService("activity");
        this.packageManager = this.getPackageManager();
        this.powerManager = (PowerManager)this.getSystemService("power");
        this.launcherActivities = new ArrayList<ResolveInfo>();
        this.timeoutEndMillis = App.prefs.getTimeoutEnd();
        String string;
        // A restart with a null intent falls back to the profile saved in prefs.
        if (intent != null) {
            string = intent.getExtras().getString("profile");
        }
        else {
            string = App.prefs.getProfile();
        }
        this.profileName = string;
        this.loadAllowedPackages();
        // A repeated start replaces the running check loop instead of adding a second one.
        if (this.handler != null) {
            this.handler.removeCallbacks(this.checkRunnable);
        }
        this.handler = new Handler();
        this.checkRunnable = new Runnable() {
            @Override
            public void run() {
                // Each tick runs in a fixed order: stop check, system dialogs, screen state, wake
                // lock, timeout, overlays, foreground detection, then the actions for that app.
                try {
                    LockingService.this.stopIfNotAllowed();
                    // Closing system dialogs on every tick keeps the status bar and dialogs shut
                    // unless both are allowed.
                    if (!App.prefs.isStatusBarAllowed() || !App.prefs.isSystemDialogsAllowed()) {
                        LockingService.this.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                    }
                    LockingService.this.screenOn = LockingService.this.isScreenOn();
                    LockingService.this.updateWakeLock();
                    LockingService.this.accumulateTimeout();
                    // Outside a home launcher the countdown is shown, updated or removed; on a
                    // launcher the lock view covers the screen instead.
                    if (!LockingService.this.foregroundIsHome) {
                        if (LockingService.this.timeoutView != null) {
                            if (!App.prefs.isTimedOut() && !App.prefs.isTimeoutPaused()) {
                                LockingService.this.updateTimeoutText(LockingService.this.timeoutCounterText);
                            }
                            else {
                                LockingService.this.removeTimeoutView();
                            }
                        }
                        else {
                            LockingService.this.removeLockScreen();
                            LockingService.this.showTimeoutCounter();
                        }
                    }
                    else if (LockingService.this.lockScreenView != null) {
                        // On API 24 and 25 the lock view is re-added about once a second to keep
                        // it on top.
                        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 26 && System.currentTimeMillis() > LockingService.this.lockScreenUpdateTime) {
                            LockingService.this.showLockScreenView();
                        }
                    }
                    else {
                        LockingService.this.removeTimeoutView();
                        LockingService.this.showLockScreen();
                        LockingService.this.showLockScreenView();
                    }
                    LockingService.this.updateForegroundTask();
                    // A pending launch request with more than four characters takes over the tick:
                    // the app is launched unless already in front, and the request is cleared
                    // either way, so it runs once.
                    final String pendingPackage = App.prefs.getPendingLaunchPackage();
                    if (pendingPackage != null && pendingPackage.length() > 4) {
                        if (!LockingService.this.foregroundPackage.equals(pendingPackage)) {
                            LockingService.this.launchApp(pendingPackage);
                        }
                        App.prefs.setPendingLaunchPackage((String)null);
                    }
                    else {
                        final Boolean processInError = LockingService.this.isProcessInError(App.prefs.getCrashedPackage());
                        final int callState = LockingService.this.callState(0);
                        // Call state 1 is handled only when the phone is not in the allowed list
                        // but incoming calls are allowed; the call screen is relaunched unless it
                        // is already this app's task root.
                        if (!App.prefs.isPhoneAllowed() && App.prefs.isIncomingCallAllowed() && callState == 1) {
                            if (LockingService.this.foregroundPackage.equals("com.miribex.controler")) {
                                if (LockingService.this.foregroundPackage.equals("com.miribex.controler")) {
                                    LockingService.this.removeLockScreen();
                                    if (!LockingService.this.foregroundActivity.equals("com.dorletor.kids.zone.app.lock.IncomingCallActivity")) {
                                        LockingService.this.launchIncomingCall();
                                    }
                                }
                            }
                            else {
                                LockingService.this.launchIncomingCall();
                            }
                        }
                        else if (!LockingService.this.foregroundPackage.equals("com.miribex.controler")) {
                            // The home-launcher result is saved for the overlay step of the next
                            // tick.
                            LockingService.this.foregroundIsHome = LockingService.this.isLauncherPackage(LockingService.this.foregroundPackage);
                            if (!App.prefs.isTimedOut()) {
                                if (!LockingService.this.isAllowedPackage(LockingService.this.foregroundPackage)) {
                                    if (LockingService.this.foregroundIsHome) {
                                        // The home screen is not in the allowed list, so
                                        // LauncherActivity is relaunched at most once every four
                                        // seconds.
                                        LockingService.this.waitToStartLauncher(4000);
                                    }
                                    else {
                                        final String s = LockingService.this.getForegroundLabel();
                                        if (s != null) {
                                            if (!LockingService.this.foregroundPackage.equals("com.android.systemui")) {
                                                // The permission message replaces the blocked
                                                // message for the package installer.
                                                if (LockingService.this.foregroundPackage.equals("com.google.android.packageinstaller")) {
                                                    c_2.a(App.getContext(), LockingService.this.getString(R.string.toast_error_req_app_permissions), Toast.LENGTH_LONG).show();
                                                }
                                                else {
                                                    LockingService.this.showToast(LockingService.this.getString(R.string.toast_app_blocked) + " - " + s);
                                                }
                                            }
                                            else {
                                                LockingService.this.removeLockScreen();
                                                LockingService.this.launchLauncher();
                                            }
                                            if (Build.VERSION.SDK_INT >= 21) {
                                                LockingService.this.handleUnapprovedPackage(LockingService.this.foregroundActivity, LockingService.this.foregroundPackage);
                                            }
                                            else {
                                                LockingService.this.handleActivityChange(LockingService.this.previousActivity, LockingService.this.foregroundPackage);
                                            }
                                        }
                                        else {
                                            LockingService.this.showToast(LockingService.this.getString(R.string.toast_app_blocked));
                                        }
                                        // Every blocked non-launcher app also triggers a
                                        // LauncherActivity relaunch, spaced at least one second
                                        // apart.
                                        LockingService.this.waitToStartLauncher(1000);
                                    }
                                }
                                else if (!processInError) {
                                    LockingService.this.removeLockScreen();
                                }
                                else {
                                    LockingService.this.handleAppCrashed();
                                }
                            }
                            else {
                                // Once timed out, any other app in front restarts TimeOutActivity
                                // on every tick.
                                LockingService.this.launchTimeOut();
                            }
                        }
                        else if (LockingService.this.foregroundPackage.equals("com.miribex.controler")) {
                            // Back in this app, the home flag and the launcher throttle are
                            // cleared so the next blocked app relaunches at once.
                            LockingService.this.foregroundIsHome = false;
                            LockingService.this.removeLockScreen();
                            LockingService.this.launcherStarting = false;
                            if (!App.prefs.isTimedOut()) {
                                // When the call branch above was not taken, IncomingCallActivity
                                // is no longer needed, so the launcher replaces it.
                                if (LockingService.this.foregroundActivity.equals("com.dorletor.kids.zone.app.lock.IncomingCallActivity")) {
                                    LockingService.this.launchLauncher();
                                }
                            }
                            else if (!LockingService.this.foregroundActivity.equals("com.dorletor.kids.zone.app.lock.TimeOutActivity")) {
                                LockingService.this.launchTimeOut();
                            }
                        }
                    }
                    // Saved after every complete tick; accumulateTimeout reads this time to find
                    // gaps longer than five seconds. A tick that throws skips it.
                    App.prefs.setLastCheckTime(Long.valueOf(System.currentTimeMillis()));
                    // Check the foreground app again about three times a second
                    LockingService.this.handler.postDelayed(LockingService.this.checkRunnable, 333L);
                }
                catch (Exception ex) {
                    c_2.a(App.getContext(), LockingService.this.getString(R.string.toast_error_reload_app), Toast.LENGTH_LONG).show();
                    // The loop is rescheduled even after an error, so one failed tick does not
                    // stop the checks.
                    LockingService.this.handler.postDelayed(LockingService.this.checkRunnable, 333L);
                }
            }
        };
        // The first check runs as soon as the main thread is free.
        this.handler.postDelayed(this.checkRunnable, 0L);
        return 1;
    }
}
