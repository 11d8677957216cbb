/*
 * Holds a growable list of AppPackageInfo entries; add appends, duplicates included, and getInfos
 * returns that same list object.
 */
package com.miribex.controler.bean;

import java.util.ArrayList;
import java.util.List;

public class AppPackageInfos {
    private List<AppPackageInfo> packageInfos = new ArrayList<>();
    public List<AppPackageInfo> getInfos() {
        return packageInfos;
    }
    public void add(AppPackageInfo appPackageInfo) {
        packageInfos.add(appPackageInfo);
    }
}
