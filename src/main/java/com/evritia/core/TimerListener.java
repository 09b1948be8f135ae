package com.evritia.core;

/**
 * Callback for a countdown; only timerElapsed must be implemented.
 */
public interface TimerListener {

    /**
     * Called when the timer times out.
     */
    void timerElapsed();

    /**
     * Called on each tick with the remaining time in milliseconds.
     */
    default void timerTick(long millis) {
    }
}
