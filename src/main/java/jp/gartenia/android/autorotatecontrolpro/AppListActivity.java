/*
 * Shows the home app and each launcher app as a checkable list, and keeps each package's checked
 * state as a boolean in the "app" preferences, keyed by package name. onResume or a
 * pull-to-refresh calls startLoading, which builds the entries on the single worker thread. It
 * then posts applyResults back to the main thread, which stores the checked count, stops the
 * refresh spinner and attaches the new adapter. Checked entries are grouped at the top and
 * unchecked ones follow. Tapping a row flips the stored boolean, moves the "selected_app" count by
 * one and redraws the list.
 */
package jp.gartenia.android.autorotatecontrolpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import helpers.AppEntry;

public class AppListActivity extends AppCompatActivity {
    public ApplicationInfo homeAppInfo;
    public ImageButton backButton;
    public RelativeLayout headerShita;
    public LinearLayout header;
    public List<ResolveInfo> mApps;
    public SwipeRefreshLayout pullToRefresh;
    public SharedPreferences pref = null;
    public List<AppEntry> items = null;
    public PackageManager pm;
    /**
     * Stays null until the first load has built an adapter; onResume uses that to start a load
     * only once.
     */
    public AppAdapter adapter = null;
    public ListView listView = null;
    public Drawable icon = null;
    /**
     * Number of checked entries found by the current load; it is also the index just past the
     * checked block, where the next checked app is inserted.
     */
    public int pcount = 0;
    // One worker for every load, so a pull-to-refresh waits for the load before it.
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Reads the activity's adapter at call time, so row listeners reach whichever adapter is
     * current after a reload.
     */
    public static AppAdapter getAdapter(AppListActivity activity) {
        return activity.adapter;
    }

    /**
     * Runs on the main thread through the handler, so the list view and refresh spinner are only
     * touched here, never in loadApps. The count saved here replaces whatever row taps had
     * accumulated with the number of checked entries just loaded.
     */
    private void applyResults() {
        try {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("selected_app", pcount);
            editor.apply();
            pullToRefresh.setRefreshing(false);
            listView.setAdapter(adapter);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Runs on the executor thread. It lists the resolved home app first, then launcher activities
     * sorted by display name. A package not yet in preferences is stored as unchecked, so later
     * loads treat it as known.
     */
    private void loadApps(Handler handler) {
        ResolveInfo rInfo;
        items = new ArrayList<>();
        // Reset before each load because the load increments it from zero.
        pcount = 0;
        try {
            PackageManager mPackageManager = getPackageManager();
            Intent mIntent = new Intent(Intent.ACTION_MAIN);
            mIntent.addCategory(Intent.CATEGORY_HOME);
            // Resolves the activity a HOME intent would start; if none resolves, the home entry is
            // skipped.
            rInfo = mPackageManager.resolveActivity(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
            if (rInfo != null) {
                String packageNames = rInfo.activityInfo.packageName;
                homeAppInfo = null;
                try {
                    homeAppInfo = mPackageManager.getApplicationInfo(packageNames, 0);
                } catch (final PackageManager.NameNotFoundException e) {
                }
                // Falls back to "(unknown)" when the home package's ApplicationInfo can't be
                // found.
                String mHomeAppLabel = "(unknown)";
                if (homeAppInfo != null) {
                    mHomeAppLabel = (String) mPackageManager.getApplicationLabel(homeAppInfo);
                }
                icon = null;
                icon = getPackageManager().getApplicationIcon(packageNames);
                if (!pref.contains(packageNames)) {
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(packageNames, false);
                    editor.apply();
                    items.add(new AppEntry(icon, mHomeAppLabel, false, packageNames));
                } else {
                    boolean selected = pref.getBoolean(packageNames, false);
                    if (selected) {
                        pcount += 1;
                        // The home entry is the first item added, so a checked one goes to index 0
                        // and starts the checked block with pcount at 1.
                        items.add(0, new AppEntry(icon, mHomeAppLabel, true, packageNames));
                    } else {
                        items.add(new AppEntry(icon, mHomeAppLabel, false, packageNames));
                    }
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
        this.mApps = list;
        try {
            // Sorting in place also reorders mApps, which refers to the same list.
            Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (mApps != null) {
            for (ResolveInfo rInfo1 : mApps) {
                try {
                    String packageNames = rInfo1.activityInfo.packageName;
                    icon = null;
                    icon = rInfo1.loadIcon(pm);
                    if (!pref.contains(packageNames)) {
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putBoolean(packageNames, false);
                        editor.apply();
                        items.add(new AppEntry(icon, (String) rInfo1.loadLabel(pm), false, packageNames));
                    } else {
                        boolean selected = pref.getBoolean(packageNames, false);
                        if (selected) {
                            pcount += 1;
                            // Inserting at pcount - 1 keeps checked apps in sorted order at the
                            // top, after any checked home entry. Example: home checked (pcount 1),
                            // then checked app A goes to index 1 and checked app B to index 2,
                            // while unchecked apps are appended behind them.
                            items.add(pcount - 1, new AppEntry(icon, (String) rInfo1.loadLabel(pm), true, packageNames));
                        } else {
                            items.add(new AppEntry(icon, (String) rInfo1.loadLabel(pm), false, packageNames));
                        }
                    }
                } catch (java.lang.OutOfMemoryError oome) {
                    System.gc();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
        // The adapter is assigned here on the worker thread, but the list view only receives it in
        // applyResults.
        adapter = new AppAdapter(this, items);
        handler.post(this::applyResults);
    }

    private void onBackClicked(View v) {
        // Even with a zero delay, finish is posted to the main looper, so it runs after the
        // current click has been handled.
        new Handler().postDelayed(this::finish, 0);
    }

    public final void startLoading() {
        // Created on the calling thread, which is the main thread for both callers, so the
        // worker's post lands there.
        final Handler handler = new Handler();
        executor.execute(() -> loadApps(handler));
    }

    public class AppAdapter extends ArrayAdapter<AppEntry> {
        public final SharedPreferences prefs;
        // The adapter's own list: a reload replaces the activity's items while this one is shown.
        public final List<AppEntry> items;
        public LayoutInflater inflater = null;
        public Context context;
        /**
         * Holder of the row being bound, reassigned on every getView call.
         */
        public ViewHolder v;

        public AppAdapter(Context context, List<AppEntry> objects) {
            super(context, 0, objects);
            this.context = context;
            items = objects;
            prefs = context.getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
            try {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            try {
                // Rows are recycled: a row is inflated and its child views cached in a ViewHolder
                // tag only when no convertView is passed in.
                if (row == null) {
                    row = inflater.inflate(R.layout.arc_custom_layout2, parent, false);
                    v = new ViewHolder();
                    v.container = row.findViewById(R.id.set);
                    v.icon = row.findViewById(R.id.image);
                    v.label = row.findViewById(R.id.text10);
                    v.checkBox = row.findViewById(R.id.image_mute);
                    row.setTag(v);
                } else {
                    v = (ViewHolder) row.getTag();
                }
                final AppEntry entry = getItem(position);
                v.icon.setImageDrawable(entry.icon);
                v.label.setText(entry.label);
                v.checkBox.setChecked(entry.checked);
                // The listener is reattached on every bind, so a recycled row always acts on the
                // entry at its current position.
                v.container.setOnClickListener(v1 -> {
                    SharedPreferences.Editor editor = prefs.edit();
                    // The stored value becomes the opposite of the entry's current checked flag.
                    // Example: with selected_app at 3, tapping an unchecked row stores true and
                    // sets selected_app to 4.
                    if (!entry.checked) {
                        editor.putBoolean(entry.packageName, true);
                        editor.putInt("selected_app", prefs.getInt("selected_app", 0) + 1);
                    } else {
                        editor.putBoolean(entry.packageName, false);
                        editor.putInt("selected_app", prefs.getInt("selected_app", 0) - 1);
                    }
                    editor.apply();
                    AppEntry app_entry = items.get(position);
                    app_entry.toggle();
                    items.set(position, app_entry);
                    // Makes the list redraw so the checkbox shows the toggled entry.
                    getAdapter(AppListActivity.this).notifyDataSetChanged();
                });
            } catch (Exception e) {
                e.getStackTrace();
            }
            return row;
        }

        public class ViewHolder {
            public CheckBox checkBox;
            public ImageView icon;
            public TextView label;
            public RelativeLayout container;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = getSharedPreferences("app", Context.MODE_MULTI_PROCESS);
        try {
            adapter = null;
        } catch (Exception e) {
            e.getStackTrace();
        }
        setContentView(R.layout.arc_app_list_activity);
        header = findViewById(R.id.header);
        headerShita = findViewById(R.id.header_shita);
        pullToRefresh = findViewById(R.id.pullToRefresh);
        // A pull-to-refresh reloads the whole list on the worker thread.
        pullToRefresh.setOnRefreshListener(this::startLoading);
        listView = findViewById(R.id.listView);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem
                    , int visibleItemCount, int totalItemCount) {
                // Refresh is enabled only when the first row sits fully at the top, so a downward
                // drag in mid-list scrolls instead of reloading. With no rows, the enabled state
                // is left as it was.
                if (listView.getChildAt(0) != null)
                    pullToRefresh.setEnabled(listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0);
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
        pm = getPackageManager();
        backButton = findViewById(R.id.back_img);
        backButton.setOnClickListener(this::onBackClicked);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops new loads from being queued; a load already submitted still runs to completion.
        executor.shutdown();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads only while no adapter exists, so returning to the activity keeps the current list;
        // after that, only pull-to-refresh reloads.
        if (adapter == null) {
            pullToRefresh.setRefreshing(true);
            startLoading();
        }
    }
}
