/*
 * Drives the camera, gallery picker and crop screen for the activity that uses them, and adds file
 * helpers that copy an image or save a scaled JPEG. TakePhoto creates the target file and stores
 * its path in a static field that getPhotoFilePath later returns. Because of that shared field, a
 * capture result can only be matched to the most recent TakePhoto call. getImagePathByUri turns a
 * picked uri into a file path by handling document, content or file uris, and each content lookup
 * ends in a query of the media DATA column. Failures appear as messages looked up by resource name
 * and shown through AndroidTools.showErrorMsg, and as null or false returns.
 */
package com.valrovan.game.lyj;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class PhotoTool {
	
	/**
	 * Absolute path of the file made by the last TakePhoto call; it is null until one runs and is
	 * overwritten by each later call.
	 */
	private static String photoPath;

	/**
	 * Probes camera 0 by opening it and writing back its own parameters; when open throws, camera
	 * stays null and false results. Any camera obtained is released before returning, since a held
	 * camera stays locked while the capture app tries to open it.
	 */
	private static boolean checkCameraCanUse() {
		boolean isCanUse = false;
		Camera camera = null;
		try {
			camera = Camera.open(0);
			Camera.Parameters parameters = camera.getParameters();
			camera.setParameters(parameters);
		} catch (Exception e) {
			
		}
		if (camera != null) {
			camera.release();
			isCanUse = true;
		}
		return isCanUse;
	}
	
	/**
	 * Always starts from an empty file, because an existing one is deleted first; a failed create
	 * is only printed and the File is still returned.
	 */
	public static File createFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static Uri TakePhoto(final Activity activity, final String fileName, final String authority, final int requestCode) {
		Uri imageUri = null;
		if (!checkCameraCanUse()) {
			AndroidTools.showErrorMsg(activity.getString(activity.getResources().getIdentifier("camera_disable", "string", activity.getPackageName())));
			return imageUri;
		}

		// The file is placed relative to persistentDataPath and its parent is cut at the last '/':
		// with base P and fileName img/raw.jpg the file is P/img/raw.jpg and the directory made is
		// P/img.
		String fullPathStr = PathManager.Instance().persistentDataPath + "/" + fileName;
		String pathStr = fullPathStr.substring(0,fullPathStr.lastIndexOf('/'));
		File parentDir = new File(pathStr);
		if (!parentDir.exists())
			parentDir.mkdirs();
		File file = createFile(fullPathStr);
		photoPath = file.getPath();
		// From Android N a file uri can't be passed to another app, so FileProvider supplies a
		// content uri; a null or empty authority falls back to the package name plus
		// .fileprovider.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			imageUri = FileProvider.getUriForFile(activity,authority == null || authority.isEmpty() ? activity.getPackageName() + ".fileprovider" : authority, file);
		} else {
			imageUri = Uri.fromFile(file);
		}
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			// EXTRA_OUTPUT makes the camera app write the image into the prepared file, so the
			// caller reads the image from photoPath rather than from the result intent.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			// If no app handles the intent, the caller gets null, while photoPath already points
			// at the new empty file.
			imageUri = null;
			AndroidTools.showErrorMsg(activity.getString(activity.getResources().getIdentifier("camera_disable", "string", activity.getPackageName())));
			Log.e("Unity", e.toString());
		}
		return imageUri;
	}

	public static void ChooseImage(final Activity activity, final int requestCode) {
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			AndroidTools.showErrorMsg(
					activity.getString(activity.getResources().getIdentifier("album_open_failed", "string", activity.getPackageName())));
		}
	}

	/**
	 * Launches CropImageActivity with srcPath and returns the absolute crop path, even when the
	 * launch fails. dstPath is relative to persistentDataPath. quality is passed as
	 * "compressQuality".
	 */
	public static String CropImage(final Activity activity, final Uri data, final String srcPath, String dstPath, final int width, final int height, final int quality, final int requestCode) {
		String fullCropPath = PathManager.Instance().persistentDataPath + "/" + dstPath;
		String pathStr = fullCropPath.substring(0,fullCropPath.lastIndexOf('/'));
		try {
			File parentDir = new File(pathStr);
			if (!parentDir.exists())
				parentDir.mkdirs();
			
			Intent intent = new Intent(activity, CropImageActivity.class);
			intent.putExtra("outputX", width);
			intent.putExtra("outputY", height);
			intent.putExtra("compressQuality", quality);
			intent.putExtra("imagePath", srcPath);
			intent.putExtra("cropPath", fullCropPath);
			activity.startActivityForResult(intent, requestCode);
		} catch (Exception e) {
			AndroidTools.showErrorMsg(activity.getString(activity.getResources().getIdentifier("crop_image_failed", "string", activity.getPackageName())));
			e.printStackTrace();
		}
		return fullCropPath;
	}

	/**
	 * Returns the value stored by TakePhoto, so it must be called after TakePhoto in the same
	 * process; before any call it returns null.
	 */
	public static String getPhotoFilePath() {
		return photoPath;
	}

	public static String getImagePathByUri(final Activity activity, final Uri uri) {
		// 如果是在4.4及以上的系统中
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			return getImagePathOnKitKat(activity, uri);
		else
			return getImagePathBeforeKitKat(activity, uri);
	}

	/**
	 * Decodes the whole source, stretches it to exactly width by height whatever its aspect ratio
	 * (a 4000x3000 photo at 200x200 becomes a square), and writes a JPEG at the given quality to
	 * dstPath. A missing or undecodable source, or any failure while writing, gives false and an
	 * error message.
	 */
	public static boolean CutSmallImage(final String srcPath, final String dstPath, final Activity activity,
			int width, int height, int quality) {
		File f = new File(srcPath);
		if (!f.exists()) {
			AndroidTools.showErrorMsg(activity.getString(activity.getResources().getIdentifier("get_portrait_failed", "string", activity.getPackageName())));
			return false;
		} else {
			Bitmap bitmap = BitmapFactory.decodeFile(srcPath);
			if (bitmap == null) {
				AndroidTools.showErrorMsg(activity.getString(activity.getResources().getIdentifier("get_portrait_failed", "string", activity.getPackageName())));
				return false;
			}
			try {
				String pathStr = dstPath.substring(0,dstPath.lastIndexOf('/'));
				File parentDir = new File(pathStr);
				if (!parentDir.exists())
					parentDir.mkdirs();
				File dstFile = new File(dstPath);
				if (dstFile.exists())
					dstFile.delete();
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
				FileOutputStream fOut = new FileOutputStream(dstPath);
				scaled.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
				fOut.flush();
				fOut.close();
				return true;
			} catch (Exception e) {
				Log.e("Unity", e.toString());
				AndroidTools.showErrorMsg(activity.getString(activity.getResources().getIdentifier("get_portrait_failed_unity", "string", activity.getPackageName())));
			}
		}
		return false;
	}

	/**
	 * Copies srcPath into dstPath, replacing any existing file and making missing parent
	 * directories. A missing source gives false, an identical path gives true without copying, and
	 * any exception is logged and gives false.
	 */
	public static boolean CopyImageToPath(final String srcPath, final String dstPath) {
		boolean bSuccess = false;
		File f = new File(srcPath);
		if (f.exists()) {
			if (srcPath.equals(dstPath))
				return true;
			try (FileInputStream fin = new FileInputStream(new File(srcPath))) {
				String pathStr = dstPath.substring(0,dstPath.lastIndexOf('/'));
				File parentDir = new File(pathStr);
				if (!parentDir.exists())
					parentDir.mkdirs();
				byte[] bytes = new byte[4096];
				File dstFile = new File(dstPath);
				if (dstFile.exists())
					dstFile.delete();
	            try (FileOutputStream fOut = new FileOutputStream(dstPath)) {
			        int bytesRead = 0;  
			        // read returns -1 at end of stream, which the > 0 test also stops on; each
			        // chunk is at most 4096 bytes.
			        while ((bytesRead = fin.read(bytes, 0, bytes.length)) > 0) {
						fOut.write(bytes, 0, bytesRead);
					}
		            fOut.flush();  
	            }
	            bSuccess = true;
			} catch (Exception e) {
				Log.e("Unity", e.toString());
				bSuccess = false;
			}
			
		}
		return bSuccess;
	}

	// 4.4之前根据URI获取图像的实际存储的路径
	private static String getImagePathBeforeKitKat(final Activity activity, final Uri uri) {
		return getRealImagePath(activity, uri, null, null);
	}

	// 4.4之后根据URI获取图像的实际存储的路径
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String getImagePathOnKitKat(final Activity activity, final Uri uri) {
		String imagePath = null;

		if (DocumentsContract.isDocumentUri(activity, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);

			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				// A media document id has the form type:number, for example image:42, so index 1
				// is the row id matched against _ID.
				String id = docId.split(":")[1]; // 解析出数字格式的id
				String selection = MediaStore.Images.Media._ID + "=?";
				imagePath = getRealImagePath(activity, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, new String[] { id });
			} else if ("com.android.providers.downloads.documents".equals(uri.getAuthority()) && docId.matches("\\d+")) {
				// Only numeric ids are download ids; other ids leave the result null.
				Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
				imagePath = getRealImagePath(activity, contentUri, null, null);
			}
		} else if ("content".equalsIgnoreCase(uri.getScheme())) {
			imagePath = getRealImagePath(activity, uri, null, null);
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			imagePath = uri.getPath();
		}

		return imagePath;
	}

	// 获取真实的图像存储路径
	private static String getRealImagePath(final Activity activity, final Uri uri, final String selection, final String[] selectionArgs) {
		String path = null;
		// Every lookup path ends here: the media table filtered by _ID, a download uri, or a plain
		// content uri. Only the first row is read, and the cursor is closed before returning.
		Cursor cursor = activity.getContentResolver().query(uri, null, selection, selectionArgs, null);
		if (cursor != null) {
			// A provider without the data column gives index -1 and leaves the path null.
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (cursor.moveToFirst() && index >= 0)
				path = cursor.getString(index);
			cursor.close();
		}
		return path;
	}

}
