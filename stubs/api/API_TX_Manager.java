/*
 * Stand-in for the maker's Tencent ad SDK wrapper (api.API_TX_Manager). Ads are not rebuilt here:
 * init is only logged.
 */
package api;

import android.content.Context;
import android.util.Log;

public class API_TX_Manager {
    private static final API_TX_Manager INSTANCE = new API_TX_Manager();

    public static API_TX_Manager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        Log.i("API_TX_Manager", "init");
    }
}
