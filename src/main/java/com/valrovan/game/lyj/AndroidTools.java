/*
 * Bridges Android device features to a Unity game. Every result or event is wrapped as JSON and
 * pushed through sendUnityMessage to one fixed Unity GameObject and method, tagged with an event
 * name. An instance follows the activity lifecycle: onCreate builds the battery receiver, onStart
 * and onStop register or pause the listeners, and onDestroy tears them down. Battery and shake
 * monitoring run in inner listener classes that keep their own state and report asynchronously,
 * while wifi, photo, crop and clipboard calls report once per call. Photo and crop settings live
 * in static fields, so all instances share them.
 */
package com.valrovan.game.lyj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class AndroidTools {
	public final static String UNITY_GAMEOBJECT_CALLBACK = "PhoneToolsObj";
	public final static String UNITY_CALLBACK_METHOD = "OnInvokeMethodCallback";
	/**
	 * Shared by every instance; SetPhotoParams overwrites it field by field and GetPhotoParams
	 * reports it back.
	 */
	public static PhotoParams staticHeadPhotoParams = new PhotoParams();
	public final static String LogTag = "Unity";


	/**
	 * The payload is {"methodName": functionName, "jsonParams": param}, where param is already a
	 * JSON string, so Unity receives it encoded a second time inside the outer object. Exceptions
	 * are logged and swallowed, so callers never see a failure.
	 */
	public static void sendUnityMessage(String functionName, String param) {
		try {
			JSONObject json = new JSONObject();
			json.put("methodName", functionName);
			json.put("jsonParams", param);
			UnityPlayer.UnitySendMessage(UNITY_GAMEOBJECT_CALLBACK, UNITY_CALLBACK_METHOD, json.toString());
		} catch (Exception e) {
			Log.e(LogTag, "SendUnityMessage Failed: " + e.getMessage());
		}
	}

	/**
	 * The text is wrapped as {"content": ...} and then sent through sendUnityMessage, so it is
	 * nested twice.
	 */
	public static void showErrorMsg(String content) {
		try {
			JSONObject json = new JSONObject();
			json.put("content", content);
			sendUnityMessage(UnityCallbackEvent.OnShowErrorMsg, json.toString());
		} catch (Exception e) {
			Log.e(LogTag, "showErrorMsg Failed: " + e.getMessage());
		}
	}

	private Activity m_Activity;

    private BatteryReciver _batteryRecv;
    /**
     * Must run before the other lifecycle and battery calls; until then _batteryRecv is null and
     * they do nothing. The shake listener is not created here, only by ListenShake, so onStart and
     * onStop skip it until Unity asks for shakes.
     */
    public void onCreate(Activity aInstance){
        m_Activity = aInstance;
        _batteryRecv = new BatteryReciver();
		AudioRecoderUtils.Instance().OnCreate();
    }
    public void onStart(Activity aInstance){
        // Both calls are guarded by their own listening flags, so a repeated onStart neither
        // double-registers nor re-enables a listener that Unity has stopped.
        if(_batteryRecv != null) _batteryRecv.start(aInstance);
        if(_shakeListener != null) _shakeListener.resume();
    }
    public void onStop(Activity aInstance){
        if(_batteryRecv != null) _batteryRecv.stop(aInstance);
        // pause keeps isListening set, which lets the resume in onStart re-register the sensor.
        if(_shakeListener != null) _shakeListener.pause();
    }
    /**
     * Stops everything, then nulls the references so later lifecycle calls fall through the null
     * checks.
     */
    public void onDestroy(Activity aInstance){
        if(_batteryRecv != null){
            _batteryRecv.stop(aInstance);
            _batteryRecv = null;
        }
        if(_shakeListener != null)
        {
            _shakeListener.stop();
            _shakeListener = null;
        }
		AudioRecoderUtils.Instance().OnDestroy();
        m_Activity = null;
    }

    //电池动态信息接口
	public void getBatteryStatus() {
        // Sends the cached values from the last broadcast. Before any broadcast arrives, Unity
        // gets the defaults: total 100, current 0, not charging.
        if (_batteryRecv != null) _batteryRecv.GetBatteryStatus();
	}
    public void listenBattery(Activity act,boolean bListen) {
        if(_batteryRecv != null){
            if(bListen) _batteryRecv.start(act);
            else _batteryRecv.stop(act);
        }
    }
	/**
	 * When true, each battery broadcast sends a message without Unity asking for it.
	 */
	public void SetBatteryAutoNotify(boolean bAuto ) {
        if(_batteryRecv != null) _batteryRecv.bAutoNotify = bAuto;
    }

    //电池动态信息Receiver
    private class BatteryReciver extends BroadcastReceiver {
        private int m_total = 100;
        private int m_current = 0;
        private boolean m_isCharging = false;
        /**
         * Guards registration so a repeated start or stop does not register twice or unregister a
         * receiver that is not registered.
         */
        private boolean m_isListen = false;
        public boolean bAutoNotify = false;
        @Override
        public void onReceive(Context context, Intent intent) {
            // Raw level and scale are forwarded unconverted. Unity derives the percentage itself,
            // e.g. level 45 with scale 100 gives 45 percent.
            m_total =  intent.getExtras().getInt("scale", 100);
            m_current = intent.getExtras().getInt("level", 0);
            // An unknown status counts as not charging. A full battery on the charger counts as
            // charging.
            int status = intent.getExtras().getInt("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
            //充电状态
            m_isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            //是否自动通知
            if(bAutoNotify) GetBatteryStatus();
        }
        public void GetBatteryStatus()
        {
            try {
                JSONObject json = new JSONObject();
                json.put("total",m_total);
                json.put("current",m_current);
                json.put("isCharging",m_isCharging?1 : 0);
                sendUnityMessage(UnityCallbackEvent.OnBatteryChange,json.toString());
            }catch (Exception e){
                Log.e(LogTag, "GetBatteryStatus Failed: " + e.getMessage());
            }
        }
        public void start(Activity act){
            if(!m_isListen){
                m_isListen = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the
                // current battery state at once and fills the cache.
                act.registerReceiver(this, filter);
            }
        }
        public void stop(Activity act){
            if(m_isListen){
                m_isListen = false;
                act.unregisterReceiver(this);
            }
        }
    }

    //wifi 状态查询
	public void GetWifiStatus(Activity context) {
		// Strength starts as 100 for any active connection, such as mobile data, and 0 when
		// offline. Only a wifi connection with a BSSID replaces it with the RSSI-based value.
		boolean isConnect = false;
		boolean isConnectWifi = false;
		int strength = 0;

		isConnect = isNetworkConnected(context);
		if (isConnect)
			strength = 100;

		if (isWifiConnected(context)) {
			WifiManager wifi_service = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			if (wifi_service != null) {

				WifiInfo wifiInfo = wifi_service.getConnectionInfo();
				// Without a BSSID the device is not associated, so isConnectWifi stays 0 and
				// strength keeps its earlier value.
				if (wifiInfo != null && wifiInfo.getBSSID() != null) {
					isConnectWifi = true;
					// 信号强度为负值，换算到 [0..100]
					int rssi = wifiInfo.getRssi();

					if (rssi < 0) {
						if (rssi < -100)
							rssi = -100;

						// Maps dBm onto 0..100: an RSSI of -65 gives 35, and -120 is first clamped
						// to -100, giving 0. A non-negative reading is treated as full strength.
						strength = rssi + 100;
					} else {
						strength = 100;
					}

					if (strength < 0)
						strength = 0;

					if (strength > 100)
						strength = 100;
				}
			}
		}

		try {
			JSONObject json = new JSONObject();
			// The booleans are sent as 1 or 0 integers rather than JSON booleans.
			json.put("isConnect", isConnect?1:0);
			json.put("isConnectWifi", isConnectWifi?1:0);
			json.put("strength", strength);
			sendUnityMessage(UnityCallbackEvent.OnWifiChange, json.toString());
		} catch (Exception e) {
			Log.e(LogTag, "GetWifiStatus Failed: " + e.getMessage());
		}
	}

	// 直达网络是否是联通的(如果wifi、4G都连上，该属性只有一个是true，所以不能简单的用它去做是否有网络的判断)
	private boolean isNetworkConnected(Activity context) {
		// A null context, a missing service or no active network all give false.
		if (context != null) {
			ConnectivityManager connection = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connection != null) {
				NetworkInfo networkInfo = connection.getActiveNetworkInfo();
				if (networkInfo != null) {
					return networkInfo.isConnected();
				}
			}
		}

		return false;
	}

	// 检查WiFi网络是否是联通的
	// 通过WIFI这种方法有路由器的话，在不能上外网的情况下也会返回true，所以不能准确的判断能不能上国际互联网
	private boolean isWifiConnected(Activity context) {
		// True only when the active network is wifi and connected, so this is false whenever
		// another network type is the active one.
		ConnectivityManager connection = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connection != null) {
			NetworkInfo activeInfo = connection.getActiveNetworkInfo();

			if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				if (activeInfo.isConnected()) {
					return true;
				}
			}
		}

		return false;
	}

	public void ShakePhone(Context context, String aJsonData) {
		try {
			// Expects {"shakeTime": ms}. A missing key or bad JSON throws, and the exception is
			// logged with no vibration.
			JSONObject json = new JSONObject(aJsonData);
			int milliseconds = json.getInt("shakeTime");
			Vibrator vib = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(milliseconds);
		} catch (Exception e) {
			Log.e(LogTag, "ShakePhone Failed:" + e.getMessage());
		}
	}

	private ShakeListener _shakeListener;
	/**
	 * Creates the listener lazily, even for a stop request; stopping a listener that never started
	 * does nothing. Once it exists, onStart and onStop also resume and pause it.
	 */
	public void ListenShake(Activity act, boolean bListen) {
		if(_shakeListener == null){
			_shakeListener = new ShakeListener();
		}
		if(bListen) _shakeListener.start(act);
		else _shakeListener.stop();
	}
	/**
	 * Ignored unless ListenShake has already created the listener. All three keys are required,
	 * and speed is given in thousandths, so 2000 sets a threshold of 2.0.
	 */
	public void SetListenShakeParams(String jsonData)	{
		if (_shakeListener != null){
			try{
				JSONObject jdata = new JSONObject(jsonData);
				int speed = jdata.getInt("speed");
				int checkTime = jdata.getInt("checkTime");
				int notifyTime = jdata.getInt("notifyTime");
				_shakeListener.SetListenParams(speed,checkTime,notifyTime);
			}catch (Exception e) {
				Log.e(LogTag, "SetShakeParams Failed:" + e.getMessage());
			}
		}
	}
	/**
	 * Detects shakes from accelerometer samples, throttling both how often samples are compared
	 * and how often Unity is notified.
	 */
	private class ShakeListener implements SensorEventListener{
		/**
		 * The defaults are a change of 2.0 m/s² between checked samples, one check per 100 ms and
		 * at most one notification per 1000 ms.
		 */
		private double SPEED_THRESHOLD = 2.0;
	    private int CHECK_INTERVAL_TIME = 100;
		private int SHAKE_NOTIFY_INTERVAL_TIME = 1000;

		private long lastUpdateTime = 0;
		private long lastShakeNotifyTime = 0;
		private float lastX;
		private float lastY;
		private float lastZ;

		// 定义声明SensorManager对象
		private SensorManager sensorManager;
		private Sensor sensor;

        private boolean isListening = false;
        public void SetListenParams(int Speed,int checkTime,int notifyTime){
        	SPEED_THRESHOLD = Speed / 1000.0;
            CHECK_INTERVAL_TIME = checkTime;
    		SHAKE_NOTIFY_INTERVAL_TIME = notifyTime;
        }
        public void start(Activity act){
            if(!isListening)
            {
            	isListening = true;
            	// Resetting to 0 makes the next event count as a first sample, so it is not
            	// compared against a reading from before the stop.
            	lastUpdateTime = 0;
                //获取sensor
                sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
                //判断sensor是否存在。
                if (sensorManager != null) {
                	//这里我们可以得到数据，然后判断这个数据位于那个区域，就可以检测出设备的动作了
                    sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                }
                //注册监听器
                if(sensor != null)
                    sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
        public void stop() {
            if(isListening){
                isListening = false;
                if (sensorManager != null)  sensorManager.unregisterListener(this);
            }
        }
        /**
         * Unregisters but leaves isListening true, so resume can re-register; stop is what clears
         * the flag.
         */
        public void pause(){
            if(isListening && sensorManager != null) sensorManager.unregisterListener(this);
        }
        /**
         * Does nothing if start found no accelerometer.
         */
        public void resume(){
            if(isListening && sensor != null)  sensorManager.registerListener(this, sensor,SensorManager.SENSOR_DELAY_GAME);
        }
        //传感器精度变化
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
		//传感器变化
		@Override
		public void onSensorChanged(SensorEvent event) {
			long currentUpdateTime = System.currentTimeMillis();
			long timeInterval = currentUpdateTime - lastUpdateTime;
			// Samples are dropped until CHECK_INTERVAL_TIME ms have passed. lastUpdateTime is 0
			// after start, so the first event always passes and only records its reading.
			if (timeInterval < CHECK_INTERVAL_TIME){
				return;
			}
			// A first sample is compared with zeros or with stale values, so gravity alone, about
			// 9.8, would exceed the 2.0 threshold and fake a shake.
			boolean firstSample = lastUpdateTime == 0;
            lastUpdateTime = currentUpdateTime;
			//TYPE_ACCELEROMETER:加速度传感器
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			// These are changes between checked samples. For example, x going from 0.5 to 3.0 with
			// y and z unchanged gives a speed of 2.5, which fires at the default threshold.
			float deltaX = x - lastX;
			float deltaY = y - lastY;
			float deltaZ = z - lastZ;

			lastX = x;
			lastY = y;
			lastZ = z;
			// 利用加速度求速度，如果达到阈值则通知
			double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY
					+ deltaZ * deltaZ);
			// 摇晃的时候返回速度
			if (speed >= SPEED_THRESHOLD && !firstSample){
				onShake(speed);
			}
		}
		/**
		 * lastShakeNotifyTime starts at 0 and start does not reset it, so the first shake always
		 * notifies. Shakes inside the interval are dropped, not queued.
		 */
		void onShake(double speed){ //检测通知间隔
				long currentUpdateTime = System.currentTimeMillis();
				long timeInterval = currentUpdateTime - lastShakeNotifyTime;
				if(timeInterval < SHAKE_NOTIFY_INTERVAL_TIME) return;
				//保存上次检测时间 
				lastShakeNotifyTime = currentUpdateTime;
				try{
					JSONObject json = new JSONObject();
					json.put("speed", speed);
					sendUnityMessage(UnityCallbackEvent.OnShake, json.toString());
				} catch (Exception e) {
					Log.e(LogTag, "onShake Failed: " + e.getMessage());
				}
			}
	}

	// 屏幕亮度 [0..255]
	public static float inquireScreenBrightness(Activity context) {
		// The window value is 0..1, or BRIGHTNESS_OVERRIDE_NONE when the window follows the system
		// setting. In that case the system value, 0..255, is normalized to 0..1 before the final
		// scaling. For example, a window value of 0.5 returns 127.5.
		Window lwindow = context.getWindow();
		WindowManager.LayoutParams llp = lwindow.getAttributes();
		float brightness = llp.screenBrightness;
		if (brightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
			try {
				brightness = android.provider.Settings.System.getInt(
						context.getContentResolver(),
						android.provider.Settings.System.SCREEN_BRIGHTNESS);
				brightness = brightness / 255.0f;
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		return brightness * 255;
	}

	/**
	 * Takes 0..255. Values above 255 clamp to full brightness, and any negative value hands
	 * control back to the system setting. For example, 51 becomes 0.2.
	 */
	public static void setScreenBrightness(Activity context,
			float screenBrightness) {
		// [0..255]
		float lbrightness = screenBrightness / 255.0f;
		if (lbrightness > 1.0f) {
			lbrightness = 1.0f;
		}
		if (lbrightness < 0) {
			lbrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		}
		// 写入窗口亮度
		Window lwindow = context.getWindow();
		WindowManager.LayoutParams llp = lwindow.getAttributes();
		llp.screenBrightness = lbrightness;
		// Editing the LayoutParams copy does nothing visible until it is written back with
		// setAttributes.
		lwindow.setAttributes(llp);
	}

	// 媒体音量大小
	public static int inquireMediaVolume(Activity pActivity) {
		AudioManager l_audio_manager = (AudioManager) pActivity
				.getSystemService(Context.AUDIO_SERVICE);
		// Volume is in device-specific steps from 0 to inquireMaxMediaVolume, and setMediaVolume
		// expects the same units.
		return l_audio_manager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static void setMediaVolume(Activity pActivity, int volume) {
		AudioManager l_audio_manager = (AudioManager) pActivity
				.getSystemService(Context.AUDIO_SERVICE);
		// FLAG_PLAY_SOUND makes the system play a short feedback sound at the new level.
		l_audio_manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
				AudioManager.FLAG_PLAY_SOUND);
	}

	public static int inquireMaxMediaVolume(Activity pActivity) {
		AudioManager l_audio_manager = (AudioManager) pActivity
				.getSystemService(Context.AUDIO_SERVICE);
		return l_audio_manager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	// 修改头像照片参数
	public void SetPhotoParams(String pBufferString) {
		// A missing key falls back to its default rather than keeping the current value, so a
		// partial JSON resets the other fields. Malformed JSON throws before any assignment,
		// leaving the shared params unchanged.
		try {
			JSONObject json = new JSONObject(pBufferString);
			int cropX = json.optInt("cropX", 256);
			int cropY = json.optInt("cropY", 256);
			int cropQuality = json.optInt("cropQuality", 100);
			int cutSmallX = json.optInt("cutSmallX", 64);
			int cutSmallY = json.optInt("cutSmallY", 64);
			int cutSmallQuality = json.optInt("cutSmallQuality", 100);

			String rawPath = json.optString("rawPath", "tmp/image_raw.jpg");
			String cropPath = json.optString("cropPath", "tmp/image_crop.jpg");

			staticHeadPhotoParams.CropX = cropX;
			staticHeadPhotoParams.CropY = cropY;
			staticHeadPhotoParams.CropQuality = cropQuality;
			staticHeadPhotoParams.CutSmallX = cutSmallX;
			staticHeadPhotoParams.CutSmallY = cutSmallY;
			staticHeadPhotoParams.CutSmallQuality = cutSmallQuality;
			staticHeadPhotoParams.RawPath = rawPath;
			staticHeadPhotoParams.CropPath = cropPath;
		} catch (Exception e) {
			Log.e(LogTag, "SetPhotoParams Failed: " + e.getMessage());
		}
	}

	/**
	 * Reports only the fields SetPhotoParams writes; CutPath and the bCrop and bCut flags are not
	 * sent.
	 */
	public void GetPhotoParams()  {
		PhotoParams lparam = staticHeadPhotoParams;
		try{
			JSONObject json = new JSONObject();
			json.put("cropX", lparam.CropX);
			json.put("cropY", lparam.CropY);
			json.put("cropQuality", lparam.CropQuality);
			json.put("cutSmallX", lparam.CutSmallX);
			json.put("cutSmallY", lparam.CutSmallY);
			json.put("cutSmallQuality", lparam.CutSmallQuality);
			json.put("rawPath", lparam.RawPath);
			json.put("cropPath", lparam.CropPath);
			sendUnityMessage(UnityCallbackEvent.OnGetPhotoParams, json.toString());
		}catch (Exception e){
			Log.e(LogTag, "GetPhotoParams Failed: " + e.getMessage());
		}
	}

	// 修改裁切参数
	public void SetPhotoCropParams(String pBufferString) {
		// cropBorder and maxCropScale are read as ints and then widened to float, so 2.7 arrives
		// as 2.0. The same "cropRadio" key is used when reading and when reporting.
		try {
			JSONObject json = new JSONObject(pBufferString);
			float cropRatio = (float)json.optDouble("cropRadio", 1.0);
			float cropBorder = json.optInt("cropBorder", 80);
			float maxCropScale = json.optInt("maxCropScale", 5);
			int buffersize = json.optInt("bufferSize",524288);

			CropImageActivity.staticCropRadio = cropRatio;
			CropImageActivity.staticCropBorder = cropBorder;
			CropImageActivity.staticMaxCropScale = maxCropScale;
			CropImageActivity.staticTempBufferSize = buffersize;
		} catch (Exception e) {
			Log.e(LogTag, "SetPhotoCropParams Failed: " + e.getMessage());
		}
	}

	public void GetPhotoCropParams()  {
		try{
			JSONObject json = new JSONObject();
			json.put("cropRadio", CropImageActivity.staticCropRadio);
			json.put("cropBorder", CropImageActivity.staticCropBorder);
			json.put("maxCropScale", CropImageActivity.staticMaxCropScale);
			json.put("bufferSize",CropImageActivity.staticTempBufferSize);
			sendUnityMessage(UnityCallbackEvent.OnGetPhotoCropParams,json.toString());
		}catch (Exception e){
			Log.e(LogTag, "GetPhotoParams Failed: " + e.getMessage());
		}
	}


	/**
	 * Returns a new PhotoParams per call, leaving the shared one untouched. Its cut defaults, 256,
	 * differ from those in SetPhotoParams, 64. If parsing fails, the object is returned without
	 * the fields set here.
	 */
	public static PhotoParams DecodePhotoJsonParams(String pBufferString) {
		PhotoParams param = new PhotoParams();
		try {
			JSONObject json = new JSONObject(pBufferString);

			boolean bCrop = json.optBoolean("bCrop", false);
			param.bCrop = bCrop;
			boolean bCut = json.optBoolean("bCut", false);
			param.bCut = bCut;

			String rawPath = json.optString("rawPath", "tmp/image_raw.jpg");
			param.RawPath = rawPath;

			// A disabled section is zeroed with an empty path, so callers can tell it was not
			// requested.
			if (param.bCut) {
				int cutSmallX = json.optInt("cutSmallX", 256);
				int cutSmallY = json.optInt("cutSmallY", 256);
				int cutSmallQuality = json.optInt("cutSmallQuality", 100);
				String cutPath = json.optString("cutPath", "tmp/image_cut.jpg");

				param.CutSmallX = cutSmallX;
				param.CutSmallY = cutSmallY;
				param.CutSmallQuality = cutSmallQuality;
				param.CutPath = cutPath;
			}else{
				param.CutSmallX = 0;
				param.CutSmallY = 0;
				param.CutSmallQuality = 0;
				param.CutPath = "";
			}

			if (param.bCrop) {
				int cropX = json.optInt("cropX", 256);
				int cropY = json.optInt("cropY", 256);
				int cropQuality = json.optInt("cropQuality", 100);
				String cropPath = json.optString("cropPath", "tmp/image_crop.jpg");

				param.CropX = cropX;
				param.CropY = cropY;
				param.CropQuality = cropQuality;
				param.CropPath = cropPath;
			}else{
				param.CropX = 0;
				param.CropY = 0;
				param.CropQuality = 0;
				param.CropPath = "";
			}
		} catch (Exception e) {
			Log.e(LogTag, "DecodePhotoJsonParams Failed: " + e.getMessage());
		}
		return param;
	}

	// 拷贝文字到剪切板
	// android to Unity
	// {
	// "identify" : //标识
	// "content"
	// }
	public void CopyTextToClipboard(Context context, String pBufferString) {
		// Copies the text under a fixed label, then echoes the same text back to Unity as
		// confirmation.
		ClipboardManager clipboardManager = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("gameClipboardData",pBufferString);
		clipboardManager.setPrimaryClip(clipData);
		try{
			JSONObject json = new JSONObject();
			json.put("identify",  "gameClipboardData");
			json.put("content",  pBufferString);
			sendUnityMessage(UnityCallbackEvent.OnCopyTextToClipboard,json.toString());
		}catch (Exception e){
			Log.e(LogTag, "CopyTextToClipboard Failed: " + e.getMessage());
		}
	}
}
