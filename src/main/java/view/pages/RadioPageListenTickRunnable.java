package view.pages;

import android.os.SystemClock;

import managers.data.MusicPlayingHelper;
import managers.data.RadioStatsLogic;

import objects.Constants;

import view.custom.RadioListeningStatsView;

/**
 * Credits the user for the time spent listening to the current radio station
 * and reschedules itself every {@link #LISTEN_TICK_INTERVAL_MS}.
 * Self-stops once the radio stops being the active transport.
 */
class RadioPageListenTickRunnable implements Runnable {
    private static final long LISTEN_TICK_INTERVAL_MS = 30000L;

    final RadioPage radioPage;

    RadioPageListenTickRunnable(RadioPage radioPage) {
        this.radioPage = radioPage;
    }

    @Override
    public void run() {
        try {
            // When a newer ticker replaced this one, the old instance stops here, so two chains
            // never credit the same time twice.
            if (radioPage.radioListenTicker != this) {
                return; //this ticker is no longer the current one - do nothing
            }
            if (!MusicPlayingHelper.isRadioActive(Constants.selectedSongToPlay, radioPage.TAG)
                || MusicPlayingHelper.isRadioTransportPaused(Constants.selectedSongToPlay)) {
                // Clearing the field ends the chain; the next ticker must set a new
                // lastListenTickAt.
                radioPage.radioListenTicker = null;
                return;
            }
            //obtain a single time reading for both the delta and the next tick base
            long now = SystemClock.elapsedRealtime();
            // The gap is capped at twice the interval (60000 ms), so a delayed tick, for example
            // after 5 minutes asleep, adds at most 60 s.
            long deltaMs = RadioStatsLogic.clampListenDelta(
                now - radioPage.lastListenTickAt, LISTEN_TICK_INTERVAL_MS * 2);
            RadioListeningStatsView.addRadioListenMillis(deltaMs);
            // The same reading becomes the next base, so no time is lost or counted twice between
            // ticks.
            radioPage.lastListenTickAt = now;

            // Runs only after a successful credit; an exception skips the repost and stops the
            // chain.
            radioPage.postDelayed(this, LISTEN_TICK_INTERVAL_MS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
