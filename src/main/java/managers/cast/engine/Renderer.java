/*
 * Device-neutral transport controls, matching the AVTransport actions, that a cast session calls.
 * Every call except release may throw, and state is read by polling position and transportState.
 */
package managers.cast.engine;

/** The controls a cast session drives on a device. */
interface Renderer {

    void load(String url, String metadata) throws Exception;

    void play() throws Exception;

    void pause() throws Exception;

    void seek(long positionMs) throws Exception;

    void stop() throws Exception;

    /** {position, duration} in ms; -1 where unknown. */
    long[] position() throws Exception;

    /** AVTransport state: PLAYING, PAUSED_PLAYBACK, STOPPED, TRANSITIONING, NO_MEDIA_PRESENT. */
    String transportState() throws Exception;

    void release();
}
