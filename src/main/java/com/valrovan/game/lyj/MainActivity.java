/*
 * Serves as the Android activity behind a Unity game: it starts a native library before base
 * setup, keeps the screen immersive, and forwards lifecycle events to one AndroidTools instance.
 * Its public methods cover permissions, dialogs, photos, voice recording, brightness, volume,
 * package info, APK install, restart and asset reading. Results that arrive later, such as button
 * presses and permission outcomes, go back as JSON through AndroidTools.sendUnityMessage with a
 * UnityCallbackEvent. State is shared between calls in three places: the static permission flags,
 * apkPath between ReinstallApplication and onActivityResult, and assetManager, which onCreate must
 * set before any asset read can succeed.
 */
package com.valrovan.game.lyj;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.valrovan.unityplugins.ValroVanSdkUnityActivity;

import io.github.noodle1983.Boostrap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends ValroVanSdkUnityActivity {
    
    /**
     * Request code for every request made through RequestPermission and RequestMultiPermission;
     * onRequestPermissionsResult sends this code to the branch that returns raw results as JSON.
     */
    public static final int CUSTOM_MULTI_PERMISSION_REQUEST = 1100;
    /**
     * Request code for the unknown-sources settings screen opened by ReinstallApplication;
     * onActivityResult matches it to resume the install.
     */
    public static final int INSTALL_PACKAGE_REQUEST_CODE = 1200;

    /**
     * Static, so shared across activity instances; it becomes true once read/write storage is
     * found granted and is read back through isAllowPermission.
     */
    public static boolean bPermissionAllow = false;
    /**
     * When true, the next onResume re-checks storage permissions once and clears it; this class
     * only reads and resets it, never sets it true.
     */
    public static boolean bRequestPermissionOut = false;

    /**
     * Receives onCreate, onStart, onStop and onDestroy from this activity and serves the
     * clipboard, battery, wifi, photo-parameter, shake and battery-listen calls below.
     */
    private AndroidTools androidTools = new AndroidTools();

    /**
     * Kept by ReinstallApplication so the install can be started again from onActivityResult after
     * the user returns from the settings screen.
     */
    private String apkPath = null;
    /**
     * Null until onCreate runs; every asset method checks it and yields null or false while it is
     * unset.
     */
    protected AssetManager assetManager = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.w("Unity", "Boostrap.InitNativeLibBeforeUnityPlay" + getApplication().getApplicationContext().getFilesDir().getPath());
        // Runs with the internal files directory before super.onCreate, so it completes before the
        // base activity does any of its own setup.
        Boostrap.InitNativeLibBeforeUnityPlay(getApplication().getApplicationContext().getFilesDir().getPath());
        super.onCreate(savedInstanceState);
        
        assetManager = this.getAssets();
        if(assetManager == null){
            Log.e("Unity", "Can Not Get Android Activity AssetManager");
        }
        
        // Applied here and again in onResume and onWindowFocusChanged, because the system can drop
        // these visibility flags when the window loses focus, for example behind a dialog.
        HideNavigationBar();
        
        androidTools.onCreate(this);
    }

    public void RequestReadWriteExternal()
    {
        // Runtime permissions exist only from API 23; below that they are granted at install time,
        // so the flag is set without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            RequestReadWriteExternal_DoRequest();
        }else{
            bPermissionAllow = true;
        }
    }

    private void RequestReadWriteExternal_DoRequest()
    {
        // If already granted, the flag is set and no prompt appears. Otherwise the flag is cleared
        // and the request is made; it turns true later only through onRequestPermissionsResult or
        // the re-check in onResume.
        if(PermissionUtils.CheckReadWritePermissions(this)){
            bPermissionAllow = true;
        }
        else{
            bPermissionAllow = false;

            PermissionUtils.RequestReadWritePermissions(this);
        }
    }
    
    public boolean HasPermission(String permission)
    {
        return PermissionUtils.HasPermission(this, permission);
    }
    
    public boolean HasMultiPermission(String[] permissions)
    {
        // Returns false at the first missing permission; an empty array has nothing to fail, so it
        // returns true.
        for(String permission : permissions){
            if(!PermissionUtils.HasPermission(this, permission))
            {
                return false;
            }
        }
        return true;
    }
    
    public boolean ShouldShowRequestPermissionRationale(String permission)
    {
        return PermissionUtils.ShouldShowRequestPermissionRationale(this, permission);
    }
    
    public boolean ShouldShowRequestMultiPermissionRationale(String[] permissions)
    {
        // True as soon as any one permission needs a rationale; an empty array returns false.
        for(String permission : permissions){
            if(PermissionUtils.ShouldShowRequestPermissionRationale(this, permission)){
                return true;
            }
        }
        
        return false;
    }
    
    public void RequestPermission(String permission)
    {
        String [] permissions = null;
        // Wraps the single name into a one-element array so it uses the same request code as
        // RequestMultiPermission and its result comes back in the same JSON form.
        List<String> arrayList = new ArrayList();
        arrayList.add(permission);
        permissions = arrayList.toArray(new String[0]);
        PermissionUtils.RequestPermissions(this, permissions, CUSTOM_MULTI_PERMISSION_REQUEST);
    }
    
    public void RequestMultiPermission(String []permissions)
    {
        PermissionUtils.RequestPermissions(this, permissions, CUSTOM_MULTI_PERMISSION_REQUEST);
    }
    
    public void ShowDialog(final String dialogTag, final String title, 
        final String message, final String msgOk, final String msgCancel)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // An empty or null title, message or button text leaves that part out. With both buttons
        // left out, the dialog can only close through back or a touch outside, and no result
        // message is sent.
        if(title != null && !"".equals(title)){
            builder.setTitle(title);
        }
        
        if(message != null && !"".equals(message)){
            builder.setMessage(message);
        }
        
        if(msgOk != null && !"".equals(msgOk)){
            // The positive button reports result 1 and the negative button result 0, each tagged
            // with dialogTag, e.g. {"dialogTag":"quit","result":1}; closing the dialog any other
            // way sends nothing.
            builder.setPositiveButton(msgOk, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try{
                        JSONObject json = new JSONObject();
                        json.put("dialogTag", dialogTag);
                        json.put("result", 1);
                        AndroidTools.sendUnityMessage(UnityCallbackEvent.OnShowDialogResult, json.toString());                    
                    }catch(Exception e){
                        Log.e("Unity", "ShowDialog Ok Failed: " + e.getMessage());
                    }
                }
            });
        }

        if(msgCancel != null && !"".equals(msgCancel)){        
            builder.setNegativeButton(msgCancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try{
                        JSONObject json = new JSONObject();
                        json.put("dialogTag", dialogTag);
                        json.put("result", 0);
                        AndroidTools.sendUnityMessage(UnityCallbackEvent.OnShowDialogResult, json.toString());                    
                    }catch(Exception e){
                        Log.e("Unity", "ShowDialog Cancel Failed: " + e.getMessage());
                    }
                }
            });
        }

        builder.create().show();
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For the storage request the alert is shown at the first denied entry and the loop stops,
        // so it appears at most once per result; the flag is set only when no entry is denied.
        if (requestCode == PermissionUtils.CODE_MULTI_PERMISSION) {
            boolean bAllGrant = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    bAllGrant = false;     
                    ShowPermissionAlert();
                    break;
                }     
            }
            if (bAllGrant) {
                bPermissionAllow = true;

            }
        }
        else if(requestCode == 114){
            // For request code 114 any denied entry shows a warning dialog whose button opens the
            // app's settings view and then dismisses the dialog.
            boolean isAllGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isAllGranted = false;
                        break;
                    }
                }
            if (!isAllGranted) {
                PermissionUtils.ShowWarnAlerDialog(this , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        OpenSettingView();
                        dialogInterface.dismiss();                                   
                    }   
                });
            }
        }
        else if(requestCode == CUSTOM_MULTI_PERMISSION_REQUEST){
            // Custom requests are not interpreted here; names and grant codes go back side by
            // side, e.g. {"permissions":["android.permission.CAMERA"],"grantResults":[0]}, where 0
            // is PERMISSION_GRANTED and -1 PERMISSION_DENIED.
            try{
                JSONObject json = new JSONObject();
                json.put("permissions", new JSONArray(permissions));
                json.put("grantResults", new JSONArray(grantResults));
                AndroidTools.sendUnityMessage(UnityCallbackEvent.OnCustomRequestPermissionFinish, json.toString());
            }catch(Exception e){
                Log.e("Unity", "Custom RequestPermissionsResult Failed: " + e.getMessage());
            }
        }
    }

    private void OpenSettingView()
    {
        PermissionUtils.OpenSettingView(this);
    }
    private void ShowPermissionAlert()
    {
        // Checks again first, so nothing is shown if the permissions were granted in the meantime.
        if (!PermissionUtils.CheckReadWritePermissions(this)) {
            // Strings are looked up by resource name at runtime; a name that does not exist gives
            // id 0, and getString then throws Resources.NotFoundException, which nothing here
            // catches.
            AndroidTools.showErrorMsg(getString(getResources().getIdentifier("authorize_please","string", getPackageName())));
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getString(getResources().getIdentifier("warn","string", getPackageName()));
            String message = getString(getResources().getIdentifier("warn_content","string", getPackageName()));
            String confirm = getString(getResources().getIdentifier("warn_confirm","string", getPackageName()));
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    RequestLeftPermission();
                    dialogInterface.dismiss();
                }
            });
            // Not cancelable, so the only way out is the confirm button, which asks again for the
            // remaining permissions.
            builder.setCancelable(false);
            builder.show();
        }
    }
    
    private void RequestLeftPermission()
    {
        PermissionUtils.RequestLeftPermission(this);
    }
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void HideNavigationBar()
    {
        View decorView = getWindow().getDecorView();
        // Hides both the status bar and the navigation bar and lays content out as if they were
        // absent; in sticky immersive mode a swipe shows them briefly and they hide again on their
        // own.
        int uiOptions =  View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
            View.SYSTEM_UI_FLAG_FULLSCREEN |
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(uiOptions);
    }
    public void init()
    {
    }

    public void login()
    {
    }

    public void logout()
    {
    }

    public void setRoleInfo(String jsondata)
    {
    }

    public void pay(String jsondata)
    {
    }

    public void escape()
    {
    }

    public void valroVanInvokeMethod(String methodName, String param)
    {
    }

    public void valroVanVerifiMobile()
    {
    }
    
    public String valroVanGetUUid()
    {
        return "";
    }

    public boolean valroVanIsEmulator()
    {
        return false;
    }
    
    public void valroVanBindPhone()
    {
    }
    
    public void valroVanOpenWeb(String url)
    {
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void CopyTextToClipboard(final String text)
    {
        // Posted to the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                androidTools.CopyTextToClipboard(MainActivity.this, text);
            }
        });
    }
    
    public String GetPushId()
    {
        return "";
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void getBatteryStatus()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                androidTools.getBatteryStatus();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void getWifiStatus()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                androidTools.GetWifiStatus(MainActivity.this);
            }
        });
    }
    
    public void SetPersistentDataPath(String path)
    {
        // Stored on the shared PathManager instance rather than on this activity.
        PathManager.Instance().persistentDataPath = path;
    }
    
    public boolean isAllowPermission()
    {
        return bPermissionAllow;
    }
    
    public void SetPhotoParams(String jsonParams)
    {
        androidTools.SetPhotoParams(jsonParams);
    }
    
    public void GetPhotoParams()
    {
        androidTools.GetPhotoParams();
    }
    
    public void SetPhotoCropParams(String jsonParams)
    {
        androidTools.SetPhotoCropParams(jsonParams);
    }
    
    public void GetPhotoCropParams()
    {
        androidTools.GetPhotoCropParams();
    }
    
    public void TakeHeadPhoto()
    {
        // Head-photo requests pass the static AndroidTools.staticHeadPhotoParams as it stands at
        // call time; the "type" extra string names the requested mode for TakePhotoActivity.
        Intent it = new Intent(MainActivity.this, TakePhotoActivity.class);
        it.putExtra("type", "takeHeadPhoto");
        it.putExtra("photoParams", AndroidTools.staticHeadPhotoParams);
        startActivity(it);
    }

    public void SelecHeadPhoto()
    {
        Intent it = new Intent(this, TakePhotoActivity.class);
        it.putExtra("type", "selectHeadPhoto");
        it.putExtra("photoParams", AndroidTools.staticHeadPhotoParams);
        startActivity(it);
    }
    
    public void TakeCustomPhoto(String jsonData)
    {
        // Custom variants decode their parameters from the caller's JSON on each call instead of
        // using the shared head-photo parameters.
        PhotoParams photoParams = AndroidTools.DecodePhotoJsonParams(jsonData);
        Intent it = new Intent(this, TakePhotoActivity.class);
        it.putExtra("type", "takeCustomPhoto");
        it.putExtra("photoParams", photoParams);
        startActivity(it);
    }
    
    public void SelectCustomPhoto(String jsonData)
    {
        PhotoParams photoParams = AndroidTools.DecodePhotoJsonParams(jsonData);
        Intent it = new Intent(this, TakePhotoActivity.class);
        it.putExtra("type", "selectCustomPhoto");
        it.putExtra("photoParams", photoParams);
        startActivity(it);
    }
    
    public void CutSmallImage(String jsonData)
    {
        try{
            // srcPath and dstPath are required: getString throws if either is missing, and the
            // exception is only logged. The three cut values fall back to the shared head-photo
            // parameters, so {"srcPath":"a.jpg","dstPath":"b.jpg"} uses its CutSmallX, CutSmallY
            // and CutSmallQuality.
            JSONObject jdata = new JSONObject(jsonData);
            String srcPath = jdata.getString("srcPath");
            String dstPath = jdata.getString("dstPath");
            int cutSmallX = jdata.optInt("cutSmallX", AndroidTools.staticHeadPhotoParams.CutSmallX);
            int cutSmallY = jdata.optInt("cutSmallY", AndroidTools.staticHeadPhotoParams.CutSmallY);
            int cutSmallQuality = jdata.optInt("cutSmallQuality", AndroidTools.staticHeadPhotoParams.CutSmallQuality);
            PhotoTool.CutSmallImage(srcPath, dstPath, this, 
                cutSmallX, cutSmallY, cutSmallQuality);
        }catch(Exception e){
            Log.e("Unity", "CutSmallImage Failed:" + e.getMessage());
        }
    }
    
    public void StartRecordVoiceAMR(String path)
    {
        // Recording, stopping, cancelling and playback all go through AudioRecoderUtils.Instance()
        // rather than through a field of this activity.
        AudioRecoderUtils.Instance().StartRecordVoiceAMR(this, path);
    }
    
    public void StopRecordVoiceAMR()
    {
        AudioRecoderUtils.Instance().StopRecordVoiceAMR();
    }
    
    public void CancelRecordVoiceAMR()
    {
        AudioRecoderUtils.Instance().CancelRecordVoiceAMR();
    }
    
    public void PlayVoiceAMR(String path)
    {
        AudioRecoderUtils.Instance().PlayRecordAMR(path);
    }

    public void StopVoiceAMR()
    {
        AudioRecoderUtils.Instance().StopPlayRecordAMR();
    }
    
    public void SetRecordParamsAMR(String jsondata)
    {
        AudioRecoderUtils.SetRecordParamsAMR(jsondata);
    }
    
    public String GetRecordParamsAMR()
    {
        return AudioRecoderUtils.GetRecordParamsAMR();
    }
    
    public boolean InvokeCustomExtendMethod(String method, String params, int requestCode)
    {
        // Passes this activity in as context and returns whatever the handler reports.
        return ExtendInvokeMethodHandle.HandleExtendMethods(this, method, params, requestCode);
    }
    
    public void MakeToast(String jsondata)
    {
        // Runs on the UI thread. Type 0 gives a short toast and any other number a long one, e.g.
        // {"text":"Saved","type":2} is long. A missing text or type key is logged and no toast
        // appears.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    JSONObject jdata = new JSONObject(jsondata);
                    String text = jdata.getString("text");
                    int type = jdata.getInt("type");
                    if(type == 0){
                        Toast.makeText(MainActivity.this, text, Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                }catch(Exception e){
                    Log.e("Unity", "MakeToast Failed:" + e.getMessage());
                }
            }
        });
    }
    
    public String GetPackageInfo()
    {
        String result = "";
		try{
		    String packageName = getPackageName();
		    // The "codeName" key carries the numeric versionCode. Output looks like
		    // {"packageName":..., "appName":..., "versionName":"1.2", "codeName":12,
		    // "versionSDK":33, "versionRelease":"13"}. Any failure returns "" rather than null.
		    String versionName = getPackageManager().getPackageInfo(packageName, 0).versionName;
		    int versionCode = getPackageManager().getPackageInfo(packageName, 0).versionCode;
		    PackageManager pManager = getPackageManager();
		    
		    String appName = "";
		    ApplicationInfo appInfo = pManager.getApplicationInfo(packageName, 0);
		    if (appInfo != null) {
		        appName = appInfo.loadLabel(pManager).toString();
                }
		
		    JSONObject jsonObject = new JSONObject();
			jsonObject.put("packageName", packageName);
			jsonObject.put("appName", appName);
			jsonObject.put("versionName", versionName);
		    jsonObject.put("codeName", versionCode);
            jsonObject.put("versionSDK", Build.VERSION.SDK_INT);
            jsonObject.put("versionRelease", Build.VERSION.RELEASE);
		    result = jsonObject.toString();
		}catch (Exception e){
		    e.printStackTrace();
		}
		
		return result;
    }
    
    public String GetPackageInfo(String apkPath)
    {
        String result = "";
		try{
		    PackageManager pManager = getPackageManager();
            // Reads an APK file instead of the installed app. If the file cannot be parsed,
            // getPackageArchiveInfo returns null, the next line throws, and the method returns "".
            // Unlike the no-argument version, it has no versionSDK or versionRelease keys.
            PackageInfo pkgInfo = pManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
            ApplicationInfo appInfo = pkgInfo.applicationInfo;
            int versionCode = pkgInfo.versionCode;
            String versionName = pkgInfo.versionName;
            String packageName = "";
            String appName = "";
            // Without application info, packageName and appName stay empty while the version
            // fields still come from the archive.
            if(appInfo != null){
                // The label is read from the archive itself.
                appInfo.sourceDir = apkPath;
                appInfo.publicSourceDir = apkPath;
                appName = appInfo.loadLabel(pManager).toString();
                packageName = appInfo.packageName;
            }
		
		    JSONObject jsonObject = new JSONObject();
			jsonObject.put("packageName", packageName);
			jsonObject.put("appName", appName);
			jsonObject.put("versionName", versionName);
		    jsonObject.put("codeName", versionCode);
		    result = jsonObject.toString();
		}catch (Exception e){
		    e.printStackTrace();
		}
		
		return result;
    }

    public float GetScreenBrightness()
    {
        return AndroidTools.inquireScreenBrightness(this);
    }

    public float GetMaxScreenBrightness()
    {
        // A fixed maximum, reported whatever the device or the value GetScreenBrightness returns.
        return 100.0f;
    }

    public void SetScreenBrightness(final double brightness)
    {
        // Posted to the UI thread; the caller's double is narrowed to float.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AndroidTools.setScreenBrightness(MainActivity.this, (float)brightness);
            }
        });
    }
    
    public int GetMediaVolume()
    {
        return AndroidTools.inquireMediaVolume(this);
    }

    public void SetMediaVolume(double volume)
    {
        // The cast truncates toward zero: 7.9 becomes 7 and 0.99 becomes 0.
        AndroidTools.setMediaVolume(this, (int)volume);
    }

    public int GetMaxMediaVolume()
    {
        return AndroidTools.inquireMaxMediaVolume(this);
    }

    public void ListenShake(boolean bListen)
    {
        androidTools.ListenShake(this, bListen);
    }
    
    public void SetListenShakeParams(String jsonData)
    {
        androidTools.SetListenShakeParams(jsonData);
    }
    
    public void ShakePhone(String jsonData)
    {
        androidTools.ShakePhone(this, jsonData);
    }
    
    public void ListenBattery(boolean bListen)
    {
        androidTools.listenBattery(this, bListen);
    }
    
    public void SetBatteryAutoNotify(boolean bAuto)
    {
        androidTools.SetBatteryAutoNotify(bAuto);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        HideNavigationBar();
        // The flag is cleared before the re-check, so a later resume without it set skips this
        // block and the alert is not repeated.
        if(bRequestPermissionOut){
            bRequestPermissionOut = false;
            bPermissionAllow = PermissionUtils.CheckReadWritePermissions(this);
            if(!bPermissionAllow){
                ShowPermissionAlert();
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
        // androidTools is started after the base class and stopped and destroyed before it, so it
        // always works while the activity is fully started.
        androidTools.onStart(this);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }
    
    @Override
    protected void onStop()
    {
        androidTools.onStop(this);
        super.onStop();
    }
    
    @Override
    protected void onDestroy()
    {
        androidTools.onDestroy(this);
        super.onDestroy();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK return resumes the install, using the path saved by
        // ReinstallApplication; any other result leaves the APK uninstalled until
        // ReinstallApplication is called again.
        if(requestCode == INSTALL_PACKAGE_REQUEST_CODE && resultCode == RESULT_OK){
            StartInstallAPK(apkPath);
        }
    }
    
    @Override
    @TargetApi(Build.VERSION_CODES.P)
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        HideNavigationBar();

        //Support display on the notch screen
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && hasFocus){
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
    }

    public int GetOccupyMemory()
    {
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // Measures device-wide memory in use, not this process: total minus available bytes,
        // divided twice by 1024, gives MiB, e.g. 4294967296 - 1073741824 = 3221225472 bytes, which
        // gives 3072.
        return (int)((memoryInfo.totalMem - memoryInfo.availMem) / 1024 / 1024);
    }

    public void RestartApplication(int time)
    {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // The alarm fires time milliseconds from now with RTC, which does not wake a sleeping
        // device, so 1500 relaunches about 1.5 s later. The process is then killed, so the
        // relaunch starts in a fresh process.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + time, pendingIntent);
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void ReinstallApplication(String path)
    {
        // Saved before any branch so onActivityResult can reuse it if the settings screen has to
        // be shown first.
        apkPath = path;
        // From API 26 installing needs the per-app unknown-sources permission; when it is missing,
        // this package's settings page opens and the install waits for its result.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            boolean bInstallAllow = getPackageManager().canRequestPackageInstalls();
            if(bInstallAllow){
                StartInstallAPK(path);
            }else{
                Uri packageUri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                startActivityForResult(intent, INSTALL_PACKAGE_REQUEST_CODE);
            }
        }else{
            StartInstallAPK(path);
        }
    }

    private void StartInstallAPK(String path)
    {
        final File apkFile = new File(path);
        // A missing file is only logged; nothing is reported back to the caller.
        if(!apkFile.exists()){
            Log.e("Unity", "Reinstall Failed: " + path);
        }else{
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW);     
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // 添加这一句表示对目标应用临时授权该Uri所代表的文件
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // authorities 须与 AndroidManifest 里配置的 FileProvider 一致
                    Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                    // 在服务中开启activity必须设置flag
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(intent);
            }catch(Exception e){
                Log.e("Unity", "Reinstall Failed: " + e.getMessage());
            }
        }
    }

    private byte[] readStreamBytes(InputStream inputStream)
    {
        byte[] bytes = null;
		// Reads in 1024-byte chunks until read returns -1; a null stream or any read error gives
		// null instead of a partial array.
		if (inputStream == null){
			return bytes;
		}
		
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try{
            while ((len = inputStream.read(buf)) != -1) {
    			outputStream.write(buf, 0, len);
    		}
    		
    		bytes = outputStream.toByteArray();
    		
    		outputStream.close();
    		
    		inputStream.close();
		}catch (Exception e) {
			bytes = null;
		}

        return bytes;
    }
    
    public byte[] ReadApkFileBytes(String path)
    {
        byte[] content = null;
		InputStream is = null;
		try{
		    // Paths are relative to the APK's assets folder, e.g. "config/a.json". Returns null
		    // when assetManager is unset, when open fails, or when reading fails.
		    if(assetManager != null){
		        is = assetManager.open(path);
		    }
		}catch(Exception e){
			Log.e("Unity", e.getMessage());
			return content;
		}

		if(is == null){
			Log.e("Unity", "Not Find jar asset File:" + path);
        }else{
		    content = readStreamBytes(is);
		}

		return content;
    }
    
    public String ReadApkFileText(String path, String encode)
    {
        String result = null;
        int len = 0;
		InputStream is = null;
		try{
			if(assetManager != null)
			{
				is = assetManager.open(path);
			}
			
			if (is != null){
				StringBuilder sb = new StringBuilder();
    			char[] chunk = new char[1024];
    			// The charset name comes from the caller; an unsupported one throws and the method
    			// returns null. Reading chars through the reader rather than raw bytes keeps
    			// multi-byte characters whole across the 1024-char chunks.
    			InputStreamReader isr = new InputStreamReader(is, encode);
    			while ((len = isr.read(chunk)) != -1) {
    				sb.append(new String(chunk, 0, len));
    			}
    			
    			result = sb.toString();
				
				isr.close();
				is.close();
			}
			else
			{
				Log.e("Unity", "Not Find jar asset File:" + path);
			}
		}catch (Exception e){
			result = null;
		}

		return result;
    }
    
    public String[] ListApkDirFiles(String dirPath)
    {
        String[] fileNames = null;
		// A null directory is treated as "", the root of the assets folder.
		if(dirPath == null)
		{
			dirPath = "";
		}
		
		try{
			if(assetManager != null)
			{
				// Returns null when assetManager is unset or listing fails; a path with no entries
				// gives an empty array instead.
				fileNames = assetManager.list(dirPath);
			}
		}catch (Exception e){
			Log.e("Unity", e.getMessage());
			fileNames = null;
		}
		
		return fileNames;
    }
    
    public boolean IsApkFileExist(String filePath)
    {
        boolean isCheckOk = false;
		String dirPath = "";
		String fileName = filePath;
		
		// Splits at the last '/': "data/cfg/a.json" gives directory "data/cfg" and name "a.json",
		// while "a.json" gives directory "" and name "a.json". filePath must be non-null, since
		// this runs outside the try.
		int index = filePath.lastIndexOf('/');
		if(index >= 0)
		{
			dirPath = filePath.substring(0, index);
			fileName = filePath.substring(index + 1);
		}
		
		try{
			if(assetManager != null)
			{
				String[] files = assetManager.list(dirPath);
				if(files != null)
				{
					for(int i = 0; i < files.length; ++i)
					{
						// An exact, case-sensitive match; list also returns subdirectory names, so
						// a directory path counts as existing too.
						if(files[i].compareTo(fileName) == 0)
						{
							isCheckOk = true;
							break;
						}
					}
				}
			}
		}catch (Exception e){
			Log.e("Unity", e.getMessage());
			isCheckOk = false;
		}
		
		return isCheckOk;
    }

    public void RestartApp()
    {
        Log.d("Unity", "RestartApp");
        // Finishes, starts the launch intent with CLEAR_TOP, then kills this process at once, so
        // the pending launch is served by a new process.
        finish();
        Intent restartIntent = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(restartIntent);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
