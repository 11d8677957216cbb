/*
 * Offers the app's one-time in-app products for sale in a window with fixed dialog dimensions, one
 * layout row per product with a price label and a buy button. Billing readiness, the purchase flow
 * and the product details come from a BillingStateFragment kept in the fragment manager under a
 * tag. onResume asks that fragment to refresh its details, and each BillingStateEvent arriving
 * over the default EventBus makes refreshPrices copy prices into the labels and set button states
 * from OwnedFeatures. Each buy method starts a purchase through the fragment, posts a
 * PurchaseEvent and logs a Firebase select-content event. An optional "feature" extra picks a row
 * to highlight and scroll to.
 */
package com.dorletor.kids.zone.app.lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorletor.kids.zone.app.lock.events.BillingStateEvent;
import com.dorletor.kids.zone.app.lock.events.PurchaseEvent;
import com.dorletor.kids.zone.app.lock.fragments.BillingStateFragment;
import com.miribex.controler.R;

import inapp.billing.state.OwnedFeatures;

import org.greenrobot.eventbus.Subscribe;

public class BillingActivity extends AppCompatActivity {

    /**
     * Looked up or created in onCreate, so it is set before onResume, any click handler or
     * refreshPrices reads billingReady, billingFlow or skuDetails from it.
     */
    private BillingStateFragment stateFragment;
    /**
     * Product id of the row to highlight, read once in onCreate and compared against the same
     * product ids the buy methods use.
     */
    private String featureId = "";
    private ScrollView featuresScroll;
    /**
     * The buy buttons are enabled or disabled only by refreshPrices, from the OwnedFeatures flags;
     * until the first refresh they keep the state the layout gives them.
     */
    private Button buyAllButton;
    private Button unlimitedProfilesButton;
    private Button unlimitedAppsButton;
    private Button reloadButton;
    private Button timeOutRepeatButton;
    private Button quickUnlockButton;
    private Button phoneCallsButton;
    private TextView allFeaturesPrice;
    private TextView phoneCallsPrice;
    private TextView unlimitedProfilesPrice;
    private TextView unlimitedAppsPrice;
    private TextView reloadPrice;
    private TextView quickUnlockPrice;
    private TextView timeOutRepeatPrice;
    private FirebaseAnalytics analytics;

    /**
     * Buys the all-features product. Every buy method below follows the same order: when
     * billingReady is false it takes only the error branch, otherwise it starts the purchase of
     * one product id as type "inapp", posts a PurchaseEvent, then logs SELECT_CONTENT with the
     * button's id and name.
     */
    private void buyAllFeatures(){
        // billingReady is read straight from the fragment on each click; when it is false nothing
        // is bought, posted or logged.
        if (!stateFragment.billingReady){
            c.a.a.a.c_2.a(App.getContext(), getString(R.string.toast_error_req_play_store), 1).show();
        } else {
            stateFragment.billingFlow.startPurchase("kids_zone.permanent.all_features",  "inapp");
            // The event is built with no arguments and posted once startPurchase returns, so it
            // carries no product id and no outcome.
            org.greenrobot.eventbus.EventBus.getDefault().post(new PurchaseEvent());
            Bundle analyticsBundle = new Bundle();
            // ITEM_ID repeats the button's view id name, and ITEM_NAME is a readable label for the
            // same button.
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btn_buy_feature_all");
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Buy All Features Button");
            analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
        }
    }

    /**
     * Same pattern as buyAllFeatures, for the quick-unlock product id.
     */
    private void buyQuickUnlock(){
        if (!stateFragment.billingReady){
            c.a.a.a.c_2.a(App.getContext(), getString(R.string.toast_error_req_play_store), 1).show();
        } else {
            stateFragment.billingFlow.startPurchase("kids_zone.permanent.quick_unlock_phone",  "inapp");
            org.greenrobot.eventbus.EventBus.getDefault().post(new PurchaseEvent());
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btn_buy_feature_quick_unlock");
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Buy Quick Unlock Feature Button");
            analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
        }
    }

    /**
     * Same pattern, for the reload-apps product id that the reload row's button, label and
     * highlight also use.
     */
    private void buyReload(){
        if (!stateFragment.billingReady){
            c.a.a.a.c_2.a(App.getContext(), getString(R.string.toast_error_req_play_store), 1).show();
        } else {
            stateFragment.billingFlow.startPurchase("kids_zone.permanent.reload_apps", "inapp");
            org.greenrobot.eventbus.EventBus.getDefault().post(new PurchaseEvent());
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btn_buy_feature_auto_reload");
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Buy Auto Reload Feature Button");
            analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
        }
    }

    /**
     * Same pattern; the time-out repeat row's button, price label and highlight all use the
     * "loop_chore_mode" product id.
     */
    private void buyTimeOutRepeat(){
        if (!stateFragment.billingReady){
            c.a.a.a.c_2.a(App.getContext(), getString(R.string.toast_error_req_play_store), 1).show();
        } else {
            stateFragment.billingFlow.startPurchase("kids_zone.permanent.loop_chore_mode", "inapp");
            org.greenrobot.eventbus.EventBus.getDefault().post(new PurchaseEvent());
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btn_buy_feature_time_out_repeat");
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Buy Time-Out Repeat Feature Button");
            analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
        }
    }

    /**
     * Same pattern, for the unlimited-profiles product id.
     */
    private void buyUnlimitedProfiles(){
        if (!stateFragment.billingReady){
            c.a.a.a.c_2.a(App.getContext(), getString(R.string.toast_error_req_play_store), 1).show();
        } else {
            stateFragment.billingFlow.startPurchase("kids_zone.permanent.unlimited_profiles", "inapp");
            org.greenrobot.eventbus.EventBus.getDefault().post(new PurchaseEvent());
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btn_buy_feature_unlimited_profiles");
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Buy Unlimited Profiles Feature Button");
            analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
        }
    }

    /**
     * Unlike the other buy methods, this one first checks that some activity can handle
     * ACTION_DIAL. It logs under the same ITEM_ID in both outcomes, with an ITEM_NAME that says
     * whether telephony was found.
     */
    private void buyPhoneCalls(){
        if (!stateFragment.billingReady){
            c.a.a.a.c_2.a(App.getContext(), getString(R.string.toast_error_req_play_store), 1).show();
        }else{
            Bundle analyticsBundle;
            // The intent is only resolved, never started; a null result means no installed
            // activity handles dialling, and then no purchase begins and no PurchaseEvent is
            // posted.
            Intent testTelephony = new Intent(Intent.ACTION_DIAL);
            if(testTelephony.resolveActivity(getPackageManager()) == null){
                c.a.a.a.c_2.a(App.getContext(), getString(R.string.toast_device_no_telephony), 1).show();
                analyticsBundle = new Bundle();
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btn_buy_feature_phone_calls");
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Buy Phone Call Feature Button - No Telephony Found");
                analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
            } else {
                stateFragment.billingFlow.startPurchase("kids_zone.permanent.phone_calls", "inapp");
                org.greenrobot.eventbus.EventBus.getDefault().post(new PurchaseEvent());
                analyticsBundle = new Bundle();
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btn_buy_feature_phone_calls");
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Buy Phone Call Feature Button - Telephony Available");
                analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
            }
        }
    }

    /**
     * Same pattern as buyAllFeatures, for the unlimited-apps product id.
     */
    private void buyUnlimitedApps(){
        if (!stateFragment.billingReady){
            c.a.a.a.c_2.a(App.getContext(), getString(R.string.toast_error_req_play_store), 1).show();
        } else {
            stateFragment.billingFlow.startPurchase("kids_zone.permanent.unlimited_apps",  "inapp");
            org.greenrobot.eventbus.EventBus.getDefault().post(new PurchaseEvent());
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "btn_buy_feature_unlimited_apps");
            analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Buy Unlimited Apps Feature Button");
            analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticsBundle);
        }
    }

    /**
     * Posting defers the scroll until the view has been laid out; when called from onCreate,
     * getBottom() read immediately would still be 0.
     */
    private void scrollToBottom(){
        featuresScroll.post(new Runnable(){
            @Override
            public void run(){
                // getBottom() is the ScrollView's own bottom edge within its parent, not the
                // content height; ScrollView clamps the offset to its scroll range, so an
                // oversized value stops at the end.
                featuresScroll.scrollTo(0, featuresScroll.getBottom());
            }
        });
    }

    private void scrollToMiddle(){
        featuresScroll.post(new Runnable(){
            @Override
            public void run(){
                // Half of the same coordinate, e.g. a bottom edge at 1200 px gives a scroll offset
                // of 600.
                featuresScroll.scrollTo(0, featuresScroll.getBottom()/2);
            }
        });
    }

    //fills in prices and enables the buy buttons of features not owned yet
    private void refreshPrices(){
        // Runs once per entry in stateFragment.skuDetails. With an empty list, no label or button
        // changes at all, because the enabled-state updates also sit inside the loop.
        for (SkuDetails skuDetail : stateFragment.skuDetails){
            // Each entry's a() is compared with every known product id, and on a match its b()
            // becomes that row's label text; an entry matching no id changes no label.
            if (skuDetail.a().equals("kids_zone.permanent.all_features")) allFeaturesPrice.setText(skuDetail.b());
            if (skuDetail.a().equals("kids_zone.permanent.loop_chore_mode")) timeOutRepeatPrice.setText(skuDetail.b());
            if (skuDetail.a().equals("kids_zone.permanent.quick_unlock_phone")) quickUnlockPrice.setText(skuDetail.b());
            if (skuDetail.a().equals("kids_zone.permanent.reload_apps")) reloadPrice.setText(skuDetail.b());
            if (skuDetail.a().equals("kids_zone.permanent.unlimited_apps")) unlimitedAppsPrice.setText(skuDetail.b());
            if (skuDetail.a().equals("kids_zone.permanent.unlimited_profiles")) unlimitedProfilesPrice.setText(skuDetail.b());
            if (skuDetail.a().equals("kids_zone.permanent.phone_calls")) phoneCallsPrice.setText(skuDetail.b());
            // These states depend only on OwnedFeatures, so every pass sets the same values.
            // Owning all features disables every button: with allFeatures true and unlimitedApps
            // false, the unlimited-apps button is still disabled. With allFeatures false and only
            // unlimitedApps true, every button except unlimited apps is enabled, including
            // buy-all.
            if (OwnedFeatures.allFeatures){
                buyAllButton.setEnabled(false);
            }else {
                buyAllButton.setEnabled(true);
            }
            if ((!OwnedFeatures.unlimitedProfiles && !OwnedFeatures.allFeatures)){
                unlimitedProfilesButton.setEnabled(true);
            }else {
                unlimitedProfilesButton.setEnabled(false);
            }
            if (!OwnedFeatures.unlimitedApps && !OwnedFeatures.allFeatures){
                unlimitedAppsButton.setEnabled(true);
            }else {
                unlimitedAppsButton.setEnabled(false);
            }
            if (!OwnedFeatures.reloadApps && !OwnedFeatures.allFeatures){
                reloadButton.setEnabled(true);
            }else {
                reloadButton.setEnabled(false);
            }
            if (!OwnedFeatures.timeOutRepeat && !OwnedFeatures.allFeatures){
                timeOutRepeatButton.setEnabled(true);
            }else {
                timeOutRepeatButton.setEnabled(false);
            }
            if (!OwnedFeatures.quickUnlock && !OwnedFeatures.allFeatures){
                quickUnlockButton.setEnabled(true);
            }else {
                quickUnlockButton.setEnabled(false);
            }
            if (!OwnedFeatures.phoneCalls && !OwnedFeatures.allFeatures){
                phoneCallsButton.setEnabled(true);
            }else{
                phoneCallsButton.setEnabled(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);

        // featureId stays "" when the intent has no extras, and becomes null when extras exist
        // without a "feature" key, so the check below tests both.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            featureId = bundle.getString("feature");
        }

        // Sets the window to fixed dialog width and height from resources, regardless of the
        // layout's own size.
        getWindow().setLayout(
                getResources().getDimensionPixelSize(R.dimen.activity_dialog_width),
                getResources().getDimensionPixelSize(R.dimen.activity_dialog_height)
        );
        // Registered here and unregistered in onDestroy, so onEvent can be called at any point
        // between the two, including while the activity is not in the foreground.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        // Looking the fragment up by tag first reuses the instance the fragment manager restores
        // after a recreation such as rotation, instead of adding a second one under the same tag.
        stateFragment = (BillingStateFragment) this.getSupportFragmentManager().findFragmentByTag("billing_activity_state_fragment");
        if (stateFragment == null){
            stateFragment = new BillingStateFragment();
            // Added with no container view, under the same tag the lookup above uses.
            getSupportFragmentManager().beginTransaction().add(stateFragment, "billing_activity_state_fragment").b();
        }

        featuresScroll = (ScrollView) findViewById(R.id.scrollview_features);

        // Each row layout scopes the lookups of its own button and price label below.
        View allFeaturesLayout = findViewById(R.id.layout_all_features);
        View unlimitedProfilesLayout = findViewById(R.id.layout_unlimited_profiles);
        View phoneCallsLayout = findViewById(R.id.layout_phone_calls);
        View unlimitedAppsLayout = findViewById(R.id.layout_unlimited_apps);
        View reloadLayout = findViewById(R.id.layout_reload);
        View quickUnlockLayout = findViewById(R.id.layout_quick_unlock);
        View timeOutRepeatLayout = findViewById(R.id.layout_time_out_repeat);

        //if a specific feature was requested, highlight it and scroll towards it
        if (featureId != null && !featureId.equals("")){
            // The unlimited-profiles row is highlighted without scrolling. The all-features id
            // matches no branch, so it gets neither a highlight nor a scroll.
            if (featureId.equals("kids_zone.permanent.unlimited_profiles")){
                unlimitedProfilesLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
            }
            if (featureId.equals("kids_zone.permanent.reload_apps")){
                reloadLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
                // Reload, time-out repeat and quick unlock call scrollToBottom; unlimited apps and
                // phone calls call scrollToMiddle.
                scrollToBottom();
            }
            if (featureId.equals("kids_zone.permanent.loop_chore_mode")){
                timeOutRepeatLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
                scrollToBottom();
            }
            if (featureId.equals("kids_zone.permanent.quick_unlock_phone")){
                quickUnlockLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
                scrollToBottom();
            }
            if (featureId.equals("kids_zone.permanent.unlimited_apps")){
                unlimitedAppsLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
                scrollToMiddle();
            }
            if (featureId.equals("kids_zone.permanent.phone_calls")){
                phoneCallsLayout.setBackgroundColor(getResources().getColor(R.color.iab_highlight));
                scrollToMiddle();
            }
        }
        //Buy button actions
        buyAllButton = (Button) allFeaturesLayout.findViewById(R.id.btn_buy_feature_all);
        buyAllButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                buyAllFeatures();
            }
        });

        unlimitedAppsButton = (Button) unlimitedAppsLayout.findViewById(R.id.btn_buy_feature_unlimited_apps);
        unlimitedAppsButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                buyUnlimitedApps();
            }
        });

        unlimitedProfilesButton = (Button) unlimitedProfilesLayout.findViewById(R.id.btn_buy_feature_unlimited_profiles);
        unlimitedProfilesButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                buyUnlimitedProfiles();
            }
        });

        phoneCallsButton = (Button) phoneCallsLayout.findViewById(R.id.btn_buy_feature_phone_calls);
        phoneCallsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                buyPhoneCalls();
            }
        });

        quickUnlockButton = (Button) quickUnlockLayout.findViewById(R.id.btn_buy_feature_quick_unlock);
        quickUnlockButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                buyQuickUnlock();
            }
        });

        reloadButton = (Button) reloadLayout.findViewById(R.id.btn_buy_feature_reload);
        reloadButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                buyReload();
            }
        });

        timeOutRepeatButton = (Button) timeOutRepeatLayout.findViewById(R.id.btn_buy_feature_time_out_repeat);
        // Only this buy button gets its text set in code; the others keep the text from the
        // layout.
        timeOutRepeatButton.setText(R.string.button_buy);
        timeOutRepeatButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){
                buyTimeOutRepeat();
            }
        });

        //price text labels
        allFeaturesPrice = (TextView) allFeaturesLayout.findViewById(R.id.tv_price_feature_all);
        // refreshPrices writes into these labels, so they must be assigned before it first runs.
        phoneCallsPrice = (TextView) phoneCallsLayout.findViewById(R.id.tv_price_feature_phone_calls);
        unlimitedProfilesPrice = (TextView) unlimitedProfilesLayout.findViewById(R.id.tv_price_feature_unlimited_profiles);
        unlimitedAppsPrice = (TextView) unlimitedAppsLayout.findViewById(R.id.tv_price_feature_unlimited_apps);
        reloadPrice = (TextView) reloadLayout.findViewById(R.id.tv_price_feature_reload);
        quickUnlockPrice = (TextView) quickUnlockLayout.findViewById(R.id.tv_price_feature_quick_unlock);
        timeOutRepeatPrice = (TextView) timeOutRepeatLayout.findViewById(R.id.tv_price_feature_time_out_repeat);

        analytics = FirebaseAnalytics.getInstance(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering stops BillingStateEvent delivery, so refreshPrices no longer runs against
        // this activity's views.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * The event's contents are not read; each event refreshes from the fragment's current
     * skuDetails and OwnedFeatures. With EventBus's default thread mode, this runs on whichever
     * thread posted the event.
     */
    @Subscribe
    public void onEvent(BillingStateEvent event){
        refreshPrices();
    }

    /**
     * refreshDetails runs on every resume, including the first one right after onCreate, and
     * before super.onResume; stateFragment has always been set by then.
     */
    @Override
    protected void onResume(){
        //resume stateFragment query
        stateFragment.refreshDetails();
        super.onResume();
    }
}
