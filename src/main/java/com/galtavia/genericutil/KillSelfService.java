/*
 * Relaunches a package after a delay: the start intent names the package and the delay in
 * milliseconds, and a runnable posted on the main-thread handler opens that package's launch
 * activity, then stops the service even when no launch intent exists.
 */
package com.galtavia.genericutil;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * 重启应用的服务：运行在独立进程中，等待 Delayed 毫秒后启动 PackageName 的启动页，然后停止自身
 */
public class KillSelfService extends Service {
    private final Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String packageName = intent.getStringExtra("PackageName");
        int delayMillis = intent.getIntExtra("Delayed", 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launchIntent != null) {
                    // Required because a service has no activity task of its own to launch into.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launchIntent);
                }
                KillSelfService.this.stopSelf();
            }
        }, delayMillis);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
