package com.miribex.controler.utils;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;

import com.miribex.controler.bean.AppPackageInfo;
import com.miribex.controler.bean.AppPackageInfos;
import com.miribex.controler.ui.MainActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageUtils {
    /**
     * Only kept here: LockingService builds this before it has a base context.
     */
    private final Context mContext;

    public PackageUtils(Context context) {
        mContext = context;
    }

    /**
     * Starts the package's launch intent in a new task. For this app's own package with isResume,
     * MainActivity is brought to the front with the "isResume" extra, so it opens locked.
     */
    public void RunApp(Context context, String packageName, boolean isResume) {
        Intent intent;
        if (isResume && packageName.equals(context.getPackageName())) {
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("isResume", true);
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent == null) return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The installed app's info; for a package that isn't installed, an info with only its package
     * name (no label, no icon).
     */
    public AppPackageInfo getPackageInfo(String packageName) {
        PackageManager pm = mContext.getPackageManager();
        try {
            return toInfo(pm, pm.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            AppPackageInfo info = new AppPackageInfo();
            info.setPackageName(packageName);
            return info;
        }
    }

    /**
     * The launchable apps, each once.
     */
    public AppPackageInfos getAllPackageInfos() {
        PackageManager pm = mContext.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        AppPackageInfos infos = new AppPackageInfos();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo ri : pm.queryIntentActivities(launcher, 0)) {
            if (seen.add(ri.activityInfo.packageName)) {
                infos.add(toInfo(pm, ri.activityInfo.applicationInfo));
            }
        }
        return infos;
    }

    private static AppPackageInfo toInfo(PackageManager pm, ApplicationInfo ai) {
        AppPackageInfo info = new AppPackageInfo();
        info.setName(ai.loadLabel(pm).toString());
        info.setPackageName(ai.packageName);
        info.setAppIcon(ai.loadIcon(pm));
        info.setSystem((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        return info;
    }

    /**
     * The package in front: the most recently used one of the last few seconds, empty when unknown.
     */
    public static String getForegroundApp(Context context) {
        UsageStatsManager manager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        List<UsageStats> stats = manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 10_000, now);
        UsageStats recent = null;
        if (stats != null) {
            for (UsageStats s : stats) {
                if (recent == null || s.getLastTimeUsed() > recent.getLastTimeUsed()) {
                    recent = s;
                }
            }
        }
        return recent == null ? "" : recent.getPackageName();
    }

    /**
     * Whether the device has the usage-access settings screen.
     */
    public static boolean isNoOption(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Whether usage access is already on for this app.
     */
    public static boolean isNoSwitch(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
