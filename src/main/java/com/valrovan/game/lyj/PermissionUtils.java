/*
 * Static helpers that check and request external storage access through the support library. They
 * can also re-ask for whatever is still missing, or open the app's settings page when a request
 * can no longer be shown, and they build a warning dialog from string resources looked up by name.
 * The shared permissions array starts as write only. On API 16 and above,
 * CheckReadWritePermissions and RequestReadWritePermissions first widen it to write plus read, and
 * RequestLeftPermission uses whichever set is current. RequestLeftPermission reports its outcome
 * through static flags on MainActivity.
 */
package com.valrovan.game.lyj;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionUtils {

    /**
     * Starts with write only; AddAdditionalPermission replaces it with write plus read.
     */
    private static String [] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Request code sent by both request paths here; the activity's permission result callback
     * receives it.
     */
    public static  final int CODE_MULTI_PERMISSION = 100;

    public static boolean CheckReadWritePermissions(Activity activity)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AddAdditionalPermission();
        }

        return CheckPermissionAllGranted(activity, PermissionUtils.permissions);
    }

    public static void RequestReadWritePermissions(Activity activity)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AddAdditionalPermission();
        }

        ActivityCompat.requestPermissions(activity, PermissionUtils.permissions, CODE_MULTI_PERMISSION);
    }

    /**
     * READ_EXTERNAL_STORAGE was added in API 16, matching this annotation and the callers' version
     * checks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private static void AddAdditionalPermission()
    {
        ArrayList<String> list = new ArrayList<>();
        list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        // toArray fills the current array when it already has two slots and otherwise returns a
        // new two-element one, so repeated calls always leave write and read.
        PermissionUtils.permissions = list.toArray(PermissionUtils.permissions);
    }

    public static boolean CheckPermissionAllGranted(Activity activity, String [] permissions)
    {
        // Stops at the first permission not granted; an empty array counts as all granted.
        for(String permission : permissions)
        {
            int hasPermission = ContextCompat.checkSelfPermission(activity, permission);
            if(hasPermission != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }

        return true;
    }

    public static boolean HasPermission(Activity activity, String permission)
    {
        int hasPermission = ContextCompat.checkSelfPermission(activity, permission);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) return true;
        return false;
    }

    public static boolean ShouldShowRequestPermissionRationale(Activity activity, String permission)
    {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
    public static void RequestPermissions(Activity activity, String [] permissions, int requestCode)
    {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void RequestLeftPermission(Activity activity)
    {
        String [] left_array = new String[0];
        ArrayList<String> leftlist = new ArrayList<>();
        ArrayList<String> banlist = new ArrayList<>();

        leftlist.clear();
        banlist.clear();

        // A denied permission with no rationale to show is treated as blocked. That check is also
        // false for a permission never asked, so this expects an earlier request.
        for(String p : PermissionUtils.permissions)
        {
            int hasPermission = ContextCompat.checkSelfPermission(activity, p);
            if(hasPermission != PackageManager.PERMISSION_GRANTED)
            {
                leftlist.add(p);
                if(!ActivityCompat.shouldShowRequestPermissionRationale(activity, p))
                {
                    banlist.add(p);
                }
            }
        }

        // Any blocked permission wins: the flag is set and settings open, with no request for the
        // rest.
        if(banlist.size() > 0)
        {
            MainActivity.bRequestPermissionOut = true;
            PermissionUtils.OpenSettingView(activity);
            return;
        }

        if(leftlist.size() > 0)
        {
            // toArray into the empty array returns a new array sized to the list.
            left_array = leftlist.toArray(left_array);
            ActivityCompat.requestPermissions(activity, left_array, PermissionUtils.CODE_MULTI_PERMISSION);
        }
        else
        {
            // Nothing is missing, so the granted flag is set instead of requesting.
            MainActivity.bPermissionAllow = true;
        }
    }

    public static void OpenSettingView(Activity activity)
    {
        // Opens this app's details page in Settings through a package URI; the flags start it as a
        // separate task kept out of history and recents.
        Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        it.addCategory(Intent.CATEGORY_DEFAULT);
        it.setData(Uri.parse("package:" + activity.getPackageName()));

        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(it);
    }

    public static void ShowWarnAlerDialog (Activity activity, DialogInterface.OnClickListener listener)
    {
        // Strings are found by name at runtime. getIdentifier returns 0 for an unknown name, and
        // getString then throws Resources.NotFoundException.
        int resId = activity.getResources().getIdentifier("authorize_please", "string", activity.getPackageName());
        String content = activity.getString(resId);
        // The notice goes to AndroidTools.showErrorMsg before the dialog is built.
        AndroidTools.showErrorMsg(content);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        int titleId = activity.getResources().getIdentifier("warn", "string", activity.getPackageName());
        String strtitle = activity.getString(titleId);
        int contentId = activity.getResources().getIdentifier("warn_content_moudle", "string", activity.getPackageName());
        String strcontent = activity.getString(contentId);
        int strconfirmId = activity.getResources().getIdentifier("warn_confirm_moudle", "string", activity.getPackageName());
        String strconfirm = activity.getString(strconfirmId);

        builder.setTitle(strtitle);
        builder.setMessage(strcontent);
        // Only a positive button is set, and its click goes to the caller's listener.
        builder.setPositiveButton(strconfirm, listener);
        builder.show();
    }
}
