/*
 * Starts LockingService when a broadcast arrives, but only if both start-on-boot and parental
 * controls are enabled in App.settings. The service gets a "profile" extra naming the default
 * profile, or the first stored profile when no default is set.
 */
package com.dorletor.kids.zone.app.lock.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorletor.kids.zone.app.lock.App;
import com.dorletor.kids.zone.app.lock.services.LockingService;

import java.util.ArrayList;
import java.util.Map;

public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean started = App.settings.isStartOnBoot();
        Boolean activityPasswordParentalControls = App.settings.isParentalControlsActive();
        // Both flags must be true; otherwise the broadcast is ignored.
        if (started && activityPasswordParentalControls) {
            Intent serviceIntent = null;
            String profileName = App.settings.getDefaultProfile();

            // fall back to the first stored profile
            if (profileName == null) {
                Map<String, ?> mapFiles = App.settings.getProfiles();
                // With no stored profiles, profileName stays null and the service still starts
                // with a null extra.
                if (mapFiles.size() > 0) {
                    ArrayList<String> listKeys = new ArrayList<String>(mapFiles.keySet());
                    // Which key comes first follows the iteration order of the map returned by
                    // getProfiles.
                    profileName = listKeys.get(0);
                }
            }
            serviceIntent = new Intent(context, LockingService.class);
            serviceIntent.putExtra("profile", profileName);
            // From Android 8.0 (API 26) a background start needs startForegroundService, and
            // earlier versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
