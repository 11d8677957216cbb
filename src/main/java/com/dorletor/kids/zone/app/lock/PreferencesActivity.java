/*
 * Hosts a PreferencesFragment as the whole content view and passes PreferencePrompt callbacks and
 * a permission request's result on to its checkboxes. It finds the fragment by its tag on each
 * call.
 */
package com.dorletor.kids.zone.app.lock;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.dorletor.kids.zone.app.lock.settings.prompts.PreferencePrompt;

public class PreferencesActivity extends AppCompatActivity implements PreferencePrompt.Listener {

    /**
     * Shared by the transaction in onCreate and every lookup, so both must use the same value.
     */
    private final String preferencesTag = "fragmentPreferences";

    /**
     * Prompt callbacks set or clear the fragment's primary checkbox.
     */
    @Override
    public void setPreferenceChecked() {
        PreferencesFragment fragment = (PreferencesFragment) getFragmentManager().findFragmentByTag(preferencesTag);
        fragment.primaryCheckBox.setChecked(true);
    }

    @Override
    public void clearPreferenceChecked() {
        PreferencesFragment fragment = (PreferencesFragment) getFragmentManager().findFragmentByTag(preferencesTag);
        fragment.primaryCheckBox.setChecked(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replace leaves only this fragment in the content container, under the tag the lookups
        // use.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment(), preferencesTag).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 100:
                // For request code 100, an empty result array, which Android returns when the
                // request is cancelled, or a denial of the first permission unchecks the
                // permission checkbox; a grant leaves it unchanged.
                if (grantResults.length < 1 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    PreferencesFragment fragment = (PreferencesFragment) getFragmentManager().findFragmentByTag(preferencesTag);
                    fragment.permissionCheckBox.setChecked(false);
                }
                break;
        }
    }
};
