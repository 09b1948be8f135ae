/*
 * Holds only a public logging tag: the fully qualified name of this class.
 */
package managers.callbacks;

/**
 * The activity side of the media browser connection. MediaBrowserConnectionCallback logs under
 * this class's name; the code uses nothing else of it.
 */
public class ActivityMediaController {

    public static String TAG = ActivityMediaController.class.getName();

}
