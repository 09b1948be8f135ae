/*
 * Formats playback times as clock strings and converts between a position and a 0 to 100 progress
 * value.
 */
package managers.data;

public class TimeUtilities {


    public static String milliSecondsToTimer(long milliseconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours      = (int)( milliseconds / (1000*60*60));
        // Example: 3 725 000 gives 1 hour, 2 minutes and 5 seconds, so the string is "1:02:05". 65
        // 000 gives "01:05", because minutes always get two digits and hours appear only when
        // above zero.
        int minutes    = (int)( milliseconds % (1000*60*60))   / (1000*60);
        int seconds    = (int)(( milliseconds % (1000*60*60))  % (1000*60))  / 1000;
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }
        // Prepending 0 to seconds if it is one digit

        if(seconds < 10){
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;}


        String minStr = minutes < 10 ? "0" + minutes : "" + minutes;
        finalTimerString = finalTimerString + minStr + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }


    public static String microSecondsToTimer(long microiseconds) {
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours      = (int)( microiseconds / (1000*60*60));
        // Uses the same divisors as milliSecondsToTimer, so a given number yields the same string
        // from both methods.
        int minutes    = (int)( microiseconds % (1000*60*60))   / (1000*60);
        int seconds    = (int)(( microiseconds % (1000*60*60))  % (1000*60))  / 1000;
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }
        // Prepending 0 to seconds if it is one digit

        if(seconds < 10){
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;}


        String minStr = minutes < 10 ? "0" + minutes : "" + minutes;
        finalTimerString = finalTimerString + minStr + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    public static int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage;

        // Both values are cut to whole seconds first, so 30 500 of 120 000 becomes 30 / 120 and
        // returns 25. A total under 1000 makes the divisor 0, giving NaN (returned as 0) or
        // Infinity (returned as Integer.MAX_VALUE).
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100;

        // return percentage
        return percentage.intValue();
    }


    public static long progressToTimer(int progress, long totalDuration) {
        long currentDuration = 0;
        // Integer division truncates the total to whole millions before scaling back; for example,
        // progress 50 with total 240 500 000 uses 240 and returns 120 000 000.
        totalDuration = totalDuration / 1000 / 1000;
        currentDuration = (long) ((((long)progress)/100.0)* totalDuration*1000.0*1000.0);

        return currentDuration;
    }

}
