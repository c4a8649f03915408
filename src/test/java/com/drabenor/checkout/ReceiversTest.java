/*
 * Robolectric tests of two receivers. ImagesReceiver keeps the images sent through EpisodeAPI
 * under their episode id, including a render failure. RebootReceiver schedules a wakeup alarm
 * whose PendingIntent starts UploadService to upload books. Every broadcast is followed by idling
 * the main looper, because Robolectric delivers broadcasts there.
 */
package com.drabenor.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.drabenor.checkout.service.UploadService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void imagesFromTheEpisodeAppAreKeptForTheirEpisode() {
        // the Episode app holds the permission that guards the receiver
        shadowOf(app).grantPermissions(Manifest.permission.SEND_IMAGES);
        ArrayList<String> pages = new ArrayList<String>(Arrays.asList("file:///p1", "file:///p2"));
        EpisodeAPI.sendImagesRenderOkBroadcast(app, "ep2", "file:///front", "file:///back", null, pages);
        shadowOf(Looper.getMainLooper()).idle();
        ImagesReceiver.RenderedImages images = ImagesReceiver.getRenderedImages("ep2");
        // The page list arrives as the same entries in the same order as sent.
        assertEquals(pages, images.imageList);
        assertEquals("file:///front", images.frontCover);
        assertFalse(images.renderFailed);

        // A failure for another episode is kept under its own id, apart from ep2's images.
        EpisodeAPI.sendImagesRenderFailedBroadcast(app, "ep3");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ImagesReceiver.getRenderedImages("ep3").renderFailed);
    }

    @Test
    public void bootSetsTheAlarmThatStartsTheUpload() throws Exception {
        app.sendBroadcast(new Intent(RebootReceiver.ACTION_REBOOT));
        shadowOf(Looper.getMainLooper()).idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The alarm counts elapsed time and wakes the device.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());

        // Robolectric never fires alarms by itself, so the alarm's PendingIntent is sent by hand.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(UploadService.ACTION_UPLOAD_BOOKS, upload.getAction());
    }
}
