/*
 * Reacts to any broadcast it receives by opening MainActivity in a new task, with no animation and
 * no history entry.
 */
package net.lanbeno.cally.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("*****", "(receiver) onReceive");

        Intent aIntent = new Intent(context, MainActivity.class);
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // NEW_TASK is needed because the context here is not an activity.
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        aIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        context.startActivity(aIntent);
    }

}
