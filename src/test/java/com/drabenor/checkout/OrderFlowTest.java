/*
 * Runs the order end to end under Robolectric against the test server, building each screen from
 * the intent the previous screen started. The Episode launch opens the shipping form, whose next
 * step opens payment. Placing the order starts the book upload service and opens the confirmation,
 * and the payment result then closes the shipping form. The type and text helpers are shared with
 * the other screen tests.
 */
package com.drabenor.checkout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.drabenor.checkout.service.BlurbManager;
import com.drabenor.checkout.service.BookService;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The whole order as a user makes it: from the Episode app's launch to the order confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each test gets a running server, a device account so sign-in can succeed, and the
     * SEND_IMAGES permission.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        ImagesReceiver.forgetRenderedImages();
        shadowOf(AccountManager.get(app)).addAccount(new Account("ada@example.com", "example"));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_IMAGES);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void orderFromLaunchToConfirmation() throws Exception {
        String cover = TestSupport.image("cover");
        // the Episode app starts the checkout from one of its screens
        Activity episode = Robolectric.buildActivity(Activity.class).setup().get();
        EpisodeAPI.launchBlurbShadowApp(episode, "ep1", "USD", "7x7", "softcover", "Summer", cover,
                null, null);
        // The shipping screen is built from the intent the launch started for a result, so it
        // receives the same extras the Episode app passed.
        final MainShadowActivity shipping = Robolectric.buildActivity(MainShadowActivity.class,
                shadowOf(episode).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Summer", text(shipping, R.id.book_title));
        assertEquals(app.getString(R.string.softcover7x7), text(shipping, R.id.book_type));

        type(shipping, R.id.first_name, "Ada");
        type(shipping, R.id.family_name, "Lovelace");
        type(shipping, R.id.street_address, "1 Main St");
        type(shipping, R.id.city, "Springfield");
        type(shipping, R.id.state, "il");
        type(shipping, R.id.zip_code, "62701");
        shipping.findViewById(R.id.next_screen).performClick();
        // The payment screen starts only after the server answers. The test therefore polls with
        // peek, which leaves the intent in place, and then takes it with get.
        TestSupport.waitUntil(() -> shadowOf(shipping).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult toPayment = shadowOf(shipping).getNextStartedActivityForResult();
        // The payment intent carries the cover image's contents, expected to be the bytes of the
        // text cover.
        assertArrayEquals("cover".getBytes(), toPayment.intent.getByteArrayExtra("cover_data"));

        final PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class,
                toPayment.intent).setup().get();
        // one book of 1999 cents, 8% tax, domestic shipping
        assertEquals("$19.99", text(payment, R.id.title_value));
        // Tax is 8% of 1999, which is 159.92, shown as $1.59. The total is 1999 + 159 + 799 = 2957
        // cents, or $29.57.
        assertEquals("$1.59", text(payment, R.id.tax_value));
        assertEquals("$7.99", text(payment, R.id.shipping_value));
        assertEquals("$29.57", text(payment, R.id.total_value));

        type(payment, R.id.paymentinfo_cardnum, "4111111111111111");
        type(payment, R.id.paymentinfo_bankcard_month, "12");
        type(payment, R.id.paymentinfo_bankcard_year, "99");
        type(payment, R.id.paymentinfo_bankcard_cvv, "123");
        // The rendered front, back and single page images arrive as a broadcast, and idling the
        // main looper delivers it before the order is placed.
        EpisodeAPI.sendImagesRenderOkBroadcast(app, "ep1", TestSupport.image("front"),
                TestSupport.image("back"), null,
                new ArrayList<String>(Arrays.asList(TestSupport.image("page1"))));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        payment.findViewById(R.id.next_screen).performClick();
        // The order completes after the click, so the test waits for payment to finish and then
        // expects RESULT_OK.
        TestSupport.waitUntil(payment::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());

        Intent putBook = shadowOf(app).getNextStartedService();
        assertEquals(BookService.ACTION_PUT_BOOK, putBook.getAction());
        assertNotNull(putBook.getStringExtra(BookService.EXTRA_PROJECT_ID));
        // The single page image sent earlier is the one photo the upload service receives.
        assertEquals(1, putBook.getStringArrayListExtra(BookService.EXTRA_PHOTOS).size());
        Intent confirmation = shadowOf(payment).getNextStartedActivity();
        assertEquals(OrderPhotoBookActivity.class.getName(), confirmation.getComponent().getClassName());
        BlurbManager.OrderInfo orderInfo = confirmation.getParcelableExtra("orderInfo");
        // The order info keeps only the card's last four digits, 1111, with the type VISA and the
        // same total the payment screen showed.
        assertEquals("1111", orderInfo.lastFourCC);
        assertEquals(CreditCard.VISA, orderInfo.creditCardType);
        assertEquals("$29.57", orderInfo.orderTotal);

        // Passing RESULT_OK back to the shipping screen makes it finish as well.
        shadowOf(shipping).receiveResult(toPayment.intent, Activity.RESULT_OK, null);
        assertTrue(shipping.isFinishing());
    }
}
