/*
 * Shows a settings screen whose choices all live in the shared "app" preferences: onCreate writes
 * defaults for missing keys, and each onResume either sends the user to MP_PermissionActivity and
 * finishes, or binds the views, starts the detect and notification services when their flags
 * allow, counts selected apps on a background worker and may ask for an in-app review. The click
 * handlers write preference keys and then stop or restart services by name through AppUtil.
 * onResume calls bindViews before loadAppsInBackground, so textView1 exists by the time the count
 * posts its result back to the main thread.
 */
package jp.gartenia.android.autorotatecontrolpro;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.gartenia.android.lib_mypermission.MP_PermissionActivity;
import jp.gartenia.android.lib_mypermission.PermissionUtils;

import util.AppUtil;

@SuppressLint("NewApi")
public class AutoRotateMainActivityNew extends AppCompatActivity {
    /**
     * Number of marked packages found by the last count: the default home app plus each launcher
     * entry whose package key holds true. It is written on the worker thread and read on the main
     * thread only after countApps posts updateSelectedAppText.
     */
    public int selectedAppCount = 0;
    /**
     * Stays null until onCreate assigns it; every other method reads it, so none of them may run
     * before onCreate.
     */
    public SharedPreferences prefs = null;
    public int counter = 0;
    // One worker for every count, so a count started on a later resume waits for the one before.
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Launcher entries from the most recent count, replaced on each run of countApps.
     */
    public List<ResolveInfo> resolveInfos;
    /**
     * Set to this activity in onCreate and used as the Context for the priority dialog, the info
     * dialog and the review flow.
     */
    public AutoRotateMainActivityNew mainThis;
    public Context appcontext;
    public PackageManager pm;
    public ImageView imageView1;
    public TextView textView1;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    public Switch switch2;
    public LinearLayout ripple2;
    public LinearLayout ripple3;
    public LinearLayout ripple4;
    public LinearLayout ripple5;
    public LinearLayout ripple6;
    @SuppressLint("UseSwitchCompatOrMaterialCode")
    public Switch switchNoti5;
    public TextView textView3;

    /**
     * Runs on the main thread via the handler post. It saves the count under "selected_app" so
     * that bindViews can show the last known value on the next resume, before a new count
     * finishes. A count of 3 shows as "3" followed by the te0012 string.
     */
    private void updateSelectedAppText() {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("selected_app", selectedAppCount);
            editor.apply();
            textView1.setText(selectedAppCount + getString(R.string.te0012));
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    private void countApps(Handler handler) {
        // The count is reset as each count starts, since countApps only ever adds to it.
        selectedAppCount = 0;
        try {
            PackageManager manager = getPackageManager();
            Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
            launcherIntent.addCategory(Intent.CATEGORY_HOME);

            // Looks up the activity that handles the home intent by default; a null result means
            // no match, and the check below skips it.
            ResolveInfo resolveInfo = manager.resolveActivity(
                    launcherIntent, PackageManager.MATCH_DEFAULT_ONLY
            );

            if (resolveInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                // A package counts only when its key holds true; a missing key reads as false and
                // is not counted.
                if (prefs.contains(packageName) &&
                        prefs.getBoolean(packageName, false)) {
                    selectedAppCount++;
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            // Entries are per activity, not per package. A marked package with two launcher
            // activities adds 2, and the home package adds again here if it also has a launcher
            // entry.
            resolveInfos = pm.queryIntentActivities(intent, 0);

            for (ResolveInfo info : resolveInfos) {
                try {
                    String packageName = info.activityInfo.packageName;
                    if (prefs.contains(packageName) &&
                            prefs.getBoolean(packageName, false)) {
                        selectedAppCount++;
                    }
                } catch (OutOfMemoryError e) {
                    System.gc();
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }

        // The text view may only be touched on the main thread, so the update goes through the
        // handler instead of being called directly from the worker.
        handler.post(this::updateSelectedAppText);
    }

    // counts the selected apps off the main thread, then shows the result
    public final void loadAppsInBackground() {
        // pm is assigned on the main thread before the task is queued; countApps uses it for the
        // launcher query but calls getPackageManager itself for the home lookup.
        pm = getPackageManager();

        // A Handler built with no arguments binds to the looper of the current thread, which is
        // the main thread when onResume calls this.
        Handler handler = new Handler();

        // The Handler was created on the calling (main) thread, so the final post from countApps
        // lands back on that thread.
        executor.execute(() -> {
            countApps(handler);
        });
    }

    public void bindViews() {
        // Runs on every qualifying resume, so each view is looked up again and each listener is
        // set again.
        imageView1 = findViewById(R.id.top_setsumei_img);
        imageView1.setImageResource(R.mipmap.main_img);

        ripple2 = findViewById(R.id.ripple2);
        switch2 = findViewById(R.id.onoff2);

        ripple3 = findViewById(R.id.ripple3);
        textView1 = findViewById(R.id.selected_app_text);

        ripple4 = findViewById(R.id.ripple4);

        ripple5 = findViewById(R.id.ripple5);
        switchNoti5 = findViewById(R.id.img_onoff5);

        ripple6 = findViewById(R.id.ripple6);
        textView3 = findViewById(R.id.priority_text);

        // Shows the stored count at once; the background count replaces it when its post arrives.
        textView1.setText(prefs.getInt("selected_app", 0) + getString(R.string.te0012));

        // app list
        ripple3.setOnClickListener(v -> new Handler().postDelayed(
                () -> {
                    try {
                        // The zero-delay post runs this after the click dispatch returns. If the
                        // start throws, the exception is caught and the click does nothing.
                        Intent intent1 = new Intent(getApplicationContext(), AppListActivity.class);
                        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent1);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                , 0)
        );

        // Deferred in the same way; showInfoDialog only displays static layouts.
        ripple4.setOnClickListener(v -> new Handler().postDelayed(this::showInfoDialog, 0));

        // notification toggle
        switchNoti5.setChecked(prefs.getBoolean("notification", true));
        // Flips "notification" on each click. Turning it off stops NotifiService. Turning it on
        // restarts that service only when "dousatyuu" is true, and otherwise just stores the flag.
        ripple5.setOnClickListener(v -> {
            AppUtil.clickEffect(v);
            try {
                // The fallback of true matches the default that onCreate writes when the key is
                // missing.
                if (prefs.getBoolean("notification", true)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("notification", false);
                    editor.apply();
                    try {
                        AppUtil.stopService(this, ".NotifiService");
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    switchNoti5.setChecked(false);
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("notification", true);
                    editor.apply();
                    try {
                        if (prefs.getBoolean("dousatyuu", false)) {
                            AppUtil.restartService(this, ".NotifiService");
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                    switchNoti5.setChecked(true);
                }
            } catch (Exception e) {
                e.getStackTrace();
            }
        });

        // priority
        if (prefs.getInt("priority", 5) == 1) {
            // A stored priority from 1 to 5 selects te66 to te70; any other value leaves the text
            // as the layout set it.
            textView3.setText(getString(R.string.te66));
        } else if (prefs.getInt("priority", 5) == 2) {
            textView3.setText(getString(R.string.te67));
        } else if (prefs.getInt("priority", 5) == 3) {
            textView3.setText(getString(R.string.te68));
        } else if (prefs.getInt("priority", 5) == 4) {
            textView3.setText(getString(R.string.te69));
        } else if (prefs.getInt("priority", 5) == 5) {
            textView3.setText(getString(R.string.te70));
        }

        ripple6.setOnClickListener(v -> new Handler().postDelayed(
                () -> {
                    AppUtil.clickEffect(v);
                    try {
                        String[] sitems = {getString(R.string.te66), getString(R.string.te67), getString(R.string.te68), getString(R.string.te69), getString(R.string.te70)};
                        // The list index is the priority minus one. For example, a stored 5 checks
                        // index 4 (te70), and picking index i below stores i + 1.
                        int checkedItem = prefs.getInt("priority", 5) - 1;
                        new AlertDialog.Builder(mainThis, R.style.MyDialogStyle)
                                .setTitle(getString(R.string.te65))
                                .setSingleChoiceItems(sitems, checkedItem, (dialog1, item) -> new Handler().postDelayed(
                                        () -> {
                                            try {
                                                SharedPreferences.Editor editor;
                                                if (item == 0) {
                                                    editor = prefs.edit();
                                                    editor.putInt("priority", 1);
                                                    editor.apply();
                                                    textView3.setText(getString(R.string.te66));
                                                } else if (item == 1) {
                                                    editor = prefs.edit();
                                                    editor.putInt("priority", 2);
                                                    editor.apply();
                                                    textView3.setText(getString(R.string.te67));
                                                } else if (item == 2) {
                                                    editor = prefs.edit();
                                                    editor.putInt("priority", 3);
                                                    editor.apply();
                                                    textView3.setText(getString(R.string.te68));
                                                } else if (item == 3) {
                                                    editor = prefs.edit();
                                                    editor.putInt("priority", 4);
                                                    editor.apply();
                                                    textView3.setText(getString(R.string.te69));
                                                } else if (item == 4) {
                                                    editor = prefs.edit();
                                                    editor.putInt("priority", 5);
                                                    editor.apply();
                                                    textView3.setText(getString(R.string.te70));
                                                }
                                            } catch (Exception e) {
                                                e.getStackTrace();
                                            }
                                            // Runs even when the write above threw. Both flags are
                                            // read with true as the fallback here, and
                                            // NotifiService is restarted only when both are true.
                                            if (prefs.getBoolean("dousatyuu", true) && prefs.getBoolean("notification", true)) {
                                                AppUtil.restartService(this, ".NotifiService");
                                            }
                                            // A single-choice list does not close the dialog on a
                                            // pick, so it is dismissed here after the new value is
                                            // stored.
                                            dialog1.dismiss();
                                        }
                                        , 0))
                                .setNegativeButton(getText(R.string.te2027), null).show();
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
                , 0)
        );

        // The switch mirrors "dousatyuu" at bind time; after that, toggleDetect keeps the switch
        // and the flag in step on each click.
        switch2.setChecked(prefs.getBoolean("dousatyuu", false));
        ripple2.setOnClickListener(v -> {
            AppUtil.clickEffect(v);
            toggleDetect();
        });
    }

    /**
     * Flips "dousatyuu" and updates switch2 to match. When turning it off, DetectService is
     * restarted rather than stopped, and NotifiService is stopped. When turning it on,
     * DetectService is restarted, and NotifiService too when "notification" is true.
     */
    public void toggleDetect() {
        if (prefs.getBoolean("dousatyuu", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("dousatyuu", false);
            editor.apply();
            switch2.setChecked(false);
            try {
                // In this branch each service call has its own try, so a failure restarting
                // DetectService still lets NotifiService be stopped. The calls in the other branch
                // are not wrapped, so a throw there reaches the click listener.
                AppUtil.restartService(this, ".DetectService");
            } catch (Exception e) {
                e.getStackTrace();
            }

            try {
                AppUtil.stopService(this, ".NotifiService");
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("dousatyuu", true);
            editor.apply();
            switch2.setChecked(true);
            AppUtil.restartService(this, ".DetectService");

            if (prefs.getBoolean("notification", true)) {
                AppUtil.restartService(this, ".NotifiService");
            }
        }
    }

    private void checkReviewTime() {
        // 1800000 ms is 30 minutes. "reviewtime2" is set once in onCreate, when the key is first
        // missing, and is not changed here. If the first launch was at time t, every resume after
        // t + 30 min asks for the flow until "reviewzumi_new" is true.
        if (!prefs.getBoolean("reviewzumi_new", false) && prefs.getLong("reviewtime2", System.currentTimeMillis()) < System.currentTimeMillis() - 1800000) {
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                // The flag is written only inside the inner callback, reached when
                // task.isSuccessful() is true. Otherwise the check repeats on a later resume.
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    // The flag is written when the launched flow completes, without looking at
                    // that flow's result.
                    Task<Void> flow = manager.launchReviewFlow(mainThis, reviewInfo);
                    flow.addOnCompleteListener(flowresult -> {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("reviewzumi_new", true);
                        editor.apply();
                    });
                }
            });
        }
    }

    public void showInfoDialog() {
        LayoutInflater inflater = LayoutInflater.from(mainThis);

        // Both layouts are inflated with no parent because AlertDialog attaches them itself
        // through setView and setCustomTitle.
        View dialogView = inflater.inflate(R.layout.arc_dialog_auto_save_new, null);
        View titleView = inflater.inflate(R.layout.dialog_custom_title, null);

        TextView titleText = titleView.findViewById(R.id.title);
        titleText.setText(getString(R.string.te500));

        new AlertDialog.Builder(this, R.style.MyDialogStyle)
                .setView(dialogView)
                .setCustomTitle(titleView)
                .setPositiveButton(getText(R.string.te2027), null).create().show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appcontext = getApplicationContext();
        mainThis = this;

        setContentView(R.layout.arc_main_new);
        setSupportActionBar(findViewById(R.id.my_toolbar));
        if (getSupportActionBar() != null) {
            // show the custom action bar view
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar_layout);
        }
        // Every method that reads prefs depends on this assignment, which is why it runs before
        // anything else can touch them.
        prefs = getSharedPreferences("app", MODE_MULTI_PROCESS);

        // Defaults are written only for keys that are missing, so values the user already chose
        // survive; all the defaults go out in a single apply.
        SharedPreferences.Editor editor = prefs.edit();

        if (!prefs.contains("notification")) {
            editor.putBoolean("notification", true);
        }
        if (!prefs.contains("dousatyuu")) {
            editor.putBoolean("dousatyuu", false);
        }
        if (!prefs.contains("selected_app")) {
            editor.putInt("selected_app", 0);
        }
        if (!prefs.contains("priority")) {
            editor.putInt("priority", 5);
        }
        if (!prefs.contains("reviewtime2")) {
            // Stores the first-launch time, which starts the 30-minute wait that checkReviewTime
            // checks against.
            editor.putLong("reviewtime2", System.currentTimeMillis());
        }

        editor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_policy) {
            Intent intent = new Intent(this, PrivacyActivityNew.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            return true;
        }

        if (id == R.id.action_hdm) {
            try {
                // Opens a store search for a publisher; if no app can handle the address, the
                // exception is caught and the item still counts as handled.
                Uri uri = Uri.parse("market://search?q=pub:Example Apps");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            } catch (Exception e) {
                e.getStackTrace();
            }
            return true;
        }

        if (id == R.id.action_share) {
            try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // The shared text is the app name, a newline, and the store details address built
                // from this package's name.
                intent.putExtra(Intent.EXTRA_TEXT, getResources().getText(R.string.app_name).toString() + "\n" + "https://play.google.com/store/apps/details?id=" + getPackageName());
                intent.setType("text/plain");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(Intent.createChooser(intent, getResources().getText(R.string.te300).toString()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        // Any other item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor editor = prefs.edit();
        // This key is set true in onResume and false here, so it holds true only while this screen
        // is between those two calls.
        editor.putBoolean("main_hyoujityuu", false);
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("main_hyoujityuu", true);
        editor.apply();
        Intent intent_ps;
        // On API 33 and above, the check passes true as its last argument. If that check needs a
        // permission, the intent also asks for notification. Otherwise, a second check passes
        // false, and a permission screen without the notification extras is used only when that
        // check fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && PermissionUtils.isPermissionNeeded(appcontext, false, true, true, false, false, false, false, false, "", true)) {
            intent_ps = new Intent(appcontext, MP_PermissionActivity.class);
            intent_ps.putExtra("notification", true);
            intent_ps.putExtra("notification_desc", getString(R.string.mp_setsumei_notification));
        } else {
            if (!PermissionUtils.isPermissionNeeded(appcontext, false, true, true, false, false, false, false, false, "", false)) {
                // Views are bound before the count starts, so textView1 exists when countApps
                // posts its update.
                bindViews();
                // The fallback here is true. Each service is started only when AppUtil does not
                // report it as already running.
                if (prefs.getBoolean("dousatyuu", true)) {
                    if (!AppUtil.isServiceRunning(appcontext, "DetectService")) {
                        startService(new Intent(getApplicationContext(), DetectService.class));
                    }
                    if (prefs.getBoolean("notification", true)) {
                        if (!AppUtil.isServiceRunning(appcontext, "NotifiService")) {
                            startService(new Intent(getApplicationContext(), NotifiService.class));
                        }
                    }
                }
                try {
                    // Only the queuing of the task is guarded here; errors inside the count are
                    // caught within countApps itself.
                    loadAppsInBackground();
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // Returning skips the permission redirect below, which is reached only when a
                // permission is still needed.
                checkReviewTime();
                return;
            }
            intent_ps = new Intent(appcontext, MP_PermissionActivity.class);
        }
        // Both permission paths share these extras and pass this activity's class name to the
        // permission screen.
        intent_ps.putExtra("usage", true);
        intent_ps.putExtra("usage_desc", getString(R.string.mp_setsumei6));
        intent_ps.putExtra("system", true);
        intent_ps.putExtra("system_desc", getString(R.string.mp_setsumei5));
        intent_ps.putExtra("class_name", "jp.gartenia.android.autorotatecontrolpro.AutoRotateMainActivityNew");
        intent_ps.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent_ps);
        // Closes this screen after the permission screen has been started.
        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown refuses new tasks, but a count that is already running still finishes and posts
        // its update.
        executor.shutdown();
    }
}
