/*
 * Runs one photo request from Unity as a short-lived activity. onCreate reads the type and
 * photoParams extras and requests storage permission, plus camera permission for capture types,
 * before it starts the camera or picker through PhotoTool. onActivityResult then handles each
 * request code in turn. Head photos always go on to the crop screen. Custom photos are first
 * copied to the raw path and then either cut into a small image, cropped, or reported as they are.
 * A finished head crop is reported with OnHeadPhotoFinish and custom outcomes, success or failure,
 * with OnCustomPhotoFinish, both as JSON through AndroidTools.sendUnityMessage. The fields carry
 * state between these callbacks.
 */
package com.valrovan.game.lyj;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TakePhotoActivity extends Activity {
    
    /**
     * Kept apart from the activity request codes 1 to 6; onRequestPermissionsResult ignores any
     * other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 115;
    
    private static final int REQUEST_CODE_TAKE_HEAD_PHOTO = 1; // 拍照
    
    private static final int REQUEST_CODE_CHOOSE_HEAD_PHOTO = 2; // 从手机选取
    
    private static final int REQUEST_CODE_CROP_HEAD_PHOTO = 3; // 处理后的小图
    
    private static final int REQUEST_CODE_TAKE_CUSTOM_PHOTO = 4; // 拍照
    
    private static final int REQUEST_CODE_CHOOSE_CUSTOM_PHOTO = 5; // 从手机选取
    
    private static final int REQUEST_CODE_CROP_CUSTOM_PHOTO = 6; // 处理后的小图
    
    /**
     * Values of the type extra that onCreate and onRequestPermissionsResult compare against,
     * echoed to Unity under actionTye; any other value finishes the activity.
     */
    public final static String takeHeadPhoto = "takeHeadPhoto";
    
    public final static String selectHeadPhoto = "selectHeadPhoto";
    
    public final static String takeCustomPhoto = "takeCustomPhoto";
    
    public final static String selectCustomPhoto = "selectCustomPhoto";
    
    /**
     * Absolute crop target returned by PhotoTool.CropImage, kept so the head crop result at code 3
     * can open the written file.
     */
    private String cropPath;
    
    /**
     * Uri of the head capture file, handed back to CropImage with the result; only
     * onClickTakeHeadPhoto assigns it.
     */
    private Uri imageUri;
    
    /**
     * FileProvider authority used to expose the capture file; it is set in onCreate before any
     * capture starts.
     */
    private String authority;
    
    private String actionType;
    
    /**
     * Sizes, qualities, relative paths and the bCut and bCrop switches sent by the caller; the
     * result branches read them and echo them into the Unity JSON.
     */
    private PhotoParams photoParams;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Finds the authority the manifest declares for the support FileProvider; if none is
            // registered, getProviderInfo throws and the package name plus .fileprovider is used
            // after an error message.
            ComponentName provider = new ComponentName(this.getApplicationContext(), FileProvider.class);
            ProviderInfo providerInfo = this.getPackageManager().getProviderInfo(provider, PackageManager.GET_META_DATA);
            authority = providerInfo.authority;
        } catch (Exception e) {
            authority = this.getPackageName() + ".fileprovider";
            // 接口能不能调用错误提示
            AndroidTools.showErrorMsg(this.getString(this.getResources().getIdentifier("camera_disable", "string", this.getPackageName())));
            Log.e("Unity", e.toString());
        }
        actionType = getIntent().getStringExtra("type");
        photoParams = (PhotoParams) (getIntent().getSerializableExtra("photoParams"));
        // The empty array only gives toArray its element type; toArray returns a new array sized
        // to the list, three entries for capture types and two for selection.
        String[] permissions = {};
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Each type either asks for the missing permissions, and the answer resumes in
        // onRequestPermissionsResult, or starts its action at once when all are granted.
        if (actionType.equals(takeHeadPhoto)) {
            permissionList.add(Manifest.permission.CAMERA);
            permissions = permissionList.toArray(permissions);
            if (!PermissionUtils.CheckPermissionAllGranted(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            } else {
                onClickTakeHeadPhoto();
            }
        } else if (actionType.equals(selectHeadPhoto)) {
            permissions = permissionList.toArray(permissions);
            if (!PermissionUtils.CheckPermissionAllGranted(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            } else {
                onClickChooseHeadImage();
            }
        } else if (actionType.equals(takeCustomPhoto)) {
            permissionList.add(Manifest.permission.CAMERA);
            permissions = permissionList.toArray(permissions);
            if (!PermissionUtils.CheckPermissionAllGranted(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            } else {
                onClickTakeCustomPhoto();
            }
        } else if (actionType.equals(selectCustomPhoto)) {
            permissions = permissionList.toArray(permissions);
            if (!PermissionUtils.CheckPermissionAllGranted(this, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
            } else {
                onClickChooseCustomImage();
            }
        } else {
            finish();
        }
    }
    
    /**
     * If every requested permission was granted, the pending action runs. Otherwise a settings
     * dialog is shown, and its button opens the settings and finishes the activity.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull
            String[] permissions,
            @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An interrupted request returns an empty grantResults array, which grants nothing.
            boolean isAllGranted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                    break;
                }
            }
            if (!isAllGranted) {
                // 弹出对话框引导用户去设置
                PermissionUtils.ShowWarnAlerDialog(this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        OpenSettingView();
                        dialog.dismiss();
                        finish();
                    }
                });
            } else {
                // Resumes the action onCreate would have started, using the actionType it saved.
                if (actionType.equals(takeHeadPhoto)) {
                    onClickTakeHeadPhoto();
                } else if (actionType.equals(selectHeadPhoto)) {
                    onClickChooseHeadImage();
                } else if (actionType.equals(takeCustomPhoto)) {
                    onClickTakeCustomPhoto();
                } else if (actionType.equals(selectCustomPhoto)) {
                    onClickChooseCustomImage();
                } else {
                    finish();
                }
            }
            return;
        }
    }
    
    private void OpenSettingView() {
        PermissionUtils.OpenSettingView(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is one step of a flow. A non-OK result ends a head flow without a
        // message, while a custom flow reports bSuccess 0 first.
        switch (requestCode) {
            case REQUEST_CODE_TAKE_HEAD_PHOTO:// 拍照
                if (resultCode == RESULT_OK) {
                    // The camera wrote into the file TakePhoto prepared, so the path comes from
                    // PhotoTool's static field and not from data.
                    String imagePath = PhotoTool.getPhotoFilePath();
                    // The crop path is stored so the result at code 3 knows which file to report.
                    cropPath = PhotoTool.CropImage(this, imageUri, imagePath, photoParams.CropPath, photoParams.CropX, photoParams.CropY, photoParams.CropQuality, REQUEST_CODE_CROP_HEAD_PHOTO);
                } else
                    finish();
                break;
            
            case REQUEST_CODE_CHOOSE_HEAD_PHOTO:// 手机选择
                if (resultCode == RESULT_OK) {
                    // A picker result carries the chosen uri in data; resolving it can give null,
                    // for example when the provider has no data column.
                    String imagePath = PhotoTool.getImagePathByUri(this, data.getData());
                    cropPath = PhotoTool.CropImage(this, data.getData(), imagePath, photoParams.CropPath, photoParams.CropX, photoParams.CropY, photoParams.CropQuality, REQUEST_CODE_CROP_HEAD_PHOTO);
                } else
                    finish();
                break;
            
            case REQUEST_CODE_CROP_HEAD_PHOTO: {
                if (resultCode == RESULT_OK) {
                    // cropPath is absolute, so this file uri lets exportHeadPhotoPath check that
                    // the crop wrote bytes before reporting.
                    Uri photoUri = Uri.fromFile(new File(cropPath));
                    exportHeadPhotoPath(photoUri);
                    finish();
                } else
                    finish();
                break;
            }
            
            case REQUEST_CODE_TAKE_CUSTOM_PHOTO:// 拍照
                if (resultCode == RESULT_OK) {
                    String imagePath = PhotoTool.getPhotoFilePath();
                    // The raw copy goes under persistentDataPath, so RawPath img/raw.jpg becomes
                    // P/img/raw.jpg. TakePhoto built its file from the same RawPath, so when both
                    // strings match, CopyImageToPath returns true without copying.
                    String rawPath = PathManager.Instance().persistentDataPath + "/" + photoParams.RawPath;
                    boolean bCopySucc = PhotoTool.CopyImageToPath(imagePath, rawPath);
                    if (!bCopySucc) {
                        exportCustomPhotoBack(false);
                        finish();
                    } else {
                        // Cut takes precedence over crop: when bCut is set, bCrop is never
                        // consulted.
                        if (photoParams.bCut) {
                            String dstPath = PathManager.Instance().persistentDataPath + "/" + photoParams.CutPath;
                            // The cut reads the source image path, not the raw copy, and its
                            // result becomes bSuccess.
                            boolean bCutSucc = PhotoTool.CutSmallImage(imagePath, dstPath, this, photoParams.CutSmallX, photoParams.CutSmallY, photoParams.CutSmallQuality);
                            exportCustomPhotoBack(bCutSucc);
                            finish();
                        } else {
                            if (photoParams.bCrop) {
                                // The crop result arrives at code 6, which reports only whether
                                // the crop screen returned OK.
                                cropPath = PhotoTool.CropImage(this, imageUri, imagePath, photoParams.CropPath, photoParams.CropX, photoParams.CropY, photoParams.CropQuality, REQUEST_CODE_CROP_CUSTOM_PHOTO);
                            } else {
                                exportCustomPhotoBack(true);
                                finish();
                            }
                        }
                    }
                } else {
                    exportCustomPhotoBack(false);
                    finish();
                }
                break;
            
            case REQUEST_CODE_CHOOSE_CUSTOM_PHOTO:// 手机选择
                if (resultCode == RESULT_OK) {
                    String imagePath = PhotoTool.getImagePathByUri(this, data.getData());
                    String rawPath = PathManager.Instance().persistentDataPath + "/" + photoParams.RawPath;
                    // The path is null when the picked uri names no file.
                    boolean bCopySucc = imagePath != null && PhotoTool.CopyImageToPath(imagePath, rawPath);
                    if (!bCopySucc) {
                        exportCustomPhotoBack(false);
                        finish();
                    } else {
                        if (photoParams.bCut) {
                            String dstPath = PathManager.Instance().persistentDataPath + "/" + photoParams.CutPath;
                            boolean bCutSucc = PhotoTool.CutSmallImage(imagePath, dstPath, this, photoParams.CutSmallX, photoParams.CutSmallY, photoParams.CutSmallQuality);
                            exportCustomPhotoBack(bCutSucc);
                            finish();
                        } else {
                            if (photoParams.bCrop) {
                                // Code 6 needs no stored path, since it reports only photoParams
                                // and the result code.
                                PhotoTool.CropImage(this, data.getData(), imagePath, photoParams.CropPath, photoParams.CropX, photoParams.CropY, photoParams.CropQuality, REQUEST_CODE_CROP_CUSTOM_PHOTO);
                            } else {
                                exportCustomPhotoBack(true);
                                finish();
                            }
                        }
                    }
                } else {
                    exportCustomPhotoBack(false);
                    finish();
                }
                break;
            
            case REQUEST_CODE_CROP_CUSTOM_PHOTO:
                if (resultCode == RESULT_OK) {
                    // The report carries the relative paths from photoParams, not the absolute
                    // paths built above.
                    exportCustomPhotoBack(true);
                    finish();
                } else {
                    exportCustomPhotoBack(false);
                    finish();
                }
                break;
            // Unknown request codes just close the activity.
            default:
                finish();
        }
    }
    
    /**
     * 通过相机获取图片
     */
    public void onClickTakeHeadPhoto() {
        // The returned uri is kept for the crop step; it is null when the camera is unusable or no
        // app takes the intent, and then no result arrives at onActivityResult.
        imageUri = PhotoTool.TakePhoto(this, photoParams.RawPath, authority, REQUEST_CODE_TAKE_HEAD_PHOTO);
    }
    
    /**
     * 从相册中获取图片
     */
    public void onClickChooseHeadImage() {
        PhotoTool.ChooseImage(this, REQUEST_CODE_CHOOSE_HEAD_PHOTO);
    }
    
    /**
     * 通过相机获取图片
     */
    public void onClickTakeCustomPhoto() {
        // The result arrives at code 4, which finds the file through getPhotoFilePath.
        PhotoTool.TakePhoto(this, photoParams.RawPath, authority, REQUEST_CODE_TAKE_CUSTOM_PHOTO);
    }
    
    /**
     * 从相册中获取图片
     */
    public void onClickChooseCustomImage() {
        PhotoTool.ChooseImage(this, REQUEST_CODE_CHOOSE_CUSTOM_PHOTO);
    }
    
    /**
     * Opens the crop file and reports to Unity unless available() says it holds no bytes. A
     * missing file makes openInputStream throw, which is printed, and nothing is sent. The JSON
     * carries the relative CropPath from photoParams and the key actionTye as Unity's event docs
     * spell it.
     */
    private void exportHeadPhotoPath(Uri photoUri) {
        try {
            InputStream is = this.getContentResolver().openInputStream(photoUri);
            if (is != null && is.available() == 0) {
                AndroidTools.showErrorMsg(this.getString(this.getResources().getIdentifier("camera_disable", "string", this.getPackageName())));
            } else {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("actionTye", actionType);
                    ret.put("cropX", photoParams.CropX);
                    ret.put("cropY", photoParams.CropY);
                    ret.put("cropQuality", photoParams.CropQuality);
                    ret.put("cropPath", photoParams.CropPath);
                    AndroidTools.sendUnityMessage(UnityCallbackEvent.OnHeadPhotoFinish, ret.toString());
                } catch (Exception e) {
                    Log.e("Unity", "exportCropPath Failed: " + e.getMessage());
                }
            }
            if (is != null) is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Sends the full parameter set whatever the branch, with booleans as 0 or 1, so Unity can tell
     * from bCut and bCrop which outputs to expect; a JSON error is only logged.
     */
    private void exportCustomPhotoBack(boolean bSuccess) {
        try {
            JSONObject ret = new JSONObject();
            ret.put("actionTye", actionType);
            ret.put("bSuccess", bSuccess ? 1 : 0);
            ret.put("bCut", photoParams.bCut ? 1 : 0);
            ret.put("bCrop", photoParams.bCrop ? 1 : 0);
            ret.put("cutSmallX", photoParams.CutSmallX);
            ret.put("cutSmallY", photoParams.CutSmallY);
            ret.put("cutSmallQuality", photoParams.CutSmallQuality);
            ret.put("cropX", photoParams.CropX);
            ret.put("cropY", photoParams.CropY);
            ret.put("cropQuality", photoParams.CropQuality);
            ret.put("rawPath", photoParams.RawPath);
            ret.put("cutPath", photoParams.CutPath);
            ret.put("cropPath", photoParams.CropPath);
            AndroidTools.sendUnityMessage(UnityCallbackEvent.OnCustomPhotoFinish, ret.toString());
        } catch (Exception e) {
            Log.e("Unity", "selectCustomPhotoBack Failed: " + e.getMessage());
        }
    }
    
}
