/*
 * Runs the runtime permission flow for microphone, coarse location and external storage.
 * checkPermission sorts a permission into one of four outcomes: granted, needs asking, previously
 * denied with rationale, or disabled. requestPermission maps those outcomes to a system request,
 * the app settings screen, or no action. Static fields hold per-process state: which permission's
 * dialog is believed to be open, and whether location and media have each been requested once this
 * session, after which an explanatory dialog comes first. A shared preferences file records per
 * permission whether it has been asked before, which separates a first request from a permanently
 * blocked one.
 */
package com.w2.libraries.chrome.utils;

import static android.content.Context.MODE_PRIVATE;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;

public class PermissionUtil {

    /**
     * Request codes passed to the system so the activity's permission result callback can tell
     * which of the three requests it is answering.
     */
    private static final int REQUEST_CODE_PERMISSION_AUDIO_RECORD = 1;
    private static final int REQUEST_CODE_PERMISSION_ACCESS_COARSE_LOCATION = 2;
    private static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 3;
    private static final String PREFS_FILE_NAME = "WW_PERMISSION";


    /**
     * Name of the permission whose system dialog requestPermission last opened, or null; cleared
     * once that permission is found granted or the settings screen is opened.
     */
    private static String currentPermissionDialogPresent;
    /**
     * Inserted into the media and location explanation texts; stays "App" until setAppName is
     * called.
     */
    private static String appName = "App";
    /**
     * Both flags start true in each process and are only ever set to false, so only the first
     * request of a session skips the explanation dialog.
     */
    private static boolean firstTimeAskLocationPermissionPerSession = true;
    private static boolean firstTimeAskMediaPermissionPerSession = true;

    public static void setAppName(String name) {
        PermissionUtil.appName = name;
    }

    public interface PermissionAskListener {
        /**** Callback for when need to ask permission ****/
        void onNeedPermission();
        /**** Callback permission previously declined ****/
        void onPermissionPreviouslyDenied();
        /**** Callback for permission previously disabled ****/
        void onPermissionDisabled();
        /**** Callback permission granted ****/
        void onPermissionGranted();
    }

    /**** we need to ask runtime permission for marshmallow up when the app is getting currently installed ****/
    public static boolean isRuntimePermissionVersion() {
        // Below API 23 permissions are granted at install time, so shouldAskPermission treats
        // every permission as held.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    public static boolean shouldAskPermission(Context context, String permission) {
        // Asking is needed only on API 23 and above, and only while the permission is not yet
        // granted.
        if(isRuntimePermissionVersion() && (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)){
            return true;
        }

        // Reaching this point means the permission is held, so if its dialog was being tracked,
        // the tracking is cleared.
        if (permission == currentPermissionDialogPresent) {
            currentPermissionDialogPresent = null;
        }
        return false;
    }

    public static void checkPermission(final Context context, String permission, PermissionAskListener callback){
        if(shouldAskPermission(context, permission)){
            // The context must be an Activity or the cast throws ClassCastException; rationale is
            // reported after the user has denied once without choosing never to be asked again.
            if(ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)){
                callback.onPermissionPreviouslyDenied();
            }else {
                // When there is no rationale, the stored flag separates a first request (key
                // absent, default true) from a permission the user has blocked permanently.
                if(isFirstTimeAskingPermission(context, permission)){
                    // The flag is written as false before the callback, so a later call without
                    // rationale goes to onPermissionDisabled. Example: the first call asks; if the
                    // user then blocks the permission permanently, the next call opens settings.
                    firstTimeAskingPermission(context, permission, false);
                    callback.onNeedPermission();
                }else{
                    callback.onPermissionDisabled();
                }
            }
        } else {
            callback.onPermissionGranted();
        }
    }

    public static void requestPermission(final Activity activity, final String permission, final int requestCode) {

        checkPermission(activity, permission, new PermissionAskListener() {
            @Override public void onNeedPermission() {
                // The dialog is tracked once the request is issued; the user's answer arrives
                // later through the activity, not here.
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                currentPermissionDialogPresent = permission;
            }
            @Override public void onPermissionPreviouslyDenied() {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                currentPermissionDialogPresent = permission;
            }
            @Override public void onPermissionDisabled() {
                // A permanently blocked permission can only be turned on from system settings, so
                // the app details screen is opened and no dialog is tracked as pending.
                goToAppSettings(activity);
                currentPermissionDialogPresent = null;
            }
            @Override public void onPermissionGranted() {
                currentPermissionDialogPresent = null;
            }

        });

    }


    public static boolean isSomePermissionDialogPresent() {

        // True while requestPermission has an open system dialog that has not since been cleared
        // by a granted check or a redirect to settings.
        return currentPermissionDialogPresent != null;
    }

    /**** returns true if it should show rationale ****/
    public static boolean shouldShowRequestPermissionRationale(Context context, String permission) {
        // False below API 23 or when the permission is already granted, whatever the system would
        // report as rationale.
        return(shouldAskPermission(context, permission) && ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission));
    }

    /**** Callback when permission previously disabled e.g show settings dialog ****/
    public static void goToAppSettings(Activity activity) {
        // Opens this app's details page in system settings, found by a package URI built from the
        // activity's package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime){
        SharedPreferences sharedPreference =  context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
        // Keyed by the permission string itself in the shared preferences file; apply writes the
        // change to disk asynchronously.
        sharedPreference.edit().putBoolean(permission,isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission){
        // An absent key counts as true, so every permission starts out as a first-time request.
        return context.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE).getBoolean(permission, true);
    }


    public static void requestMicrophonePermission(final Context context) {

        // This explanation dialog is always shown, with no per-session shortcut, and the system
        // request only follows the positive button. The context must be an Activity for the cast
        // in the button handler.
        String message = LocaManager.getInstance().formatSng(context, R.string.microphone_permission_dialog_text);
        String positiveButtonText = LocaManager.getInstance().formatSng(context, R.string.next);
        String title = LocaManager.getInstance().formatSng(context, R.string.permission_required);
        AlertDialog alertDialog = getAlertDialog(context, message, title);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestPermission((Activity) context, Manifest.permission.RECORD_AUDIO, REQUEST_CODE_PERMISSION_AUDIO_RECORD);
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public static boolean checkMediaAndLocationPermission(Activity activity){
        // Location is checked first, and storage only once location is held, so each call starts
        // at most one request and returns true only when both permissions are held. Example: with
        // location granted and storage not, this requests storage and returns false.
        if(shouldAskPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            requestLocationPermission(activity);
            return false;
        }else if(shouldAskPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            requestMediaPermission(activity);
            return false;
        }else{
            return true;
        }
    }

    public static void requestMediaPermission(final Activity activity) {

        // The first media request in a session goes straight to the system flow; later ones show a
        // dialog naming the app before repeating the request.
        if(firstTimeAskMediaPermissionPerSession){
            firstTimeAskMediaPermissionPerSession = false;
            requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
        }else {
            String message = LocaManager.getInstance()
                    .formatSng(activity.getResources().getString(R.string.media_permission_dialog_text), appName);
            String positiveButtonText = LocaManager.getInstance().formatSng(activity, R.string.next);
            String title = LocaManager.getInstance().formatSng(activity, R.string.permission_required);
            AlertDialog alertDialog = getAlertDialog(activity, message, title);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE);
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    public static void requestLocationPermission(final Activity activity){

        // Follows the same per-session pattern as requestMediaPermission, with its own flag so
        // location and media are counted separately.
        if(firstTimeAskLocationPermissionPerSession){
            firstTimeAskLocationPermissionPerSession = false;
            requestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_CODE_PERMISSION_ACCESS_COARSE_LOCATION);
        }else {
            String message = LocaManager.getInstance()
                    .formatSng(activity.getResources().getString(R.string.location_permission_dialog_text), appName);
            String positiveButtonText = LocaManager.getInstance().formatSng(activity, R.string.next);
            String title = LocaManager.getInstance().formatSng(activity, R.string.permission_required);
            AlertDialog alertDialog = getAlertDialog(activity, message, title);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    requestPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_CODE_PERMISSION_ACCESS_COARSE_LOCATION);
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    private static AlertDialog getAlertDialog(Context context, String message, String title){
        // Back presses and outside touches cannot cancel the dialog, so the only way out is the
        // positive button the caller attaches.
        AlertDialog alertDialog = new AlertDialog.Builder(context).setMessage(message).create();
        alertDialog.setTitle(title);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }



}
