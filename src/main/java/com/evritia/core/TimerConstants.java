/*
 * Static fields written by CountDownView on start, stop, reset and each service report; volatile
 * so a write on one thread is seen by reads on others.
 */
package com.evritia.core;

/**
 * Shared state of the sleep timer, kept for the whole process so a timer panel built again
 * (for example after the extra view was closed) resumes from the running countdown.
 */
public final class TimerConstants {

    /**
     * True while a countdown runs in TimerService; set when the timer starts and cleared when it
     * elapses or is stopped.
     */
    public static volatile boolean isTimerRunning = false;

    /**
     * Milliseconds left on the running countdown, as last reported by TimerService.
     */
    public static volatile long currentMillis = 0L;

    private TimerConstants() {
    }
}
