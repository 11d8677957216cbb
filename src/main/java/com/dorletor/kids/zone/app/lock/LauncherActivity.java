/*
 * Runs the home screen of a profile-based app lock: it shows a grid of the apps picked for the
 * current profile, a spinner for switching profiles, and buttons for picking apps, choosing a
 * wallpaper and locking. Profile, pick and lock data live in a LauncherState fragment and purchase
 * data in a PurchasesState fragment, both found by tag so an existing instance is reused. EventBus
 * events from dialogs and other screens drive most refreshes, each ending in refreshProfiles, the
 * spinner helpers or the lock helpers. Locking sets the local `locked` flag, hides the profile
 * header and starts LockingService. onResume reconciles that flag with App.settings on every
 * return to the screen.
 */
package com.dorletor.kids.zone.app.lock;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.billing.state.PurchasedFeatures;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorletor.kids.zone.app.lock.data.AppPicksStore;
import com.dorletor.kids.zone.app.lock.data.ProfileLockManager;
import com.dorletor.kids.zone.app.lock.dialogs.CreateProfileDialog;
import com.dorletor.kids.zone.app.lock.dialogs.PinEntryDialog;
import com.dorletor.kids.zone.app.lock.dialogs.UpgradeDialog;
import com.dorletor.kids.zone.app.lock.events.AppPicksSavedEvent;
import com.dorletor.kids.zone.app.lock.events.AppsChangedEvent;
import com.dorletor.kids.zone.app.lock.events.LockRequestEvent;
import com.dorletor.kids.zone.app.lock.events.LockStateEvent;
import com.dorletor.kids.zone.app.lock.events.PinRequestEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileDeleteEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileHeaderEvent;
import com.dorletor.kids.zone.app.lock.events.ProfileSwitchEvent;
import com.dorletor.kids.zone.app.lock.events.ProfilesChangedEvent;
import com.dorletor.kids.zone.app.lock.events.PurchaseEvent;
import com.dorletor.kids.zone.app.lock.events.SpinnerRefreshEvent;
import com.dorletor.kids.zone.app.lock.events.TimeOutEvent;
import com.dorletor.kids.zone.app.lock.events.WallpaperChangedEvent;
import com.dorletor.kids.zone.app.lock.services.LockingService;
import com.dorletor.kids.zone.app.lock.state.AppEntry;
import com.dorletor.kids.zone.app.lock.state.LauncherState;
import com.dorletor.kids.zone.app.lock.state.PurchasesState;
import com.miribex.controler.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import toast.compat.safe.util.SafeToast;

/**
 * Implements the UpgradeDialog confirm and option listeners, whose callbacks are onProfileDeleted,
 * onProfileDeleteCancelled, onPinOptionEnabled and onPinOptionDisabled near the end of the class.
 * InflateParams is suppressed because grid cells are inflated with a null parent in
 * AppsAdapter.getView.
 */
@SuppressLint("InflateParams") public class LauncherActivity extends AppCompatActivity implements UpgradeDialog.ConfirmDialog.Listener, UpgradeDialog.OptionDialog.Listener {
    /**
     * Holds the profile list, the current profile's app picks, its lock manager, the visible app
     * list and the lock timer; switchProfile replaces the picks and lock manager together.
     */
    private LauncherState launcherState;
    /**
     * Only used in onResume, where a pending PurchaseEvent makes it refresh purchases.
     */
    private PurchasesState purchasesState;


    private AppsAdapter appsAdapter;
    private ArrayAdapter<String> profileAdapter;
    private Spinner profileSpinner;
    /**
     * The first onItemSelected after the spinner gets its adapter is swallowed by
     * onProfileSelected, because Android spinners report their initial selection and that must not
     * count as a user choice.
     */
    private Boolean initialSpinnerEvent = true;
    private TextView lockedProfileTitle;
    private View phoneDialerLayout;
    private Button pickAppsButton;
    private Button hintPickAppsButton;
    private GridView appsGrid;
    private ImageView wallpaperView;
    /**
     * View-side lock flag, kept apart from App.settings.isLocked(); only lockScreen and
     * unlockScreen change it. It decides the back, search and menu keys, the feature-sale
     * snackbar, the dialer and the time-out button.
     */
    private boolean locked = false;
    private PackageManager packageManager;
    private LayoutInflater inflater;
    private Menu menu;
    private ImageButton autoReloadButton;
    private ImageButton timeOutButton;
    private View profileButtonsLayout;
    private View lockedHeaderLayout;
    /**
     * Created lazily on the first call that needs it and reused afterwards, so at most one
     * feature-sale snackbar exists per activity.
     */
    private Snackbar featureSaleSnackbar = null;
    public CoordinatorLayout coordinatorLayout;
    private FirebaseAnalytics analytics;

    /**
     * Hides the create-profile hint only when it is visible; refreshProfileUi calls it once a
     * profile exists.
     */
    private void hideCreateProfileHint() {
        LinearLayout hint = (LinearLayout) findViewById(R.id.layout_hint_create_profile);
        if (hint.getVisibility() == View.VISIBLE) hint.setVisibility(View.GONE);
    }

    /**
     * Shows exactly one of the two pick-apps buttons. The empty view is only attached when there
     * are no picks, but once attached the grid keeps showing that info layout whenever the adapter
     * is empty.
     */
    private void refreshPickAppsButtons() {
        if (launcherState.appPicks.hasApps()) {
            pickAppsButton.setVisibility(View.VISIBLE);
            hintPickAppsButton.setVisibility(View.GONE);
        } else {
            hintPickAppsButton.setVisibility(View.VISIBLE);
            pickAppsButton.setVisibility(View.GONE);
            appsGrid.setEmptyView(findViewById(R.id.layout_info_add_apps));
        }
    }

    private void lockScreen() {
        // The flag is set first because updateTimeOutButton, updateFeatureSaleSnackbar and
        // updatePhoneDialerVisibility all read it; in the other order they would still show the
        // unlocked layout.
        locked = true;

        // Switches the window to full screen by adding FULLSCREEN and removing
        // FORCE_NOT_FULLSCREEN; unlockScreen does the opposite pair.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.layout_profile_header);
        getSupportActionBar().c();
        headerLayout.setVisibility(View.GONE);
        // The normal profile header gives way to the locked header, which holds the locked profile
        // title and the unlock button.
        lockedHeaderLayout.setVisibility(View.VISIBLE);

        updateTimeOutButton();
        updateFeatureSaleSnackbar();
        updatePhoneDialerVisibility();
    }

    /**
     * Starts LockingService only when it is not found among running services. The current profile
     * name goes along as the "profile" extra; with no current profile nothing is started and an
     * error toast appears instead.
     */
    private void startLockingService() {

        boolean isServiceRunning = false;

        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the number of returned entries, so the search cannot
        // miss the service because of a short list.
        List<ActivityManager.RunningServiceInfo> runningServices = manager.getRunningServices(Integer.MAX_VALUE);
        if (runningServices != null) {
            for (int i = 0; i < runningServices.size(); i++) {
                if (LockingService.class.getName().equals(runningServices.get(i).service.getClassName())) {
                    // An entry with pid 0 is treated as not running, so a matching class name
                    // alone does not stop a new start.
                    if (runningServices.get(i).pid != 0) {
                        isServiceRunning = true;
                        break;
                    }
                }
            }
        }

        if (!isServiceRunning) {
            String profileName = launcherState.profiles.getCurrentProfile();
            if (profileName != null) {
                Intent startServiceIntent = new Intent(this, LockingService.class);
                startServiceIntent.putExtra("profile", profileName);
                // From Android 8.0 a service started from the background has to be a foreground
                // service, hence startForegroundService on those versions and startService below
                // them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(startServiceIntent);
                } else {
                    startService(startServiceIntent);
                }
            } else SafeToast.makeText(App.getContext(), R.string.toast_error_locking, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressLint("InlinedApi")
    private void startAppReloadActivity() {
        // NEW_TASK together with CLEAR_TASK empties the current task and makes AppReloadActivity
        // its root, so this launcher is no longer underneath it in the back stack.
        Intent intent = new Intent(LauncherActivity.this, AppReloadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        LauncherActivity.this.startActivity(intent);
    }

    private void scheduleUnlockTimer() {

        // Minutes from settings go through Integer.valueOf and become seconds here, then
        // milliseconds below. Example: "30" gives 1800 seconds, so the stored end time is now plus
        // 1,800,000 ms.
        int duration = Integer.valueOf(App.settings.getLockDurationMinutes()) * 60;
        long extendedTime = System.currentTimeMillis() + (duration * 1000);
        // Only the end time is stored; nothing in this activity counts it down.
        App.settings.setLockEndTime(extendedTime);

    }

    /**
     * Stops the locking service and zeroes the lock start and time-out end times; the lock end
     * time set by scheduleUnlockTimer is not touched here, and handleLockToggle follows up with
     * clearLockSession.
     */
    private void unlockDevice() {
        stopService(new Intent(LauncherActivity.this, LockingService.class));
        App.settings.setLockStartTime(0L);
        App.settings.setTimeOutEndTime(0L);
        SafeToast.makeText(App.getContext(), R.string.toast_device_unlocked, Toast.LENGTH_SHORT).show();
    }

    /**
     * Picks the solid or light repeat icon from the stored auto-reload setting; onResume calls it
     * so the icon matches after returning from settings.
     */
    private void updateAutoReloadIcon() {
        if (App.settings.isAutoReloadEnabled())
            autoReloadButton.setImageResource(R.drawable.ic_repeat);
        else
            autoReloadButton.setImageResource(R.drawable.ic_light_repeat);
    }

    /**
     * The snackbar is wanted only while unlocked and only if none of the six purchase flags is
     * set; any single purchase or a lock hides it.
     */
    private void updateFeatureSaleSnackbar() {

        //show the feature sale snackbar
        if (!locked && !PurchasedFeatures.proUnlocked && !PurchasedFeatures.autoReloadUnlocked
                && !PurchasedFeatures.extraFeatureUnlocked && !PurchasedFeatures.bonusFeatureUnlocked
                && !PurchasedFeatures.addOnUnlocked && !PurchasedFeatures.unlimitedProfilesUnlocked) {
            // The first call builds the snackbar and goes on to show it; later calls return early
            // when the existing one is already up, so it is not shown twice.
            if (featureSaleSnackbar == null) featureSaleSnackbar = createFeatureSaleSnackbar();
            else if (featureSaleSnackbar.d()) return; //already showing
            featureSaleSnackbar.b();
        } else { //hide the snackbar
            // A null snackbar means it was never created, so there is nothing to hide; any
            // exception while hiding is dropped so a refresh cannot crash the screen.
            if (featureSaleSnackbar != null) {
                try {
                    featureSaleSnackbar.c();
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
    }

    /**
     * Builds an indefinite snackbar that stays until the hide branch of updateFeatureSaleSnackbar
     * removes it. Its buy-now action opens BillingActivity and logs a SELECT_CONTENT analytics
     * event.
     */
    private Snackbar createFeatureSaleSnackbar() {
        Snackbar snackbar = Snackbar.make(coordinatorLayout, R.string.snackbar_feature_sale,
                Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.button_buy_now, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent billingIntent = new Intent(LauncherActivity.this, BillingActivity.class);
                        LauncherActivity.this.startActivity(billingIntent);

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "snackbar_feature_sale");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Feature Sale Snackbar - Billing Opened");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                });
        snackbar.e(getResources().getColor(R.color.yellow));
        return snackbar;
    }

    private void updatePhoneDialerVisibility() {

        // The dialer button is only offered on the locked screen and only when the phone-dialer
        // setting is on; lockScreen and unlockScreen both call this after changing the flag.
        if (locked && App.settings.isPhoneDialerEnabled()) {
            phoneDialerLayout.setVisibility(View.VISIBLE);
        } else {
            phoneDialerLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Reverses lockScreen: window flags, the flag, the action bar and the header swap. The flag is
     * cleared before the snackbar and dialer updates because both read it.
     */
    private void unlockScreen() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        locked = false;
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.layout_profile_header);
        getSupportActionBar().b();
        d();
        lockedHeaderLayout.setVisibility(View.GONE);
        headerLayout.setVisibility(View.VISIBLE);

        updateFeatureSaleSnackbar();
        updatePhoneDialerVisibility();
    }

    /**
     * Walks the view tree, clearing each background drawable's callback so the drawable no longer
     * refers back to its view, then removes the children of each plain ViewGroup. AdapterViews are
     * left alone because their removeAllViews throws UnsupportedOperationException.
     */
    private void releaseViewTree(View v) {
        Drawable d = v.getBackground();
        if (d != null) {
            d.setCallback(null);
        }
        if (v instanceof ViewGroup && !(v instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                releaseViewTree(((ViewGroup) v).getChildAt(i));

            ((ViewGroup) v).removeAllViews();
        }
    }

    /**
     * Order matters: the current profile is set first because the picks store below is opened on
     * the preferences file named from it. Example: profile "Kids" uses
     * "com.miribex.controler.Kids", so each profile name has its own picks and wallpaper.
     */
    private void switchProfile(String profile) {
        launcherState.profiles.setCurrentProfile(profile);
        launcherState.appPicks = new AppPicksStore(App.getContext().getSharedPreferences("com.miribex.controler." + launcherState.profiles.getCurrentProfile(),
                Context.MODE_PRIVATE), packageManager);
        // The lock manager is rebuilt around the new picks store; keeping the old one would write
        // wallpaper changes into the previous profile's data.
        launcherState.lockManager = new ProfileLockManager(launcherState.appPicks);
        launcherState.profiles.saveState();
        // Saving before reloading means the chosen profile is stored even if the reload fails.
        launcherState.reloadApps();
    }

    /**
     * Spinner positions below getCreateProfileIndex are real profiles, that index is the
     * create-profile entry and getManageProfileIndex is the manage entry; any other position does
     * nothing. Example: with three profiles and a create index of 3, positions 0 to 2 switch
     * profiles.
     */
    private void onProfileSelected(int position) {
        if (initialSpinnerEvent) initialSpinnerEvent = false;
        else {
            final int createProfileActionItemIdx = launcherState.profiles.getCreateProfileIndex();
            final int proFeatureActionItemIdx = launcherState.profiles.getManageProfileIndex();
            if (position < createProfileActionItemIdx) {
                String selectedProfile = launcherState.profiles.getProfileName(launcherState.profiles.getProfileAt(position));
                // Choosing the profile that is already current does nothing, so no reload happens.
                if (!launcherState.profiles.getCurrentProfile().equals(selectedProfile)) {
                    switchProfile(selectedProfile);
                    refreshProfiles();
                }
            } else if (position == createProfileActionItemIdx) {
                // The first profile is always free; creating another needs the unlimited-profiles
                // purchase or pro. Otherwise the upgrade offer opens and the spinner is refreshed
                // from the profile state.
                if (launcherState.profiles.hasProfiles() &&
                        (!PurchasedFeatures.unlimitedProfilesUnlocked && !PurchasedFeatures.proUnlocked) //is un-limited profile not active
                        ) {
                    UpgradeDialog.showUpgrade((AppCompatActivity) this, "kids_zone.permanent.unlimited_profiles");
                    launcherState.profiles.updateSpinner(profileSpinner);
                } else {
                    UpgradeDialog.showDialog(this, new CreateProfileDialog());
                }
            } else if (position == proFeatureActionItemIdx) {
                // The manage entry opens the dialog built by the profile store for the current
                // profile.
                UpgradeDialog.showDialog(this, launcherState.profiles.createProfileDialog(launcherState.profiles.getCurrentProfile()));
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void launchProfileApp(int position) {
        // The position indexes launcherState.apps, the same list AppsAdapter draws, so grid and
        // launch stay in step only while that list is unchanged between drawing and clicking.
        String appPkg = launcherState.apps.get(position).packageName;
        Intent i = packageManager.getLaunchIntentForPackage(appPkg);
        if (i != null) {
            // Only the package stored as the front app is started in a fresh, cleared task; other
            // apps start with the launch intent's own flags.
            if (appPkg.equals(App.settings.getFrontAppPackage())) {
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            try {
                startActivity(i);
                // Timers are reset and the package recorded only after startActivity returns, so a
                // failed launch leaves the previous values. onResume reads these packages to
                // decide whether to open AppReloadActivity.
                App.settings.resetLaunchTimer();
                App.settings.resetReloadTimer();
                App.settings.setLaunchedPackage(appPkg);
                App.settings.setReloadPackage(appPkg);
            } catch (ActivityNotFoundException e) {
                SafeToast.makeText(App.getContext(), R.string.toast_error_app_not_found, Toast.LENGTH_LONG).show();
            } catch (SecurityException s) {
                // A SecurityException from starting the app gets its own incompatible-app toast,
                // apart from the not-found case.
                SafeToast.makeText(App.getContext(), R.string.toast_error_incompatible_profile_app, Toast.LENGTH_LONG).show();
            }
        } else
            SafeToast.makeText(App.getContext(), R.string.toast_error_app_not_found, Toast.LENGTH_LONG).show();
    }

    private void openAppSelection() {
        Intent intent = new Intent(LauncherActivity.this, AppSelectionActivity.class);
        // The current profile goes along as the "profile" extra; the picks it saves come back
        // through AppPicksSavedEvent.
        intent.putExtra("profile", launcherState.profiles.getCurrentProfile());
        LauncherActivity.this.startActivity(intent);

    }

    private void pickWallpaper() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        try {
            // Request code 3 is the one handled by the wallpaper branch of onActivityResult;
            // without an app that answers GET_CONTENT for images a toast is shown instead.
            startActivityForResult(i, 3);
        } catch(ActivityNotFoundException e) {
            SafeToast.makeText(App.getContext(), R.string.toast_error_req_image_gallery, Toast.LENGTH_LONG).show();
        }

    }

    private void checkLockState() {
        // Acts only when the setting says locked but the screen is not, so repeated onResume calls
        // neither relock the UI nor re-run the service check.
        if (!locked & App.settings.isLocked()) {
            lockScreen();
            startLockingService();
        }
    }

    /**
     * Puts the screen into first-run state: spinner and profile buttons gone, grid INVISIBLE so it
     * keeps its space, and a create-profile button whose click opens the create-profile dialog.
     * refreshProfileUi undoes most of this once a profile exists.
     */
    private void showFirstProfileSetup() {
        profileSpinner.setVisibility(View.GONE);
        appsGrid.setVisibility(View.INVISIBLE);

        LinearLayout layoutButtonFirstProfile = (LinearLayout)
                findViewById(R.id.layout_button_first_profile);

        Button buttonFirstProfile = (Button) findViewById(R.id.button_first_profile);
        layoutButtonFirstProfile.setVisibility(View.VISIBLE);
        buttonFirstProfile.setText(R.string.button_create_profile);

        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.layout_info_add_apps);
        // The add-apps info layout is hidden so it does not show through alongside the
        // create-profile hint.
        if (infoLayout.getVisibility() == View.VISIBLE) infoLayout.setVisibility(View.GONE);

        LinearLayout hintLayout = (LinearLayout) findViewById(R.id.layout_hint_create_profile);
        hintLayout.setVisibility(View.VISIBLE);
        buttonFirstProfile.setVisibility(View.VISIBLE);
        buttonFirstProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpgradeDialog.showCreateProfile(LauncherActivity.this);
            }
        });

        profileButtonsLayout.setVisibility(View.GONE);
    }

    /**
     * Brings every profile-dependent view up to date in one pass: locked title, wallpaper,
     * pick-apps buttons, then hides the first-run hint and brings back the buttons and spinner.
     */
    private void refreshProfileUi() {
        lockedProfileTitle.setText(launcherState.profiles.getCurrentProfileTitle());
        loadWallpaper();
        refreshPickAppsButtons();
        hideCreateProfileHint();
        showProfileButtons();
        showProfileSpinner();
    }

    private void showProfileSpinner() {
        // Only a GONE spinner, as left by showFirstProfileSetup, triggers hiding the first-profile
        // button, so this work happens only when leaving the first-run state.
        if (profileSpinner.getVisibility() == View.GONE) {
            profileSpinner.setVisibility(View.VISIBLE);
            hideFirstProfileButton();
        }
    }

    private void hideFirstProfileButton() {
        Button button = (Button) findViewById(R.id.button_first_profile);
        button.setVisibility(View.GONE);
    }

    private void showProfileButtons() {
        if (profileButtonsLayout.getVisibility() == View.GONE) {
            profileButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    public void refreshProfiles() {
        // The current profile is copied into App.settings each time, keeping that copy equal to
        // the profile store's current one; with no profiles the first-run layout is shown instead.
        if (launcherState.profiles.hasProfiles()) {
            App.settings.setCurrentProfile(launcherState.profiles.getCurrentProfile());
            refreshProfileUi();
        } else showFirstProfileSetup();
    }

    public void updateTimeOutButton() {

        // Visible only while locked with time-out enabled and no time-out already running;
        // TimeOutEvent and lockScreen call this to re-evaluate.
        if (locked && (App.settings.isTimeOutEnabled() && !App.settings.isTimeOutRunning())) {
            timeOutButton.setVisibility(View.VISIBLE);
        } else
            timeOutButton.setVisibility(View.GONE);
    }

    public void loadWallpaper() {
        // Before any profile exists there is no picks store and so no wallpaper; the view keeps
        // whatever it shows.
        if (launcherState.appPicks == null) return;
        Uri imageUri = launcherState.appPicks.getWallpaperUri();
        RequestOptions options = new RequestOptions();
        options.e();
        // The URI stored in the current profile's picks is loaded by Glide straight into the
        // full-screen wallpaper view.
        Glide.with(this).load(imageUri).apply(options).into(wallpaperView);
    }

    /**
     * Only reads App.settings.isLocked() and never sets it, so the setting must already hold the
     * wanted state when LockRequestEvent arrives. The lock path starts the timer, the service, the
     * end time and the UI, and shows the lock tip until it has been seen.
     */
    public void handleLockToggle() {
        if (App.settings.isLocked()) {
            launcherState.lockTimer.start();
            SafeToast.makeText(App.getContext(), R.string.toast_device_locked, Toast.LENGTH_SHORT).show();
            startLockingService();
            scheduleUnlockTimer();
            lockScreen();
            if (!App.settings.hasSeenLockTip()) {
                UpgradeDialog.showLockTip(LauncherActivity.this);
            }
        } else {
            // The unlock path stops the service and clears timers before the session and only then
            // restores the UI.
            unlockDevice();
            App.settings.clearLockSession();
            unlockScreen();
        }
    }

    @Override
    public void onProfileDeleted() {
        SafeToast.makeText(App.getContext(), R.string.toast_profile_deleted, Toast.LENGTH_SHORT).show();
        // Clearing the bitmap right away stops the deleted profile's wallpaper from staying on
        // screen until the next load.
        wallpaperView.setImageBitmap(null);
        launcherState.appPicks.clear();
        launcherState.profiles.deleteCurrentProfile();
        switchProfile(launcherState.profiles.getFirstProfile());
        launcherState.profiles.updateAdapter(profileAdapter);
        launcherState.profiles.updateSpinner(profileSpinner);
        refreshProfiles();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The pro-license flag is read once up front and used by all the licence result codes
        // below.
        Boolean isProLicense = App.settings.isProLicense();
        Boolean isError;
        switch (requestCode) {
            case 3:
                if (resultCode == RESULT_OK) {
                    // A null intent, a null URI or any exception while storing the wallpaper all
                    // end in the same error toast; a cancelled picker shows nothing.
                    try {
                        if (data == null) isError = true;
                        else {
                            Uri selectedImage = data.getData();
                            if (selectedImage == null) isError = true;
                            else {
                                launcherState.lockManager.setWallpaper(selectedImage);
                                isError = false;
                            }
                        }
                    } catch (Exception e) {
                        isError = true;
                    }

                    if (isError) {
                        SafeToast.makeText(App.getContext(), R.string.toast_error_wallpaper_selection, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Result codes 1 and 2 are handled the same way: without a pro license two toasts
            // appear and pro features are disabled. RESULT_OK sets the pro flag and re-enables
            // features only with a pro license; other codes change nothing.
            case 52111:
                switch (resultCode) {
                    case 1:
                        if (!isProLicense) {
                            SafeToast.makeText(App.getContext(), R.string.toast_error_validating_pro_license, Toast.LENGTH_LONG).show();
                            SafeToast.makeText(App.getContext(), R.string.toast_pro_features_disabled, Toast.LENGTH_LONG).show();
                            App.settings.setProFeaturesDisabled(true);
                        }
                        break;
                    case RESULT_OK:
                        PurchasedFeatures.proUnlocked = true;
                        if (isProLicense) App.settings.setProFeaturesDisabled(false);
                        break;
                    case 2:
                        if (!isProLicense) {
                            SafeToast.makeText(App.getContext(), R.string.toast_error_validating_pro_license, Toast.LENGTH_LONG).show();
                            SafeToast.makeText(App.getContext(), R.string.toast_pro_features_disabled, Toast.LENGTH_LONG).show();
                            App.settings.setProFeaturesDisabled(true);
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While locked the back key is swallowed, since super is not called; unlocked it simply
        // finishes the activity.
        if (!locked) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything below looks views up in this layout, so it must be set first.
        setContentView(R.layout.activity_launcher);

        analytics = FirebaseAnalytics.getInstance(this);
        EventBus.getDefault().a(this);

        packageManager = getPackageManager();
        inflater = getLayoutInflater();

        // The state fragment is looked up by tag; when none is found a new one is created and
        // given to the fragment manager under the same tag, so later lookups find it. The
        // purchases fragment below follows the same pattern.
        launcherState = (LauncherState) getSupportFragmentManager().a("launcher_state_fragment");
        if (launcherState == null) {
            launcherState = new LauncherState();
            getSupportFragmentManager().a().a(launcherState, "launcher_state_fragment").b();
        }

        purchasesState = (PurchasesState) getSupportFragmentManager().a("launcher_purchases_state_fragment");
        if (purchasesState == null) {
            purchasesState = new PurchasesState();
            getSupportFragmentManager().a().a(purchasesState, "launcher_purchases_state_fragment").b();
        }

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinator_layout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().a(getString(R.string.app_name));

        lockedHeaderLayout = findViewById(R.id.layout_profile_header_locked);
        lockedProfileTitle = (TextView) findViewById(R.id.textview_locked_profile_title);
        // The locked title is filled here from the state and again by every refreshProfileUi.
        lockedProfileTitle.setText(launcherState.profiles.getCurrentProfileTitle());

        ImageButton dialerBtn = (ImageButton) findViewById(R.id.btn_phone);
        // Checks that some app resolves ACTION_DIAL before starting it. Started, not found and no
        // telephony each log the same item id with a different item name.
        dialerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                if (intent.resolveActivity(packageManager) != null) {
                    try {
                        startActivity(intent);

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_phone");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Phone Button - Activity Opened");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    } catch (ActivityNotFoundException e) {
                        SafeToast.makeText(App.getContext(), R.string.toast_error_device_telephony, Toast.LENGTH_LONG).show();

                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_phone");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Phone Button - Activity Not Found");
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    }
                } else {
                    SafeToast.makeText(App.getContext(), R.string.toast_device_no_telephony, Toast.LENGTH_LONG).show();

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_phone");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Phone Button - No Telephony Found");
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            }
        });

        autoReloadButton = (ImageButton) findViewById(R.id.btn_auto_reload);
        autoReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto reload needs its own purchase or pro; without either the click only opens
                // the upgrade dialog.
                if (!PurchasedFeatures.autoReloadUnlocked && !PurchasedFeatures.proUnlocked) {
                    UpgradeDialog.showAutoReloadUpgrade(LauncherActivity.this);
                } else {
                    if (App.settings.isAutoReloadEnabled()) {
                        autoReloadButton.setImageResource(R.drawable.ic_light_repeat);
                        App.settings.setAutoReloadEnabled(false);
                        SafeToast.makeText(App.getContext(), R.string.toast_app_reload_disabled, Toast.LENGTH_SHORT).show();
                    } else {
                        // Enabling resets the reload counter first, so a new session does not
                        // start from an old count.
                        App.settings.resetReloadCounter();
                        autoReloadButton.setImageResource(R.drawable.ic_repeat);
                        App.settings.setAutoReloadEnabled(true);
                        SafeToast.makeText(App.getContext(), R.string.toast_app_reload_enabled, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        timeOutButton = (ImageButton) findViewById(R.id.button_time_out);
        timeOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Time-out, unlock and the preferences menu all open the same PIN entry dialog and
                // differ only in the second argument: 2 here, 0 for unlock, 1 for preferences.
                UpgradeDialog.showPinEntry(LauncherActivity.this, 2);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_time_out");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Lock Button");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        ImageButton unlockBtn = (ImageButton) findViewById(R.id.button_unlock);
        unlockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UpgradeDialog.showPinEntry(LauncherActivity.this, 0);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_unlock");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Unlock Button");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        profileSpinner = (Spinner) findViewById(R.id.spinner_profile);
        // The adapter is filled from the profile names at creation; later changes reach it through
        // updateAdapter in the event handlers.
        profileAdapter = new ArrayAdapter<>(getSupportActionBar().d(),
                R.layout.spinner_item, launcherState.profiles.getProfileNames());
        profileAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        profileSpinner.setAdapter(profileAdapter);
        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Analytics is logged for every selection callback, including the initial one that
                // onProfileSelected ignores.
                onProfileSelected(position);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "spinner_profile");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Profile Spinner - Selection");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "spinner");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        phoneDialerLayout = findViewById(R.id.layout_phone_dialer);
        profileButtonsLayout = findViewById(R.id.layout_profile_header_buttons);

        pickAppsButton = (Button) findViewById(R.id.button_pick_apps);
        pickAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSelection();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_pick_apps");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Pick Apps Button - With Apps");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        hintPickAppsButton = (Button) findViewById(R.id.button_hint_pick_apps);
        hintPickAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSelection();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_hint_pick_apps");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Pick Apps Button - No Apps");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        Button wallpaperBtn = (Button) findViewById(R.id.button_pick_wallpaper);
        wallpaperBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker needs external storage permission; without it a request is made, and
                // a grant delivered under request code 200 opens the picker from
                // onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(LauncherActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    pickWallpaper();
                } else App.settings.requestStoragePermission(LauncherActivity.this);

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_pick_wallpaper");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Pick Wallpaper Button");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        Button lockBtn = (Button) findViewById(R.id.button_lock);
        lockBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking needs at least one picked app. With picks, a stored PIN of 1234 opens
                // the set-PIN dialog instead of App.startLock, so locking waits until another PIN
                // is set.
                if (launcherState.appPicks.hasApps()) {
                    if (App.settings.getPin() == 1234)
                        UpgradeDialog.showSetPin(LauncherActivity.this, true, false, true);
                    else
                        App.startLock(LauncherActivity.this);
                } else
                    SafeToast.makeText(App.getContext(), R.string.toast_error_req_pick_apps, Toast.LENGTH_LONG).show();

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "button_lock");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Lock Button");
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
        });

        appsGrid = (GridView) findViewById(R.id.grid_apps);
        appsAdapter = new AppsAdapter();
        appsGrid.setAdapter(appsAdapter);
        // Item clicks pass the raw position, because the adapter gives no item objects or ids.
        appsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                launchProfileApp(position);
            }
        });

        wallpaperView = (ImageView) findViewById(R.id.wallpaper);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_launcher, menu);
        // Kept for onKeyUp, which opens the launcher menu item from the hardware menu key.
        this.menu = menu;
        // The reboot-fix entry is hidden unless App reports that the fix is needed.
        if (!App.needsRebootFix()) this.menu.findItem(R.id.menu_fix_lock_on_reboot).setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().c(this);
        // Releases drawable callbacks on the apps grid view before the activity goes, then asks
        // the VM for a garbage collection.
        releaseViewTree((View) findViewById(R.id.grid_apps));
        System.gc();
    }

    @Subscribe
    public void onEvent(ProfileDeleteEvent event) {
        UpgradeDialog.showDeleteProfile((AppCompatActivity) this);
    }

    @Subscribe
    public void onEvent(LockStateEvent event) {
        UpgradeDialog.showLockState(this);
    }

    /**
     * Adapter and spinner are refreshed before saving, so the UI already shows the change even if
     * the save is slow.
     */
    @Subscribe
    public void onEvent(ProfilesChangedEvent event) {
        launcherState.profiles.updateAdapter(profileAdapter);
        launcherState.profiles.updateSpinner(profileSpinner);
        launcherState.profiles.saveState();
    }

    @Subscribe
    public void onEvent(LockRequestEvent event) {
        handleLockToggle();
    }

    @Subscribe
    public void onEvent(AppsChangedEvent event) {
        // The grid reads launcherState.apps directly, so notifying is enough to redraw; the pick
        // buttons are rechecked because the list may have become empty.
        appsAdapter.notifyDataSetChanged();
        refreshPickAppsButtons();
    }

    @Subscribe
    public void onEvent(AppPicksSavedEvent event) {
        // Saved picks are read back into the app list before refreshProfiles redraws the profile
        // views.
        launcherState.reloadApps();
        refreshProfiles();
    }

    @Subscribe
    public void onEvent(SpinnerRefreshEvent event) {
        launcherState.profiles.updateSpinner(profileSpinner);
    }

    @Subscribe
    public void onEvent(ProfileSwitchEvent event) {
        // The event index is mapped through the profile store to a profile, followed by the same
        // adapter, spinner and UI refresh as onProfileDeleted.
        switchProfile(launcherState.profiles.getProfileAt(event.getIndex()));
        launcherState.profiles.updateAdapter(profileAdapter);
        launcherState.profiles.updateSpinner(profileSpinner);
        refreshProfiles();
    }


    @Subscribe
    public void onEvent(PinRequestEvent event) {
        UpgradeDialog.showPinRequest(this);
    }

    @Subscribe
    public void onEvent(ProfileHeaderEvent event) {
        updateFeatureSaleSnackbar();
    }

    @Subscribe
    public void onEvent(TimeOutEvent event) {
        updateTimeOutButton();
    }

    @Subscribe
    public void onEvent(WallpaperChangedEvent event) {
        loadWallpaper();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While locked the search key is consumed so it cannot open anything over the launcher.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && locked) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key is always consumed once the menu exists, but opens the launcher
        // menu item only when unlocked, so it does nothing on the locked screen.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP
                && menu != null) {
            if (!locked) {
                menu.performIdentifierAction(R.id.menu_launcher, 0);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        // Every case consumes the selection, so the method returns true even for item ids not
        // listed.
        switch (item.getItemId()) {
            case R.id.menu_share_app:
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                String shareBody = getString(R.string.share_msg);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                try {
                    startActivity(Intent.createChooser(intent, "Share..."));
                } catch (ActivityNotFoundException e) {
                    SafeToast.makeText(App.getContext(), R.string.toast_error_sharing_app,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_rate_app:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=com.miribex.controler"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    SafeToast.makeText(App.getContext(), R.string.toast_error_req_play_store,
                            Toast.LENGTH_LONG).show();
                }

                break;
            case R.id.menu_unlock:
                startActivity(new Intent(LauncherActivity.this, BillingActivity.class));
                break;
            case R.id.menu_prefs:
                // Preferences are behind the PIN; with no PIN yet a toast explains and the set-PIN
                // dialog opens instead.
                if (App.settings.isPinSet()) {
                    UpgradeDialog.showPinEntry(this, 1);
                } else {
                    SafeToast.makeText(App.getContext(), R.string.toast_set_a_pin_before_changing_preferences,
                            Toast.LENGTH_LONG).show();
                    UpgradeDialog.showSetPin(this, false, true, false);
                }
                break;
            case R.id.menu_fix_lock_on_reboot:
                UpgradeDialog.showFixLockOnReboot(this);
                break;
            case R.id.menu_help:
                UpgradeDialog.showHelp(this);
                break;
            case R.id.menu_privacy_policy:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.url_privacy_policy)));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    SafeToast.makeText(App.getContext(), R.string.toast_error_req_web_browser, Toast.LENGTH_LONG)
                            .show();
                }
                break;
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with MobclickAgent.onResume at the end of onResume, so each visible period is
        // reported.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 200:
                // An empty result array, as when the request is interrupted, counts as not granted
                // and opens nothing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickWallpaper();
                }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Profiles are refreshed first so the lock checks below see the current profile's picks
        // and title.
        refreshProfiles();

        // When EventBus returns a PurchaseEvent, purchases are refreshed and the bus is then
        // called again with that event class.
        final PurchaseEvent event = EventBus.getDefault().a(PurchaseEvent.class);
        if (event != null) {
            purchasesState.refreshPurchases();
            EventBus.getDefault().b(PurchaseEvent.class);
        }

        final String pkg = App.settings.getLaunchedPackage();
        String appToReload = null;
        // The reload package only counts while auto reload is enabled; otherwise only the launched
        // package can trigger the reload screen.
        if (App.settings.isAutoReloadEnabled()) appToReload = App.settings.getReloadPackage();

        // A package name longer than four characters in either slot sends the user to
        // AppReloadActivity. Example: "com.x" has five characters and qualifies, while null or
        // empty skips to the else branch.
        if ((appToReload != null && appToReload.length() > 4) || (pkg != null && pkg.length() > 4)) {
            startAppReloadActivity();
            checkLockState();
        } else {
            checkLockState();
            //double check that we're not locked if the setting has changed
            if (locked && !App.settings.isLocked()) {
                App.settings.clearLockSession();
                unlockScreen();
            }
            updateTimeOutButton();
            updateAutoReloadIcon();
        }

        // Runs after the lock reconciliation because the snackbar depends on the final value of
        // locked.
        updateFeatureSaleSnackbar();
        MobclickAgent.onResume(this);

    }

    @Override
    public void onProfileDeleteCancelled() {
        SafeToast.makeText(App.getContext(), R.string.toast_profile_delete_cancelled, Toast.LENGTH_SHORT).show();
        launcherState.profiles.updateSpinner(profileSpinner);
    }

    @Override
    public void onPinOptionEnabled() {
        // The PIN dialog is found by its fragment tag; if it is gone, the user is asked by toast
        // to reload the app instead of having the checkbox set.
        final PinEntryDialog lockDialog = (PinEntryDialog) getSupportFragmentManager().a("dialogPinEntry");
        if (lockDialog == null) {
            SafeToast.makeText(App.getContext(), R.string.toast_error_reload_app, Toast.LENGTH_LONG).show();
        } else lockDialog.optionCheckBox.setChecked(true);
    }

    @Override
    public void onPinOptionDisabled() {
        final PinEntryDialog lockDialog = (PinEntryDialog) getSupportFragmentManager().a("dialogPinEntry");
        if (lockDialog == null) {
            SafeToast.makeText(App.getContext(), R.string.toast_error_reload_app, Toast.LENGTH_LONG).show();
        } else lockDialog.optionCheckBox.setChecked(false);
    }

    /**
     * Draws launcherState.apps directly, so its count follows that list at every layout pass.
     * getItem and getItemId return placeholders because the click handler works from the position
     * only.
     */
    private class AppsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return launcherState.apps.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            AppViewHolder holder;
            // Standard view recycling: new cells are inflated once and tagged with a holder,
            // recycled cells reuse that holder, and only icon and label are rebound.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.layout_grid_launcher_app, null);
                holder = new AppViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AppViewHolder) convertView.getTag();
            }
            AppEntry entry = launcherState.apps.get(position);
            holder.icon.setImageDrawable(entry.icon);
            holder.name.setText(entry.label);
            return convertView;
        }
    }

    /**
     * Caches the icon and name views of one grid cell so getView does not repeat findViewById on
     * each bind.
     */
    private class AppViewHolder {
        ImageView icon;
        TextView name;

        public AppViewHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.iv_icon);
            name = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
