/*
 * Tests the order confirmation screen, OrderPhotoBookActivity, which is opened with a filled
 * OrderInfo and fed upload progress through broadcasts to UploadProgressReceiver. It checks the
 * address, card and price lines and that the step count follows progress for its own book id only.
 * A failed upload closes the screen with result 1 and leads to UnrecoverableActivity, even when
 * the failure was stored before the screen opened. Done cancels the book's notification.
 */
package com.drabenor.checkout;

import static com.drabenor.checkout.OrderFlowTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.drabenor.checkout.service.BlurbManager;
import com.drabenor.checkout.service.UploadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderPhotoBookActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a confirmation for book "100" and order "o1" that varies only by country and card
     * type. The tax of 159 cents and the zero discount decide which price lines show.
     */
    private OrderPhotoBookActivity open(String countryCode, int creditCardType) {
        BlurbManager.OrderInfo info = new BlurbManager.OrderInfo();
        info.episodeId = "ep1";
        info.bookId = "100";
        info.orderId = "o1";
        info.firstName = "Ada";
        info.lastName = "Lovelace";
        info.address1 = "1 Main St";
        info.address2 = "Apt 2";
        info.city = "Springfield";
        info.state = "il";
        info.postalCode = "62701";
        info.countryCode = countryCode;
        info.phone = "010-1234";
        info.email = "ada@example.com";
        info.lastFourCC = "1111";
        info.title = "Summer";
        info.bookType = "7x7";
        info.coverType = "softcover";
        info.numPages = 20;
        info.quantity = "1";
        info.taxCents = "159";
        info.discountCents = "0";
        info.creditCardType = creditCardType;
        Intent intent = new Intent(app, OrderPhotoBookActivity.class);
        intent.putExtra("orderInfo", info);
        return Robolectric.buildActivity(OrderPhotoBookActivity.class, intent).setup().get();
    }

    /**
     * Sends progress as UploadService does, addressed to UploadProgressReceiver, then idles the
     * main looper so onReceive stores it and calls the listener before the test looks at the
     * screen.
     */
    private void progress(String bookId, float progress) {
        Intent intent = new Intent(app, UploadProgressReceiver.class);
        intent.putExtra(UploadService.EXTRA_BOOK_ID, bookId);
        intent.putExtra(UploadService.EXTRA_PROGRESS, progress);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the drawable resource the card image was created from, so tests compare resource ids
     * rather than bitmaps.
     */
    private static int cardImage(OrderPhotoBookActivity confirmation) {
        ImageView card = (ImageView) confirmation.findViewById(R.id.card_image);
        return shadowOf(card.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTheOrderWithItsAddressCardAndLines() {
        OrderPhotoBookActivity us = open("us", CreditCard.VISA);
        assertEquals("Ada Lovelace", text(us, R.id.confirm_name));
        assertEquals("United States", text(us, R.id.confirm_country));
        assertEquals(app.getString(R.string.credit_card_masked_prefix, "1111"), text(us, R.id.yourcard));
        assertEquals(R.drawable.visa, cardImage(us));
        assertEquals(app.getString(R.string.shipping_num_pages, 20), text(us, R.id.order_complete_num_pages));
        assertEquals(app.getString(R.string.softcover7x7), text(us, R.id.order_complete_book_type));
        // With no progress yet, the screen shows 0 of 23 steps.
        assertEquals(app.getString(R.string.notification_progress, 0, 23), text(us, R.id.order_steps));
        // A nonzero tax shows the tax line, and a zero discount hides the discount line.
        assertEquals(View.VISIBLE, us.findViewById(R.id.tax_line).getVisibility());
        assertEquals(View.GONE, us.findViewById(R.id.discount_line).getVisibility());

        // Korea's confirmation shows the phone and the second address line, and a JCB card gets
        // its own image.
        OrderPhotoBookActivity korea = open("kr", CreditCard.JCB);
        assertEquals("010-1234", text(korea, R.id.confirm_phone));
        assertEquals("Apt 2", text(korea, R.id.confirm_address2));
        assertEquals(R.drawable.jcb, cardImage(korea));
    }

    @Test
    public void followsTheProgressOfItsBookOnly() {
        OrderPhotoBookActivity confirmation = open("us", CreditCard.VISA);
        progress("100", 0.5f);
        // Half of 23 steps is 11.5, which the screen shows as 11.
        assertEquals(app.getString(R.string.notification_progress, 11, 23),
                text(confirmation, R.id.order_steps));
        // Progress for book 200 leaves the count unchanged, since this screen follows book 100
        // only.
        progress("200", 1.0f);
        assertEquals(app.getString(R.string.notification_progress, 11, 23),
                text(confirmation, R.id.order_steps));
        progress("100", 1.0f);
        // Full progress shows all 23 steps and the upload_complete toast. The stored progress for
        // 100 is removed afterwards, so getProgress returns null.
        assertEquals(app.getString(R.string.notification_progress, 23, 23),
                text(confirmation, R.id.order_steps));
        assertEquals(app.getString(R.string.upload_complete, "Summer"), ShadowToast.getTextOfLatestToast());
        assertNull(UploadProgressReceiver.getProgress("100"));
    }

    @Test
    public void unrecoverableUploadOpensItsScreenAndReturnsOne() {
        // A failure stored before the screen opens is replayed when it opens.
        UploadProgressReceiver.registerForProgress(null);
        // With the listener cleared just above, onReceive only stores the failure in the static
        // map, and the screen for book 100 picks it up when it opens.
        progress("100", UploadService.UPLOAD_FAILED);
        OrderPhotoBookActivity replayed = open("us", CreditCard.VISA);
        // Result code 1 together with finishing is how the screen reports an unrecoverable upload.
        assertEquals(1, shadowOf(replayed).getResultCode());
        assertTrue(replayed.isFinishing());

        OrderPhotoBookActivity confirmation = open("us", CreditCard.VISA);
        // A failure that arrives while the screen is open has the same effect, this time through
        // the registered listener.
        progress("100", UploadService.UPLOAD_FAILED);
        assertEquals(1, shadowOf(confirmation).getResultCode());
        assertTrue(confirmation.isFinishing());

        // The screen also starts UnrecoverableActivity, whose body names the book title and the
        // order id.
        Intent intent = shadowOf(confirmation).getNextStartedActivity();
        UnrecoverableActivity unrecoverable = Robolectric.buildActivity(UnrecoverableActivity.class,
                intent).setup().get();
        assertEquals(app.getString(R.string.error_unrecoverable_title),
                text(unrecoverable, R.id.header_title));
        assertEquals(app.getString(R.string.error_unrecoverable_body, "Summer", "o1"),
                text(unrecoverable, R.id.unrecoverable_body));
        unrecoverable.findViewById(R.id.unrecoverable_done).performClick();
        assertTrue(unrecoverable.isFinishing());
    }

    @Test
    public void doneCancelsTheNotificationOfTheBook() {
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posts a notification tagged with the book id "100" and id 0, which is the pair the done
        // button is expected to cancel.
        notifications.notify("100", 0, new Notification.Builder(app)
                .setSmallIcon(R.drawable.blurb_notification).getNotification());
        assertNotNull(shadowOf(notifications).getNotification("100", 0));

        OrderPhotoBookActivity confirmation = open("us", CreditCard.VISA);
        confirmation.findViewById(R.id.confirmation_done).performClick();
        assertNull(shadowOf(notifications).getNotification("100", 0));
        assertTrue(confirmation.isFinishing());
    }
}
