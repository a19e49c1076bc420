// Stand-in for Android's support library (android.support.v4), which is not served here:
// only the member that the audio cache calls, handing on to Context.startForegroundService.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
