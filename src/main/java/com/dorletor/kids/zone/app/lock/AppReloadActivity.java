package com.dorletor.kids.zone.app.lock;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.miribex.controler.R;

import ui.toast.styled.widget.StyledToast;

/**
 * Shows the app that is about to be reloaded together with a countdown of the remaining seconds,
 * and launches that app again once the countdown has run out. A long click on the cancel button
 * stops the reload and returns to the launcher.
 */
public class AppReloadActivity extends AppCompatActivity {

	/** Bundle key to store remaining launch millis across configuration changes. */
	private final String millisKey = "millisToLaunch";

	/** Used to look up icon, label and launch intent of the app to reload. */
	private PackageManager packageManager;

	/** Package name of the app to reload. */
	private String packageName;

	@Override
	@SuppressLint("InlinedApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The field initializer has already set 6000 ms. A restored value replaces it, so a
		// recreated activity continues both the countdown and the launch from the remaining time
		// instead of starting over.
		if (null != savedInstanceState) {
			millisToLaunch = savedInstanceState.getLong(millisKey);
		}

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_app_reload);

		packageName = App.settings.getAppToReload();
		packageManager = getPackageManager();
		final String resetPackageName = App.settings.getAppToReset();

		if (packageName == null) {
			showErrorAndExit();
			return;
		}
		if (packageName.length() <= 0) {
			showErrorAndExit();
			return;
		}

		loadAppInfo();
		if (isFinishing()) {
			return;
		}
		final TextView appNameView = (TextView) findViewById(R.id.textview_app_to_reload);
		final TextView secondsView = (TextView) findViewById(R.id.textview_seconds);
		final Button cancelButton = ((Button) findViewById(R.id.button_cancel));
		cancelButton.setText(getString(R.string.button_cancel_reload));
		cancelButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				App.settings.disableAppReload();
				// handler and reloadRunnable stay null if onCreate returned before scheduleLaunch.
				// In that case the NullPointerException shows the error toast, and the reload has
				// already been disabled above.
				try {
					handler.removeCallbacks(reloadRunnable, null);
					StyledToast.makeText(App.getContext(), getString(R.string.toast_app_reload_disabled_on_cancellation), Toast.LENGTH_LONG).show();
				} catch (NullPointerException ignored) {
					StyledToast.makeText(App.getContext(), getString(R.string.toast_error_cancel_reload), Toast.LENGTH_LONG).show();
				}

				openLauncher();
				finish();
				return false;
			}
		});

		appNameView.setCompoundDrawablesWithIntrinsicBounds(appIcon, null, null, null);
		appNameView.setText(appLabel);

		final Intent launchIntent = getLaunchIntent();
		if (null == launchIntent) {
			showErrorAndExit();
			return;
		}

		// Special treatment for apps we're both reloading and resetting
		if ((null != resetPackageName) && (resetPackageName.length() > 0)) {
			final TextView titleView = (TextView) findViewById(R.id.textview_title_reloading);
			titleView.setText(Html.fromHtml(getString(R.string.dialog_title_resetting_and_reloading)).toString());

			// FLAG_ACTIVITY_CLEAR_TASK only takes effect together with FLAG_ACTIVITY_NEW_TASK,
			// which getLaunchIntent always adds. The app being both reset and reloaded then starts
			// with its task cleared.
			if (packageName.equals(resetPackageName)) {
				addClearTaskFlag(launchIntent);
			}
		}

		startCountdown(secondsView);
		scheduleLaunch(launchIntent);
	}

	private Runnable reloadRunnable;
	private Handler handler;
	private CountDownTimer countdown;

	private void startCountdown(final TextView secondsView) {
		//Start timer for seconds scene
		countdown = new CountDownTimer(millisToLaunch, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				// Storing every tick keeps the remaining time up to date for onSaveInstanceState.
				millisToLaunch = millisUntilFinished;
				// Integer division truncates, so 5990 ms left shows 5.
				secondsView.setText(String.valueOf(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				secondsView.setText(getString(R.string.zero));
			}
		}.start();
	}

	/**
	 * Adds {@link Intent#FLAG_ACTIVITY_CLEAR_TASK} to the launch {@link Intent}, used when the app
	 * to reload is also the app being reset.
	 *
	 * @param intent The {@link Intent} to modify.
	 */
	private void addClearTaskFlag(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	}

	/**
	 * Time (in milliseconds) until we launch {@link #getLaunchIntent()}. Kept across configuration
	 * changes through the saved instance state.
	 */
	private long millisToLaunch = 6000;

	/**
	 * Starts a delayed task to launch our {@link #getLaunchIntent()}.
	 */
	private void scheduleLaunch(final Intent launchIntent) {
		handler = new Handler();
		reloadRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					startActivity(launchIntent);
					// Recorded only when startActivity returned without throwing.
					App.settings.setLastLaunchedApp(packageName);
				} catch (ActivityNotFoundException anfe) {
					showErrorAndExit();
				}

				// Runs on both the successful launch path and the error path.
				App.settings.setAppToReload(null);
				finish();
			}
		};
		// Uses the possibly restored remaining time, so the countdown and the launch end together.
		handler.postDelayed(reloadRunnable, millisToLaunch);
	}

	/**
	 * Shows an error toast, disables the reload, opens the launcher and closes the activity.
	 */
	private void showErrorAndExit() {
		StyledToast.makeTextRes(App.getContext(), R.string.toast_error_app_reload, Toast.LENGTH_LONG).show();
		App.settings.disableAppReload();
		openLauncher();
		finish();
	}

	private void openLauncher() {
		startActivity(new Intent(this, LauncherActivity.class));
	}

	private Drawable appIcon;
	private String appLabel;

	/**
	 * Load {@link ApplicationInfo} using {@link #packageName}, extracting both {@link #appIcon} and
	 * {@link #appLabel} in the process.
	 */
	private void loadAppInfo() {
		appIcon = null;
		appLabel = null;

		try {
			ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			appIcon = appInfo.loadIcon(packageManager);
			appLabel = packageManager.getApplicationLabel(appInfo).toString();
		} catch (Exception e) {
			showErrorAndExit();
		}
	}

	/**
	 * Returns a launch {@link Intent} for the given {@link #packageName}, or null if unable.
	 */
	private Intent getLaunchIntent() {
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			// FLAG_ACTIVITY_NEW_TASK makes the app start in its own task rather than on top of
			// this activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		return intent;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(millisKey, millisToLaunch);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the search key. Every other key goes to the default handling.
		return keyCode == KeyEvent.KEYCODE_SEARCH || super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// Stopping the countdown and removing the pending launch keeps a destroyed instance, such
			// as one torn down by rotation, from updating its views or launching the app. countdown
			// and handler are null if onCreate returned before startCountdown.
			countdown.cancel();
			handler.removeCallbacks(reloadRunnable, null);
		} catch (NullPointerException ignored) {
		}
	}

	@Override
	public void onBackPressed() {
		// Prevents accidental removal from view.
	}
}
