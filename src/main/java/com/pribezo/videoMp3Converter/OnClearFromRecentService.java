package com.pribezo.videoMp3Converter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Runs beside MainActivity so that it hears when the app is swiped from recents, then tells the
 * screen to reset through the "com.pribezo.videotomp3.resetData" broadcast.
 */
public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e("TAG_", "onTaskRemoved");
        sendBroadcast(new Intent("com.pribezo.videotomp3.resetData"));
        stopSelf();
    }
}
