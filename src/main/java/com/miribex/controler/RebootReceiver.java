/*
 * Reacts to broadcasts: when the App companion reports both reboot locking enabled and a lock in
 * progress, a boot-completed intent relaunches this package and starts LockingService.
 */
package com.miribex.controler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.orhanobut.logger.Logger;
import com.miribex.controler.service.LockingService;
import com.miribex.controler.utils.PackageUtils;

public class RebootReceiver extends BroadcastReceiver {
    private final String ACTION_BOOT="android.intent.action.BOOT_COMPLETED";
    @Override public void onReceive(Context context, Intent intent) {

        Logger.e(App.Companion.getSCurLocking()+"");
        // Both flags are checked before the action, so with either one false nothing past the log
        // line runs, whatever the broadcast.
        if(App.Companion.getSIsRebootLock()&&App.Companion.getSCurLocking()) {
            PackageUtils packageUtils = new PackageUtils(context);
            if (ACTION_BOOT.equals(intent.getAction())) {
                packageUtils.RunApp(context, context.getPackageName(), true);
                context.startService(new Intent(context.getApplicationContext(), LockingService.class));

            }
        }

    }
}
