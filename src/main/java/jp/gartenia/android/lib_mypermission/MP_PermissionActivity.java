/*
 * Runs a stepwise permission screen and forwards the user to another activity once every requested
 * permission is granted. onCreate reads from the launching Intent which permissions to ask for,
 * their description texts, an optional access package and the name of the class to open
 * afterwards. It then either shows the layout or starts that class and finishes. Each onResume
 * checks again through PermissionUtils.isPermissionNeeded. refreshViews numbers the requested rows
 * and makes only the first still-missing one clickable, and its click handler restarts
 * MP_PermissionAutobackService with an extra naming that permission before opening the runtime
 * dialog or a system settings screen. State is shared through static fields here, static
 * overlay-watch fields in PermissionUtils, and the "mp" preferences that remember which runtime
 * requests have already been made.
 */
package jp.gartenia.android.lib_mypermission;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;

import base.BaseActivity;
import notification.PermissionHelper;

public class MP_PermissionActivity extends BaseActivity {

    /**
     * Static, so the value outlives this instance and is shared by every instance; onCreate
     * overwrites it from the "class_name" extra, which may be null when the extra is absent.
     */
    public static String className = "";
    /**
     * Set only when className is non-empty and Class.forName resolves it. Otherwise it keeps
     * whatever an earlier launch stored, because it is static and never reset here.
     */
    public static Class<?> targetClass = null;
    /**
     * Time in milliseconds of the last forward to targetClass. onCreate and onResume compare
     * against it so that a second forward within 100 ms of the first is skipped, across all
     * instances.
     */
    public static long lastLaunchTime = 0;

    /**
     * For each permission the screen keeps five views: the row, a number badge, a Lottie
     * animation, a title and a description. refreshViews looks them all up again on every call.
     */
    public LinearLayout overlayRow;
    public TextView overlayNumber;
    public LottieAnimationView overlayAnim;
    public LinearLayout usageRow;
    public TextView usageNumber;
    public LottieAnimationView usageAnim;
    public LinearLayout systemRow;
    public TextView systemNumber;
    public LottieAnimationView systemAnim;
    public LinearLayout accessRow;
    public TextView accessNumber;
    public LottieAnimationView accessAnim;
    public TextView overlayTitle;
    public TextView usageTitle;
    public TextView systemTitle;
    public TextView accessTitle;
    public TextView overlayDescText;
    public TextView usageDescText;
    public TextView systemDescText;
    public TextView accessDescText;
    public LinearLayout storageRow;
    public TextView storageNumber;
    public LottieAnimationView storageAnim;
    public TextView storageTitle;
    public TextView storageDescText;
    public LinearLayout locationRow;
    public TextView locationNumber;
    public LottieAnimationView locationAnim;
    public TextView locationTitle;
    public TextView locationDescText;
    public LinearLayout bluetoothRow;
    public TextView bluetoothNumber;
    public LottieAnimationView bluetoothAnim;
    public TextView bluetoothTitle;
    public TextView bluetoothDescText;
    public LinearLayout manageStorageRow;
    public TextView manageStorageNumber;
    public LottieAnimationView manageStorageAnim;
    public TextView manageStorageTitle;
    public TextView manageStorageDescText;
    public LinearLayout notificationRow;
    public TextView notificationNumber;
    public LottieAnimationView notificationAnim;
    public TextView notificationTitle;
    public TextView notificationDescText;
    /**
     * Replaced by a new dialog on each showAccessDialog call; the OK and Cancel listeners close
     * whichever dialog is stored here at click time.
     */
    public AlertDialog dialog;
    public Button okButton;
    public Button cancelButton;
    public TextView accessText;
    /**
     * Obtained only when the overlay watcher is first registered, so it is null until
     * requestOverlayPermission has run past its granted check. onOpChanged and onDestroy both use
     * it.
     */
    public AppOpsManager appOpsManager;
    /**
     * Stays null until requestOverlayPermission registers it. A non-null value stops later calls
     * from registering a second watcher and tells onDestroy there is something to stop.
     */
    public AppOpsManager.OnOpChangedListener opChangedListener = null;

    /**
     * Each need flag comes from a boolean extra of the same name, defaulting to false. A false
     * flag hides that row and removes it from the step numbering and from the active-row choice.
     */
    public boolean needNotification = false;
    public boolean needOverlay = false;
    public boolean needUsage = false;
    public boolean needSystem = false;
    public boolean needAccess = false;
    public boolean needBluetooth = false;
    public boolean needManageExternalStorage = false;
    /**
     * These start as empty strings, but onCreate replaces them with getStringExtra results, which
     * are null when an extra is missing; TextView.setText(null) then shows an empty text.
     */
    public String notificationDesc = "";
    public String overlayDesc = "";
    public String usageDesc = "";
    public String systemDesc = "";
    public String accessDesc = "";
    /**
     * Shown only inside the access dialog, separate from accessDesc, which is the text under the
     * row itself.
     */
    public String accessDescDialog = "";
    /**
     * Package name handed to PermissionUtils.hasAccessPermission, to openAccessSettings and, as
     * "access_package", to the service when the access step is confirmed.
     */
    public String accessPackage = "";
    public String bluetoothDesc = "";
    public String manageExternalStorageDesc = "";
    public boolean needStorage = false;
    public boolean needLocation = false;
    public String storageDesc = "";
    public String locationDesc = "";

    /**
     * Opened in onCreate on the "mp" file; click handlers read the *_syokaizumi flags from it and
     * onRequestPermissionsResult writes them.
     */
    public SharedPreferences prefs = null;

    /**
     * The overlay step needs the app-op watcher set up before settings open, so the click only
     * delegates to requestOverlayPermission.
     */
    private void onOverlayClick(View v) {
        requestOverlayPermission();
    }

    /**
     * Restarts the service with the "usage" extra, then opens the usage-access settings list; no
     * package data is attached to that intent, unlike the write-settings and overlay screens.
     */
    private void onUsageClick(View v) {
        try {
            // Stopping first ends any instance left from an earlier step, so the following start
            // delivers only this step's extra to a fresh start.
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            stopService(i);
        } catch (Exception e) {
            // Each failure is caught on its own so that a failed stop or start still lets the
            // settings screen open.
            e.getStackTrace();
        }
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            i.putExtra("usage", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // Launched with NEW_TASK and CLEAR_TASK, so the settings screen starts in its own task
            // with any earlier activities in that task cleared.
            Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Same stop, start, open sequence as the usage step, but with the "system" extra and the
     * write-settings screen scoped to this package through a "package:" URI.
     */
    private void onSystemClick(View v) {
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            stopService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            i.putExtra("system", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Picks one of three actions for the storage runtime permission, using request code 100, which
     * onRequestPermissionsResult maps back to "storage_syokaizumi". Example: on the first tap the
     * flag is false, so the system dialog appears; after a denial the flag is true and the
     * rationale check returns true, so the dialog appears again. Once the rationale check returns
     * false after the first request, the app-details settings page opens instead.
     */
    private void onStorageClick(View v) {
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            stopService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            i.putExtra("storage", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // The flag is needed because shouldShowRequestPermissionRationale also returns false
        // before any request has been made; without it a first-time user would be sent to settings
        // instead of seeing the dialog.
        if (prefs.getBoolean("storage_syokaizumi", false) == false) {
            try {
                PermissionHelper.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            if (PermissionHelper.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                try {
                    PermissionHelper.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                // Reached only after at least one request has been made and the system no longer
                // offers a rationale, which is when a further request would not show the dialog.
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Uri.fromParts("package", name, null) builds the same "package:" URI that
                    // other handlers build with Uri.parse.
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors the storage step for ACCESS_FINE_LOCATION, with request code 101 and the
     * "location_syokaizumi" flag; the service extra is "location".
     */
    private void onLocationClick(View v) {
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            stopService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            i.putExtra("location", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // False until onRequestPermissionsResult has seen code 101 at least once, so the first tap
        // always shows the system dialog.
        if (prefs.getBoolean("location_syokaizumi", false) == false) {
            try {
                PermissionHelper.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 101);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            if (PermissionHelper.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION")) {
                try {
                    PermissionHelper.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 101);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * Mirrors the storage step for BLUETOOTH_CONNECT, using request code 102 and the
     * "bluetooth_syokaizumi" flag; the service extra is "bluetooth".
     */
    private void onBluetoothClick(View v) {
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            stopService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            i.putExtra("bluetooth", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // Only the first request is made without checking the rationale; afterwards the rationale
        // answer chooses between asking again and opening app details.
        if (prefs.getBoolean("bluetooth_syokaizumi", false) == false) {
            try {
                PermissionHelper.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 102);
            } catch (Exception e) {
                e.getStackTrace();
            }
        } else {
            if (PermissionHelper.shouldShowRequestPermissionRationale(this, "android.permission.BLUETOOTH_CONNECT")) {
                try {
                    PermissionHelper.requestPermissions(this, new String[]{"android.permission.BLUETOOTH_CONNECT"}, 102);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                try {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }

    /**
     * All-files access has no runtime dialog, so after the service restart this always opens the
     * matching per-app settings screen.
     */
    private void onManageStorageClick(View v) {
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            stopService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            i.putExtra("manage_external_storage", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            // The package URI makes the screen open on this app's own toggle.
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * The access step first shows a confirmation dialog; the service restart and the settings
     * launch happen only from its OK button.
     */
    private void onAccessClick(View v) {
        showAccessDialog(this);
    }

    /**
     * Restarts the service with "notification", then uses the same first-request, rationale and
     * settings logic as the storage step with request code 103, but only where POST_NOTIFICATIONS
     * is a runtime permission.
     */
    private void onNotificationClick(View v) {
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            stopService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            i.putExtra("notification", true);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        // TIRAMISU is API 33. Below it POST_NOTIFICATIONS cannot be requested at runtime, so the
        // else branch goes straight to app details.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // "notification_syokaizumi" is written by onRequestPermissionsResult for code 103.
            if (prefs.getBoolean("notification_syokaizumi", false) == false) {
                try {
                    PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 103);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            } else {
                if (PermissionHelper.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) {
                    try {
                        PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 103);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                } else {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }
        } else {
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
    }

    /**
     * Watcher callback that reacts only to the overlay op of this package. It flips
     * PermissionUtils.overlayWatching; when the flip lands on true, it stamps overlayCheckTime and
     * unregisters the watcher. Example: requestOverlayPermission leaves the flag false, so the
     * first matching change sets it true, records the time and stops watching.
     */
    private void onOpChanged(String op, String pkg) {
        // The watch was registered with a null package, so changes from every package arrive here
        // and must be filtered.
        if (getPackageName().equals(pkg) && "android:system_alert_window".equals(op)) {
            // The assignment inside the condition both stores the flipped value and tests it; the
            // body runs only on a false-to-true flip.
            if ((PermissionUtils.overlayWatching = !PermissionUtils.overlayWatching)) {
                PermissionUtils.overlayCheckTime = System.currentTimeMillis();
                // The listener object stays in opChangedListener after this, so onDestroy may call
                // stopWatchingMode on it a second time.
                appOpsManager.stopWatchingMode(opChangedListener);
            }
        }
    }

    /**
     * Builds the access dialog from mp_access_dialog with accessDescDialog as its text. OK closes
     * it, restarts the service with "access" and the access package, then opens the access
     * settings; Cancel only closes it.
     */
    public void showAccessDialog(Context context) {
        LayoutInflater factory = LayoutInflater.from(context);
        // Inflated with a null parent because the dialog supplies its own window.
        final View access_dialog = factory.inflate(LayoutRes.mp_access_dialog, null);

        final AlertDialog.Builder accessDialog = new AlertDialog.Builder(context);

        okButton = access_dialog.findViewById(IdRes.ok_btn);
        cancelButton = access_dialog.findViewById(IdRes.cancel_btn);
        accessText = access_dialog.findViewById(IdRes.access_text);
        accessText.setText(accessDescDialog);
        accessDialog.setView(access_dialog);
        dialog = accessDialog.create();
        // Clearing the window background to transparent leaves only what the inflated layout draws
        // itself.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back press and outside taps may dismiss it, with the same effect as Cancel: nothing is
        // started.
        dialog.setCancelable(true);

        dialog.show();

        // Listeners are attached after show(), but within the same main-thread call, so they are
        // in place before any tap can be handled.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the settings screen starts so the dialog does not remain
                // attached to this activity.
                dialog.dismiss();
                try {
                    Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
                    stopService(i);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    Intent i = new Intent(MP_PermissionActivity.this, MP_PermissionAutobackService.class);
                    i.putExtra("access", true);
                    // The service receives the package as well as the flag, unlike the other
                    // steps, which send only a boolean.
                    i.putExtra("access_package", accessPackage);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(i);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                // PermissionUtils.openAccessSettings opens the settings screen; it receives this
                // activity as its context.
                PermissionUtils.openAccessSettings(MP_PermissionActivity.this, accessPackage);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Rebuilds the whole screen state on every call, in three passes: hide rows that were not
     * requested, number the remaining rows, then make the first still-missing permission the only
     * active row. onResume calls it each time the user comes back, so the active step moves
     * forward as permissions are granted.
     */
    public void refreshViews() {
        overlayRow = findViewById(IdRes.ripple1);
        overlayNumber = findViewById(IdRes.text1);
        overlayAnim = findViewById(IdRes.anim1);
        usageRow = findViewById(IdRes.ripple2);
        usageNumber = findViewById(IdRes.text2);
        usageAnim = findViewById(IdRes.anim2);
        systemRow = findViewById(IdRes.ripple3);
        systemNumber = findViewById(IdRes.text3);
        systemAnim = findViewById(IdRes.anim3);
        accessRow = findViewById(IdRes.ripple4);
        accessNumber = findViewById(IdRes.text4);
        accessAnim = findViewById(IdRes.anim4);
        overlayTitle = findViewById(IdRes.text1_title);
        usageTitle = findViewById(IdRes.text2_title);
        systemTitle = findViewById(IdRes.text3_title);
        accessTitle = findViewById(IdRes.text4_title);

        overlayDescText = findViewById(IdRes.text1_setsumei);
        usageDescText = findViewById(IdRes.text2_setsumei);
        systemDescText = findViewById(IdRes.text3_setsumei);
        accessDescText = findViewById(IdRes.text4_setsumei);
        // Each description is written on every refresh from the fields filled in onCreate.
        overlayDescText.setText(overlayDesc);
        usageDescText.setText(usageDesc);
        systemDescText.setText(systemDesc);
        accessDescText.setText(accessDesc);

        storageRow = findViewById(IdRes.ripple6);
        storageNumber = findViewById(IdRes.text6);
        storageAnim = findViewById(IdRes.anim6);
        storageTitle = findViewById(IdRes.text6_title);
        storageDescText = findViewById(IdRes.text6_setsumei);
        storageDescText.setText(storageDesc);

        locationRow = findViewById(IdRes.ripple7);
        locationNumber = findViewById(IdRes.text7);
        locationAnim = findViewById(IdRes.anim7);
        locationTitle = findViewById(IdRes.text7_title);
        locationDescText = findViewById(IdRes.text7_setsumei);
        locationDescText.setText(locationDesc);

        bluetoothRow = findViewById(IdRes.ripple8);
        bluetoothNumber = findViewById(IdRes.text8);
        bluetoothAnim = findViewById(IdRes.anim8);
        bluetoothTitle = findViewById(IdRes.text8_title);
        bluetoothDescText = findViewById(IdRes.text8_setsumei);
        bluetoothDescText.setText(bluetoothDesc);

        manageStorageRow = findViewById(IdRes.ripple9);
        manageStorageNumber = findViewById(IdRes.text9);
        manageStorageAnim = findViewById(IdRes.anim9);
        manageStorageTitle = findViewById(IdRes.text9_title);
        manageStorageDescText = findViewById(IdRes.text9_setsumei);
        manageStorageDescText.setText(manageExternalStorageDesc);

        notificationRow = findViewById(IdRes.ripple10);
        notificationNumber = findViewById(IdRes.text10);
        notificationAnim = findViewById(IdRes.anim10);
        notificationTitle = findViewById(IdRes.text10_title);
        notificationDescText = findViewById(IdRes.text10_setsumei);
        notificationDescText.setText(notificationDesc);

        // GONE, rather than INVISIBLE, removes unrequested rows from the layout, so they take no
        // space.
        if (!needOverlay) {
            overlayRow.setVisibility(View.GONE);
        }
        if (!needUsage) {
            usageRow.setVisibility(View.GONE);
        }
        if (!needSystem) {
            systemRow.setVisibility(View.GONE);
        }
        if (!needAccess) {
            accessRow.setVisibility(View.GONE);
        }
        if (!needStorage) {
            storageRow.setVisibility(View.GONE);
        }
        if (!needLocation) {
            locationRow.setVisibility(View.GONE);
        }
        if (!needBluetooth) {
            bluetoothRow.setVisibility(View.GONE);
        }
        if (!needManageExternalStorage) {
            manageStorageRow.setVisibility(View.GONE);
        }
        if (!needNotification) {
            notificationRow.setVisibility(View.GONE);
        }

        // Numbers follow a fixed order that differs from the row id order: overlay, usage, system,
        // storage, location, bluetooth, manage storage, access, notification. Example: with only
        // usage, storage and notification requested, they show 1, 2 and 3. Granted rows keep their
        // number.
        int stepNumber = 0;
        if (needOverlay) {
            stepNumber = stepNumber + 1;
            overlayNumber.setText(String.valueOf(stepNumber));
        }

        if (needUsage) {
            stepNumber = stepNumber + 1;
            usageNumber.setText(String.valueOf(stepNumber));
        }

        if (needSystem) {
            stepNumber = stepNumber + 1;
            systemNumber.setText(String.valueOf(stepNumber));
        }

        if (needStorage) {
            stepNumber = stepNumber + 1;
            storageNumber.setText(String.valueOf(stepNumber));
        }

        if (needLocation) {
            stepNumber = stepNumber + 1;
            locationNumber.setText(String.valueOf(stepNumber));
        }

        if (needBluetooth) {
            stepNumber = stepNumber + 1;
            bluetoothNumber.setText(String.valueOf(stepNumber));
        }

        if (needManageExternalStorage) {
            stepNumber = stepNumber + 1;
            manageStorageNumber.setText(String.valueOf(stepNumber));
        }

        // Access is numbered after manage storage even though its views use the ripple4, text4 and
        // anim4 ids.
        if (needAccess) {
            stepNumber = stepNumber + 1;
            accessNumber.setText(String.valueOf(stepNumber));
        }

        if (needNotification) {
            stepNumber = stepNumber + 1;
            notificationNumber.setText(String.valueOf(stepNumber));
        }

        // Only the first missing permission is active; the rest are greyed out
        if (needOverlay && !PermissionUtils.hasOverlayPermission(this) && (!PermissionUtils.overlayWatching || PermissionUtils.overlayCheckTime + 20000 < System.currentTimeMillis())) {
            // Overlay is chosen only if requested, still missing, and either no change is being
            // watched or more than 20000 ms have passed since onOpChanged stamped
            // overlayCheckTime. Example: with a stamp at t and a refresh at t+5 s, overlay is
            // skipped and the next missing step is tried; at t+25 s overlay can be chosen again.
            overlayAnim.setVisibility(View.VISIBLE);
            overlayAnim.playAnimation();
            // Each branch shows only its own animation and hides the other eight with INVISIBLE,
            // so the row layout keeps its space.
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            notificationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            // The active row gets the mp_textColor and mp_rounded_textview badge; every other row
            // gets mp_textColor16 and mp_rounded_textview2.
            overlayRow.setEnabled(true);
            overlayNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor, getTheme()));
            overlayNumber.setBackgroundResource(DrawableRes.mp_rounded_textview);
            // Listeners set on other rows during earlier refreshes stay attached, so disabling
            // those rows is what stops them from responding while another step is active.
            usageRow.setEnabled(false);
            usageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            usageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            systemNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            storageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            locationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            bluetoothRow.setEnabled(false);
            bluetoothNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            bluetoothNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            manageStorageRow.setEnabled(false);
            manageStorageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            manageStorageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            notificationRow.setEnabled(false);
            notificationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            notificationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            accessNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            // Setting the listener again on each refresh replaces the one set before on this row.
            overlayRow.setOnClickListener(view -> {
                onOverlayClick(view);
            });
        } else if (needUsage && !PermissionUtils.hasUsagePermission(this)) {
            usageAnim.setVisibility(View.VISIBLE);
            usageAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            notificationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            usageRow.setEnabled(true);
            usageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor, getTheme()));
            usageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview);
            overlayRow.setEnabled(false);
            overlayNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            overlayNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            systemNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            storageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            locationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            bluetoothRow.setEnabled(false);
            bluetoothNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            bluetoothNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            manageStorageRow.setEnabled(false);
            manageStorageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            manageStorageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            notificationRow.setEnabled(false);
            notificationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            notificationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            accessNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            // Usage is the only step besides overlay whose click goes to a settings list instead
            // of a dialog or a per-package screen.
            usageRow.setOnClickListener(view -> {
                onUsageClick(view);
            });
        } else if (needSystem && !PermissionUtils.hasWriteSettingsPermission(this)) {
            systemAnim.setVisibility(View.VISIBLE);
            systemAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            notificationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            systemRow.setEnabled(true);
            systemNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor, getTheme()));
            systemNumber.setBackgroundResource(DrawableRes.mp_rounded_textview);
            overlayRow.setEnabled(false);
            overlayNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            overlayNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            usageRow.setEnabled(false);
            usageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            usageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            storageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            locationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            bluetoothRow.setEnabled(false);
            bluetoothNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            bluetoothNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            manageStorageRow.setEnabled(false);
            manageStorageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            manageStorageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            notificationRow.setEnabled(false);
            notificationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            notificationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            accessNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            // The system step's click restarts the service with "system" and opens the
            // write-settings screen for this package.
            systemRow.setOnClickListener(view -> {
                onSystemClick(view);
            });
        } else if (needStorage && !PermissionUtils.hasStoragePermission(this)) {
            storageAnim.setVisibility(View.VISIBLE);
            storageAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            notificationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            storageRow.setEnabled(true);
            storageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor, getTheme()));
            storageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview);
            overlayRow.setEnabled(false);
            overlayNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            overlayNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            usageRow.setEnabled(false);
            usageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            usageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            systemNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            locationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            bluetoothRow.setEnabled(false);
            bluetoothNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            bluetoothNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            manageStorageRow.setEnabled(false);
            manageStorageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            manageStorageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            notificationRow.setEnabled(false);
            notificationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            notificationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            accessNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            // Storage clicks may show the system dialog, so onRequestPermissionsResult runs before
            // the next onResume.
            storageRow.setOnClickListener(view -> {
                onStorageClick(view);
            });
        } else if (needLocation && !PermissionUtils.hasLocationPermission(this)) {
            locationAnim.setVisibility(View.VISIBLE);
            locationAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            notificationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            locationRow.setEnabled(true);
            locationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor, getTheme()));
            locationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview);
            overlayRow.setEnabled(false);
            overlayNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            overlayNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            usageRow.setEnabled(false);
            usageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            usageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            systemNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            storageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            bluetoothRow.setEnabled(false);
            bluetoothNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            bluetoothNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            manageStorageRow.setEnabled(false);
            manageStorageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            manageStorageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            notificationRow.setEnabled(false);
            notificationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            notificationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            accessNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            // Location clicks use request code 101.
            locationRow.setOnClickListener(view -> {
                onLocationClick(view);
            });
        } else if (needBluetooth && !PermissionUtils.hasBluetoothPermission(this)) {
            bluetoothAnim.setVisibility(View.VISIBLE);
            bluetoothAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            notificationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            bluetoothRow.setEnabled(true);
            bluetoothNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor, getTheme()));
            bluetoothNumber.setBackgroundResource(DrawableRes.mp_rounded_textview);
            overlayRow.setEnabled(false);
            overlayNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            overlayNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            usageRow.setEnabled(false);
            usageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            usageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            systemNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            storageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            locationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            manageStorageRow.setEnabled(false);
            manageStorageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            manageStorageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            notificationRow.setEnabled(false);
            notificationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            notificationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            accessNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            // Bluetooth clicks use request code 102.
            bluetoothRow.setOnClickListener(view -> {
                onBluetoothClick(view);
            });
        } else if (needManageExternalStorage && !PermissionUtils.hasManageStoragePermission(this)) {
            manageStorageAnim.setVisibility(View.VISIBLE);
            manageStorageAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            notificationAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            manageStorageRow.setEnabled(true);
            manageStorageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor, getTheme()));
            manageStorageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview);
            overlayRow.setEnabled(false);
            overlayNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            overlayNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            usageRow.setEnabled(false);
            usageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            usageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            systemNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            storageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            locationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            bluetoothRow.setEnabled(false);
            bluetoothNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            bluetoothNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            notificationRow.setEnabled(false);
            notificationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            notificationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            accessNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            // The manage-storage click always opens a settings screen, never a dialog.
            manageStorageRow.setOnClickListener(view -> {
                onManageStorageClick(view);
            });
        } else if (needAccess && !PermissionUtils.hasAccessPermission(this, accessPackage)) {
            accessAnim.setVisibility(View.VISIBLE);
            accessAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            notificationAnim.setVisibility(View.INVISIBLE);
            accessRow.setEnabled(true);
            accessNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor, getTheme()));
            accessNumber.setBackgroundResource(DrawableRes.mp_rounded_textview);
            overlayRow.setEnabled(false);
            overlayNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            overlayNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            usageRow.setEnabled(false);
            usageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            usageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            systemNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            storageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            locationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            bluetoothRow.setEnabled(false);
            bluetoothNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            bluetoothNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            manageStorageRow.setEnabled(false);
            manageStorageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            manageStorageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            notificationRow.setEnabled(false);
            notificationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            notificationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            // The access row opens a confirmation dialog instead of leaving the app directly.
            accessRow.setOnClickListener(view -> {
                onAccessClick(view);
            });
        } else if (needNotification && !PermissionUtils.hasNotificationPermission(this)) {
            notificationAnim.setVisibility(View.VISIBLE);
            notificationAnim.playAnimation();
            overlayAnim.setVisibility(View.INVISIBLE);
            usageAnim.setVisibility(View.INVISIBLE);
            systemAnim.setVisibility(View.INVISIBLE);
            storageAnim.setVisibility(View.INVISIBLE);
            locationAnim.setVisibility(View.INVISIBLE);
            bluetoothAnim.setVisibility(View.INVISIBLE);
            manageStorageAnim.setVisibility(View.INVISIBLE);
            accessAnim.setVisibility(View.INVISIBLE);
            notificationRow.setEnabled(true);
            notificationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor, getTheme()));
            notificationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview);
            overlayRow.setEnabled(false);
            overlayNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            overlayNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            usageRow.setEnabled(false);
            usageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            usageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            systemRow.setEnabled(false);
            systemNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            systemNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            storageRow.setEnabled(false);
            storageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            storageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            locationRow.setEnabled(false);
            locationNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            locationNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            bluetoothRow.setEnabled(false);
            bluetoothNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            bluetoothNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            manageStorageRow.setEnabled(false);
            manageStorageNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            manageStorageNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            accessRow.setEnabled(false);
            accessNumber.setTextColor(getResources().getColor(ColorRes.mp_textColor16, getTheme()));
            accessNumber.setBackgroundResource(DrawableRes.mp_rounded_textview2);
            // Notification clicks use request code 103 on API 33 and above.
            notificationRow.setOnClickListener(view -> {
                onNotificationClick(view);
            });
        }
    }

    /**
     * When overlay is already granted, this only sets overlayWatching true. Otherwise it registers
     * the app-op watcher once, resets overlayWatching to false so the next overlay change for this
     * package flips it to true, restarts the service with "overlay", and opens the overlay
     * settings for this package.
     */
    public void requestOverlayPermission() {
        try {
            if (PermissionUtils.hasOverlayPermission(this)) {
                PermissionUtils.overlayWatching = true;
            } else {
                // A non-null listener means a watcher was already registered by an earlier tap, so
                // a second one is not added.
                if (opChangedListener == null) {
                    appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    PermissionUtils.overlayWatching = PermissionUtils.hasOverlayPermission(this);
                    opChangedListener = (op, pkg) -> {
                        onOpChanged(op, pkg);
                    };
                    // Passing null as the package watches the overlay op for every package;
                    // onOpChanged filters for this one.
                    appOpsManager.startWatchingMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, null, opChangedListener);
                }
                // Forced false regardless of the value set just above, so the overlay row stays
                // eligible in refreshViews until onOpChanged records a change.
                PermissionUtils.overlayWatching = false;

                try {
                    Intent i = new Intent(this, MP_PermissionAutobackService.class);
                    stopService(i);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    Intent i = new Intent(this, MP_PermissionAutobackService.class);
                    i.putExtra("overlay", true);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startService(i);
                } catch (Exception e) {
                    e.getStackTrace();
                }

                try {
                    // The "package:" URI opens the overlay toggle for this app directly.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + getPackageName()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    /**
     * Reads the request from the Intent, then shows the layout only if something is still needed.
     * Otherwise it starts targetClass, at most once per 100 ms across instances, and finishes
     * without ever showing the screen.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // MODE_MULTI_PROCESS is passed so the same "mp" file is used when the activity is created;
        // the click handlers read their flags from this object.
        prefs = getSharedPreferences("mp", MODE_MULTI_PROCESS);

        Intent i = getIntent();
        // With no Intent, finish() is requested, but execution continues with every need flag left
        // at false.
        if (i != null) {
            needNotification = i.getBooleanExtra("notification", false);
            notificationDesc = i.getStringExtra("notification_desc");
            needOverlay = i.getBooleanExtra("overlay", false);
            overlayDesc = i.getStringExtra("overlay_desc");
            needUsage = i.getBooleanExtra("usage", false);
            usageDesc = i.getStringExtra("usage_desc");
            needSystem = i.getBooleanExtra("system", false);
            systemDesc = i.getStringExtra("system_desc");
            needAccess = i.getBooleanExtra("access", false);
            accessDesc = i.getStringExtra("access_desc");
            accessDescDialog = i.getStringExtra("access_desc_dialog");
            accessPackage = i.getStringExtra("access_package");
            needStorage = i.getBooleanExtra("storage", false);
            storageDesc = i.getStringExtra("storage_desc");
            needLocation = i.getBooleanExtra("location", false);
            locationDesc = i.getStringExtra("location_desc");
            needBluetooth = i.getBooleanExtra("bluetooth", false);
            bluetoothDesc = i.getStringExtra("bluetooth_desc");
            needManageExternalStorage = i.getBooleanExtra("manage_external_storage", false);
            manageExternalStorageDesc = i.getStringExtra("manage_external_storage_desc");
            // Must be a fully qualified class name for Class.forName; an empty or missing value
            // leaves targetClass unchanged.
            className = i.getStringExtra("class_name");
            if (className != null && !className.equals("")) {
                try {
                    targetClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    // A name that does not resolve only prints a trace; the previous targetClass,
                    // possibly null, is still used.
                    e.printStackTrace();
                }
            }
        } else {
            finish();
        }
        // The same ten values are passed again in onResume, so both places decide "needed" in the
        // same way.
        if (PermissionUtils.isPermissionNeeded(this, needOverlay, needUsage, needSystem, needStorage, needLocation, needBluetooth, needManageExternalStorage, needAccess, accessPackage, needNotification)) {
            // Only the layout is set here; views are looked up and filled by refreshViews, which
            // onResume calls right after onCreate.
            setContentView(LayoutRes.mp_activity_permission);
        } else {
            // Forwards only if more than 100 ms have passed since the last forward. Example: two
            // instances that both find nothing needed 50 ms apart start the target once, and the
            // second only finishes.
            if (lastLaunchTime < System.currentTimeMillis() - 100) {
                lastLaunchTime = System.currentTimeMillis();
                if (targetClass != null) {
                    Intent i2 = new Intent(this, targetClass);
                    // NEW_TASK lets the target start in its own task while this activity finishes.
                    i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i2);
                }
            }
            // Finishes even when targetClass is null, in which case nothing else is opened.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The overlay watcher holds this activity, so it ends with it.
        if (opChangedListener != null) appOpsManager.stopWatchingMode(opChangedListener);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // prefs is fetched again from the same "mp" file before each write.
            prefs = getSharedPreferences("mp", MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("storage_syokaizumi", true);
            // apply() writes asynchronously; the in-memory prefs object already holds the new
            // value for the next click.
            editor.apply();
        } else if (requestCode == 101) {
            prefs = getSharedPreferences("mp", MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("location_syokaizumi", true);
            editor.apply();
        } else if (requestCode == 102) {
            prefs = getSharedPreferences("mp", MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("bluetooth_syokaizumi", true);
            editor.apply();
        } else if (requestCode == 103) {
            prefs = getSharedPreferences("mp", MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("notification_syokaizumi", true);
            editor.apply();
        }
    }

    /**
     * Runs on the first display and on every return from a dialog or settings screen. It stops the
     * service started by the last click, then checks again whether any permission is missing. If
     * so it refreshes the rows; if not it forwards to targetClass, subject to the same 100 ms
     * check as onCreate, and finishes.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            Intent i = new Intent(this, MP_PermissionAutobackService.class);
            // Stopping here ends the service once the user is back on this screen, whether or not
            // the permission was granted.
            stopService(i);
        } catch (Exception e) {
            e.getStackTrace();
        }
        if (PermissionUtils.isPermissionNeeded(this, needOverlay, needUsage, needSystem, needStorage, needLocation, needBluetooth, needManageExternalStorage, needAccess, accessPackage, needNotification)) {
            // Each refresh can move the active row forward, because each check runs against the
            // current grant state.
            refreshViews();
        } else {
            if (lastLaunchTime < System.currentTimeMillis() - 100) {
                lastLaunchTime = System.currentTimeMillis();
                if (targetClass != null) {
                    Intent i2 = new Intent(this, targetClass);
                    i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i2);
                }
            }
            // Finishing here also runs onDestroy, which stops the overlay watcher if one was
            // registered.
            finish();
        }
    }
}
