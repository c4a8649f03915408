/*
 * Defers an upload until a few minutes after the device boots. The boot broadcast sets a one-shot
 * wakeup alarm, which sends a START_UPLOAD broadcast back to this same receiver, and that
 * broadcast starts UploadService. Both events pass through onReceive and are told apart only by
 * their action; any other action is ignored.
 */
package com.drabenor.checkout;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.drabenor.checkout.service.UploadService;

public class RebootReceiver extends BroadcastReceiver {
    private static final String LOG_TAG                    = "BlurbShadowApp";
    private static final boolean      DEBUG                = false;
    
    public static final String  ACTION_REBOOT              = "android.intent.action.BOOT_COMPLETED";
    public static final String  ACTION_START_UPLOAD        = "com.drabenor.checkout.START_UPLOAD";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_REBOOT.equals(action)) {
            // Set an alarm to upload any pending books in 5 minutes
            AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent uploadIntent = new Intent(context, RebootReceiver.class);
            uploadIntent.setAction(ACTION_START_UPLOAD);
            // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, uploadIntent, PendingIntent.FLAG_ONE_SHOT );
            
            // 5 * 60 * 1000 = 300000 milliseconds, so five minutes.
            long delay = 5*60*1000L;
            // The elapsed-realtime clock counts time since boot, including sleep, and the WAKEUP
            // type wakes the device when the alarm is due.
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
        } else if (ACTION_START_UPLOAD.equals(action)){
            startUpload(context);
        }
    }
    
    private void startUpload(Context context) {
        Intent intent = new Intent(context, UploadService.class);
        // UploadService receives the job to run as this action string, with no extras attached.
        intent.setAction("com.drabenor.checkout.service.UPLOAD_BOOKS");
        context.startService(intent);
    }
}
