/*
 * Carries one installed app's label, package name and icon as PackageUtils reads them from the
 * package manager, plus two flags: whether it is a system app and whether it is selected.
 */
package com.miribex.controler.bean;

import android.graphics.drawable.Drawable;

public class AppPackageInfo {
    /**
     * Left null, like the icon, when PackageUtils.getPackageInfo finds no installed package.
     */
    private String name;
    private String packageName;
    private Drawable appIcon;
    private boolean isSelected;
    /**
     * Set by PackageUtils from ApplicationInfo.FLAG_SYSTEM.
     */
    private boolean isSystem;

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getPackageName() {
        return packageName;
    }
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
    public Drawable getAppIcon() {
        return appIcon;
    }
    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }
    public boolean isSelected() {
        return isSelected;
    }
    public void setSelected(boolean selected) {
        isSelected = selected;
    }
    public boolean isSystem() {
        return isSystem;
    }
    public void setSystem(boolean system) {
        isSystem = system;
    }
}
