package com.dorletor.kids.zone.app.lock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorletor.kids.zone.app.lock.data.AppPicksStore;
import com.dorletor.kids.zone.app.lock.dialog.UpgradeDialog;
import com.dorletor.kids.zone.app.lock.event.AppListChangedEvent;
import com.dorletor.kids.zone.app.lock.event.AppPicksSavedEvent;
import com.dorletor.kids.zone.app.lock.event.ProfileSelectedEvent;
import com.dorletor.kids.zone.app.lock.selection.AppEntry;
import com.dorletor.kids.zone.app.lock.selection.AppSelectionStateFragment;
import com.miribex.controler.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import billing.purchase.state.PurchaseState;
import ui.toast.styled.widget.StyledToast;

/**
 * Shows a grid of apps from which the apps of a profile are picked. The picks are saved from the
 * action mode that opens as soon as an app is tapped.
 */

@SuppressLint("StringFormatMatches")
public class AppSelectionActivity extends AppCompatActivity implements
        UpgradeDialog.ConfirmDialog.Listener {

    /**
     * The {@link GridView} wherein we select and unselect items.
     */
    private GridView gridView;

    /**
     * Our {@link GridAdapter} which deals with drawing individual cells.
     */
    private GridAdapter gridAdapter;

    /**
     * The {@link ActionMode} that shows the number of picked apps and the save option.
     */
    private ActionMode actionMode = null;

    private AppSelectionStateFragment selectionState;
    private LayoutInflater inflater;
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_selection);

        EventBus.a().a(this);
        inflater = getLayoutInflater();

        // The lookup and the add below use the same tag string, so keep the two equal.
        selectionState = (AppSelectionStateFragment) f().a("app_selection_state_fragment");
        if (selectionState == null) {
            selectionState = new AppSelectionStateFragment();
            f().a().a(selectionState, "app_selection_state_fragment").b();
        }

        extras = getIntent().getExtras();
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        g().a(true);

        gridView = (GridView) findViewById(R.id.grid_apps_selection);
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectionState.setEditing(true);
                // The tag is the ViewHolder set in getView, where every grid cell is created.
                final ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.toggleSelection(i);
                if (actionMode == null) {
                    actionMode = b(new ActionModeCallback());
                }
                updateActionModeTitle(actionMode);
            }
        });
        startActionModeIfNeeded();
    }

    private void releaseViews(final View view) {
        // Detach the background drawable from the view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        // Check if the view is an instance of ViewGroup.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            // as the view is an instance of ViewGroup
            // hence get the number of views inside it.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // recursively called to get the view inside ViewGroup.
                releaseViews(((ViewGroup) view).getChildAt(i));
            }
            // AdapterViews are skipped above since they don't support removeAllViews().
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.a().c(this);
        final View gridView2 = findViewById(R.id.grid_apps_selection);
        releaseViews(gridView2);
        System.gc();
    }

    /**
     * Holds the views of one app cell in the grid.
     */
    public class ViewHolder {
        ImageView icon;
        TextView nameView;
        LinearLayout alertLayout, pickedLayout;

        public ViewHolder(View view) {
            icon = ((ImageView) view.findViewById(R.id.iv_icon));
            alertLayout = ((LinearLayout) view.findViewById(R.id.ll_alert));
            nameView = ((TextView) view.findViewById(R.id.tv_name));
            pickedLayout = ((LinearLayout) view.findViewById(R.id.ll_picked));
        }

        /**
         * Hides the picked marker and shows the alert if the position is one of the
         * picked positions.
         *
         * @param position The cell position.
         */
        private void resetItem(int position) {
            setPickedVisible(false);
            setAlertVisible(isPicked(position));

        }

        public void toggleSelection(int position) {
            // selectedCount is kept apart from selectedPositions, so each branch below updates
            // both of them.
            int currentCount = selectionState.selectedCount();
            if (!selectionState.selectedPositions.contains(position)) {
                // Without a purchase no more than 200 apps can be selected.
                if (selectionState.selectedPositions.size() >= 200 && !PurchaseState.unlimitedApps) {
                    // premium also lifts the limit when unlimitedApps is false. With 200 apps
                    // already selected and neither flag set, a tap on a new app only opens the
                    // purchase dialog and nothing is added.
                    if (!PurchaseState.premium) {
                        UpgradeDialog.showPurchase(AppSelectionActivity.this, "kids_zone.permanent.unlimited_apps");
                        return;
                    }
                }
                selectionState.selectedPositions.add(position);
                setPickedVisible(true);
                selectionState.setSelectedCount(currentCount + 1);
            } else {
                // indexOf finds where the value sits. Calling remove(position) alone would pick
                // the remove(int index) overload and drop the element at that index instead.
                selectionState.selectedPositions.remove(selectionState.selectedPositions.indexOf(position));
                setPickedVisible(false);
                // An unselected app that is among the saved picks shows the alert marker.
                setAlertVisible(isPicked(position));
                selectionState.setSelectedCount(currentCount - 1);
            }
        }

        public void setPickedVisible(boolean visible) {
            // Showing the picked marker always hides the alert. Hiding the picked marker leaves
            // the alert as it is, so callers set the alert themselves.
            if (visible) {
                alertLayout.setVisibility(View.GONE);
            }
            pickedLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public void setAlertVisible(boolean visbile) {
            alertLayout.setVisibility(visbile ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Resets every visible cell of {@link #gridView} and clears the current selection.
     *
     * @param mode The {@link ActionMode} that ends; {@link #actionMode} is cleared if it is this one.
     */
    private void clearSelection(ActionMode mode) {
        // Only cells currently on screen are reset here. The others are reset when getView binds
        // them again.
        for (int i = 0; i < gridView.getChildCount(); i++) {
            final View childAt = gridView.getChildAt(i);
            final int position = gridView.getPositionForView(childAt);
            final ViewHolder holder = new ViewHolder(childAt);

            holder.resetItem(position);
        }
        selectionState.selectedPositions.clear();
        selectionState.setSelectedCount(0);
        // A mode other than the current one ends without clearing actionMode, so a newer action
        // mode keeps its reference.
        if (mode == actionMode) {
            actionMode = null;
        }
    }

    private boolean isPicked(int position) {
        return selectionState.pickedPositions.size() > 0 && selectionState.pickedPositions.contains(position);
    }

    /**
     * Updates the {@link ActionMode}'s title to indicate how many apps are selected,
     * using the singular text for exactly one app and the plural text otherwise.
     *
     * @param mode The {@link ActionMode} to update the title on.
     */
    private void updateActionModeTitle(ActionMode mode) {
        int count = selectionState.selectedCount();

        String plural = getString(R.string.toolbar_title_actionmode_apps_picked);
        String singular = getString(R.string.toolbar_title_actionmode_app_picked);
        // Only a count of exactly 1 takes the singular. Both 0 and 3 use the plural, giving for
        // example "3 " followed by the plural text.
        String use = (count == 1) ? singular : plural;
        mode.b(String.valueOf(count) + " " + use);
    }

    /**
     * Starts the {@link ActionMode} if apps are selected and none is running yet.
     */
    private void startActionModeIfNeeded() {
        if ((selectionState.selectedPositions.size() > 0) && (null == actionMode)) {
            actionMode = b(new ActionModeCallback());
        }
    }

    /**
     * Saves the current selection in the picks store, tells the user through a toast,
     * posts an {@link AppPicksSavedEvent} and navigates up to the {@link LauncherActivity}.
     */
    private void savePicksAndFinish() {

        selectionState.setEditing(false);
        // Clearing first makes the store hold exactly the current selection, so apps unselected
        // since the last save drop out.
        selectionState.picksStore.clear();

        for (final int i : selectionState.selectedPositions) {
            // Positions are indexes into entries, so they only match while entries keeps the order
            // in which the apps were picked.
            final AppEntry entry = selectionState.entries.get(i);
            selectionState.picksStore.add(entry.packageName, i);
        }

        StyledToast.makeText(App.getContext(), getString(R.string.toast_app_picks_saved), Toast.LENGTH_SHORT).show();
        // Any exception here is only logged, so the event and the navigation below still happen.
        try {
            actionMode.c();
        } catch (Exception e) {
            Log.d("AppSelectionActivity", "savePicksAndFinish: " + e.getMessage());
        }
        EventBus.a().d(new AppPicksSavedEvent());

        NavUtils.b(this, new Intent(this, LauncherActivity.class));
    }

    /**
     * The {@link ActionMode.Callback} of the action mode that is started once an app is tapped,
     * offering to save the selection.
     */
    private final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean b(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every menu item saves the picks, and the item id is not checked.
            savePicksAndFinish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // When an upgrade is needed the selection is kept and the confirm dialog decides what
            // happens: onUpgradeAccepted saves the picks and onUpgradeDeclined discards them.
            if (selectionState.isUpgradeNeeded()) {
                UpgradeDialog.showConfirm(AppSelectionActivity.this);
                return;
            } else {
                clearSelection(mode);
            }
        }

        /**
         * Inflates the menu of the action mode and sets its title.
         */
        @Override
        public boolean a(ActionMode mode, Menu menu) {
            getMenuInflater().inflate(R.menu.menu_app_selection, menu);
            updateActionModeTitle(mode);
            return true;
        }

    }

    public void discardPicks() {
        // actionMode itself is passed, so clearSelection also clears the field.
        clearSelection(actionMode);
        StyledToast.makeText(App.getContext(), getString(R.string.toast_app_picks_not_saved), Toast.LENGTH_LONG).show();
    }

    public void savePicks() {
        savePicksAndFinish();
    }

    @Override
    public void onUpgradeAccepted() {
        savePicks();
    }

    @Override
    public void onUpgradeDeclined() {
        discardPicks();
    }

    /**
     * Redraws the grid when the list of apps changed, and starts the action mode if
     * apps are already selected.
     *
     * @param event The change notification.
     */
    @Subscribe
    public void onEvent(AppListChangedEvent event) {
        gridAdapter.notifyDataSetChanged();
        startActionModeIfNeeded();
    }

    @Subscribe
    public void onEvent(ProfileSelectedEvent event) {
        PackageManager packageManager = getPackageManager();
        // Each profile keeps its picks in its own preferences file; for example, profile "home"
        // uses "com.miribex.controler.home". Changing the prefix would lose the saved picks.
        String profileName = extras.getString("profile");
        selectionState.profileManager.selectProfile(profileName);
        selectionState.picksStore = new AppPicksStore(
                getSharedPreferences("com.miribex.controler." + profileName, Context.MODE_PRIVATE),
                packageManager);
        g().a(String.format(getString(R.string.activity_title_pick_apps), selectionState.profileManager.getProfileName()));
        selectionState.loadApps();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is reported as handled, but only home does anything.
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.b(this, new Intent(this, LauncherActivity.class));
        }
        return true;
    }

    private class GridAdapter extends BaseAdapter {
        public GridAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return selectionState.entries.size();
        }

        /**
         * Cells read selectionState.entries directly, so no item object or id is provided.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View result = view;
            ViewHolder holder;

            // A new cell stores its ViewHolder as the tag, and recycled cells reuse it.
            if (null == view) {
                result = inflater.inflate(R.layout.layout_grid_selector_app, viewGroup, false);
                holder = new ViewHolder(result);
                result.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final AppEntry app = selectionState.entries.get(position);
            holder.icon.setImageDrawable(app.icon);
            holder.nameView.setText(app.label);
            // A recycled cell may still show markers of another position. resetItem clears them
            // before the picked marker is set again below.
            holder.resetItem(position);

            if (selectionState.selectedCount() > 0 && selectionState.selectedPositions.contains(position)) {
                holder.setPickedVisible(true);
            }
            return result;
        }
    }
}
