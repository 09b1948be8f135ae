/*
 * Runs a countdown inside a started service and reports the remaining time to a Messenger supplied
 * by the caller. Each start command replaces that Messenger and restarts the countdown from the
 * "millis" extra. Every tick sends the remaining milliseconds, finishing sends zero, and the
 * service then stops itself.
 */
package com.evritia.core;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class TimerService extends Service {


    private static final long TICK_INTERVAL_MS = 1000;

    private long mCurrentMillis;

    private Messenger mMessenger;

    private CountDownTimer mTimer;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.mMessenger = intent.getParcelableExtra("messenger");
        // Cancels any running countdown so that a new start replaces it instead of running
        // alongside it.
        if (this.mTimer != null) this.mTimer.cancel();
        // If the extra is absent, this defaults to 0.
        this.mCurrentMillis = intent.getLongExtra("millis", 0);

        this.mTimer = new CountDownTimer(this.mCurrentMillis, TICK_INTERVAL_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                mCurrentMillis = millisUntilFinished;
                TimerService.this.postTime(mCurrentMillis);
            }

            @Override
            public void onFinish() {
                TimerService.this.postTime(0);
                // Clearing the field makes onDestroy skip cancelling a timer that has already
                // finished.
                TimerService.this.mTimer = null;
                TimerService.this.stopSelf();
            }
        }.start();


        // The service is not restarted after its process is killed.
        return START_NOT_STICKY;

    }

    private void postTime(long timeInMillis) {
        Message message = Message.obtain();
        // The long is boxed, so receivers read the value as a Long.
        message.obj = timeInMillis;
        try {
            this.mMessenger.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mTimer != null) this.mTimer.cancel();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is unsupported, so clients communicate only through the Messenger passed in the
        // start Intent.
        return null;
    }
}
