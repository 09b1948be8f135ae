/*
 * Turns typed hours, minutes and seconds into milliseconds and hands them, with this view's
 * Messenger, to TimerService. It then redraws from each remaining-time Long the service sends
 * back, which arrives on the main thread. preStart must run before start, or start sends whatever
 * setInitialTime or the last report left in mCurrentMillis. stop and reset touch the service only
 * while the shared running flag is set, and the fields stay locked while a countdown runs.
 */
package com.evritia.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.evritia.core.TimerConstants;
import com.evritia.core.TimerListener;
import com.evritia.core.TimerService;
import com.pelvinix.music_pitcher.R;

import java.util.Locale;

import managers.audioFx.SleepEnding;

/**
 * The sleep-timer panel: hours, minutes and seconds fields over a countdown run by
 * {@link TimerService}. The service reports the remaining time to this view's Messenger; each
 * report updates the fields and the shared {@link TimerConstants}, and is passed on to the
 * {@link TimerListener} (a tick, and at zero the elapsed call).
 */
public class CountDownView extends FrameLayout {

    /**
     * Millisecond units: MINUTE is 60,000 and HOUR is 3,600,000.
     */
    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;

    protected View header;
    protected View close;
    protected EditText mHours;
    protected EditText mMinutes;
    protected EditText mSeconds;

    private long mInitialMillis;
    /**
     * The time the fields show and start sends; preStart, setInitialTime and each service report
     * replace it, and reset zeroes it.
     */
    private long mCurrentMillis;
    private TimerListener mListener;

    /** Receives the remaining milliseconds the service posts (a Long in obj). */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof Long) onTime((Long) msg.obj);
        }
    };
    /**
     * Sent to the service inside the start intent; replies reach mHandler, which runs on the main
     * looper, so onTime always runs on the main thread.
     */
    private final Messenger mMessenger = new Messenger(mHandler);

    public CountDownView(Context context) {
        super(context);
        init();
    }

    public CountDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CountDownView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_count_down, this);
        header = findViewById(R.id.header);
        close = findViewById(R.id.close);
        mHours = findViewById(R.id.cdv_hours);
        mMinutes = findViewById(R.id.cdv_minutes);
        mSeconds = findViewById(R.id.cdv_seconds);
        // The fields exist now, so they show 00:00:00 until a time is set.
        showTime(0L);
    }

    /** The time the panel starts from, shown in the fields. */
    public void setInitialTime(long millis) {
        // A negative time is clamped to zero, which start then refuses.
        mInitialMillis = Math.max(0L, millis);
        mCurrentMillis = mInitialMillis;
        showTime(mCurrentMillis);
    }

    public void setListener(TimerListener listener) {
        this.mListener = listener;
    }

    /** Reads the typed hours, minutes and seconds as the time to count down. */
    public void preStart() {
        // Each field is read on its own and is not held to its clock range. Example: 1, 75 and 0
        // give 3,600,000 + 4,500,000 = 8,100,000 ms, shown afterwards as 02:15:00.
        mCurrentMillis = read(mHours) * HOUR + read(mMinutes) * MINUTE + read(mSeconds) * SECOND;
        showTime(mCurrentMillis);
    }

    /** Starts (or restarts) the countdown service from the current time; zero starts nothing. */
    public void start() {
        if (mCurrentMillis <= 0L) return;
        // The shared state is written before the service starts, so a panel rebuilt at once
        // already sees the timer running.
        TimerConstants.isTimerRunning = true;
        TimerConstants.currentMillis = mCurrentMillis;
        Intent intent = new Intent(getContext(), TimerService.class);
        // The service replies to this Messenger; without it no report reaches onTime.
        intent.putExtra("messenger", mMessenger);
        intent.putExtra("millis", mCurrentMillis);
        getContext().startService(intent);
        setEditable(false);
    }

    /** Cancels a running countdown; the fields keep the time that was left. */
    public void stop() {
        // With no countdown running, nothing is stopped or cancelled and the fields are only
        // unlocked.
        if (TimerConstants.isTimerRunning) {
            getContext().stopService(new Intent(getContext(), TimerService.class));
            TimerConstants.isTimerRunning = false;
            // A fade already begun by the timer is undone.
            SleepEnding.cancel();
        }
        setEditable(true);
    }

    /** Cancels any countdown and clears the fields. */
    public void reset() {
        stop();
        mCurrentMillis = 0L;
        TimerConstants.currentMillis = 0L;
        showTime(0L);
    }

    private void onTime(long millis) {
        // A negative report counts as zero and ends the countdown.
        mCurrentMillis = Math.max(0L, millis);
        TimerConstants.currentMillis = mCurrentMillis;
        showTime(mCurrentMillis);
        if (mListener != null) mListener.timerTick(mCurrentMillis);
        // At zero the running flag clears and the fields unlock before timerElapsed runs, which
        // follows the final timerTick(0).
        if (mCurrentMillis <= 0L) {
            TimerConstants.isTimerRunning = false;
            setEditable(true);
            if (mListener != null) mListener.timerElapsed();
        }
    }

    private void showTime(long millis) {
        // Rounded up to whole seconds, so the last second shows as 00:00:01 until zero.
        long total = (millis + SECOND - 1) / SECOND;
        // Example: 3,661,500 ms gives a total of 3662 and shows 01:01:02; hours do not wrap, so
        // 100 hours shows as 100.
        if (mHours != null) mHours.setText(String.format(Locale.ROOT, "%02d", total / 3600));
        if (mMinutes != null) mMinutes.setText(String.format(Locale.ROOT, "%02d", (total / 60) % 60));
        if (mSeconds != null) mSeconds.setText(String.format(Locale.ROOT, "%02d", total % 60));
    }

    private void setEditable(boolean editable) {
        for (EditText field : new EditText[]{mHours, mMinutes, mSeconds}) {
            if (field != null) field.setEnabled(editable);
        }
    }

    private static long read(EditText field) {
        try {
            String text = field.getText().toString().trim();
            // Blank text reads as 0, a negative number is clamped to 0, and text that fails to
            // parse (letters, or a number beyond long range) falls to 0 through the catch.
            return text.isEmpty() ? 0L : Math.max(0L, Long.parseLong(text));
        } catch (Exception e) {
            return 0L;
        }
    }
}
