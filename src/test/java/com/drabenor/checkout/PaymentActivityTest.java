/*
 * Robolectric tests of the payment screen. Each test opens PaymentActivity with an intent that
 * carries a shipping address and a checkout, types the card fields, presses next and runs the main
 * looper. It then reads a field's error or rebuilds the last dialog the screen showed. setUp
 * starts the order API server that TestSupport keeps for the whole run, clears the images
 * ImagesReceiver holds and grants SEND_IMAGES, so that each test decides for itself when images
 * for episode ep1 arrive. Tests that need a server answer call imagesArrive before ordering,
 * because without images the screen stops at a dialog first.
 */
package com.drabenor.checkout;

import static com.drabenor.checkout.OrderFlowTest.text;
import static com.drabenor.checkout.OrderFlowTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PaymentActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        // ImagesReceiver is reached only through static calls, so images kept for ep1 by an
        // earlier test are cleared here; the no-images dialog test depends on starting empty.
        ImagesReceiver.forgetRenderedImages();
        // Image broadcasts sent by imagesArrive need this permission to reach the receiver.
        shadowOf(app).grantPermissions(Manifest.permission.SEND_IMAGES);
    }

    /**
     * All amounts are strings in minor units, and the id is always "1". For example, open() passes
     * 1999 product plus 799 shipping, which gives the 2798 total.
     */
    private static BlurbAPI.Checkout checkout(String currencyId, String productCents,
            String taxCents, String shippingCents, String discountCents, String orderCents) {
        BlurbAPI.Checkout checkout = new BlurbAPI.Checkout();
        checkout.checkoutId = "1";
        checkout.currencyId = currencyId;
        checkout.productCents = productCents;
        checkout.taxCents = taxCents;
        checkout.shippingCents = shippingCents;
        checkout.discountCents = discountCents;
        checkout.orderCents = orderCents;
        return checkout;
    }

    /**
     * The extras are the address and book details that the screen reads at start. setup() runs the
     * activity through create, start and resume, so its views exist on return. Only the checkout,
     * session and book id vary between tests.
     */
    private PaymentActivity open(BlurbAPI.Checkout checkout, String sessionId, String bookId) {
        Intent intent = new Intent(app, PaymentActivity.class);
        intent.putExtra("firstName", "Ada");
        intent.putExtra("lastName", "Lovelace");
        intent.putExtra("streetAddress1", "1 Main St");
        intent.putExtra("streetAddress2", "");
        intent.putExtra("cityEditText", "Springfield");
        intent.putExtra("stateEditText", "il");
        intent.putExtra("postalCode", "62701");
        intent.putExtra("country", "us");
        intent.putExtra("phone", "");
        intent.putExtra("sessionId", sessionId);
        intent.putExtra("orderCheckout", checkout);
        intent.putExtra("email", "ada@example.com");
        intent.putExtra("episode_id", "ep1");
        intent.putExtra("book_type", "7x7");
        intent.putExtra("cover_type", "softcover");
        intent.putExtra("title", "Summer");
        intent.putExtra("quantity", "1");
        intent.putExtra("bookId", bookId);
        return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
    }

    private PaymentActivity open() {
        // Session "s1" was never signed in on the server, so the test that needs real server
        // answers passes a session from BlurbAPI.postSignIn instead.
        return open(checkout("USD", "1999", "0", "799", "0", "2798"), "s1", "100");
    }

    private static void order(PaymentActivity payment, String card, String month, String year,
            String cvv) {
        // Every field is typed over on each call, so one activity can be reused for many attempts.
        type(payment, R.id.paymentinfo_cardnum, card);
        type(payment, R.id.paymentinfo_bankcard_month, month);
        type(payment, R.id.paymentinfo_bankcard_year, year);
        type(payment, R.id.paymentinfo_bankcard_cvv, cvv);
        payment.findViewById(R.id.next_screen).performClick();
        // Idling runs what the click posted, such as validation and showDialog, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Null means the field shows no error; the billing-field test waits on this turning
        // non-null.
        return error == null ? null : error.toString();
    }

    /**
     * The dialog that the screen showed last, made as Android's showDialog makes it: Robolectric's
     * showDialog records the id but calls onCreateDialog(int) instead of onCreateDialog(int, Bundle).
     */
    private static AlertDialog lastDialog(PaymentActivity payment) {
        AlertDialog dialog = (AlertDialog) payment.onCreateDialog(
                shadowOf(payment).getLastShownDialogId(), null);
        // show() builds the dialog's views, so its buttons and message can be read afterwards.
        // Each call makes a new dialog from onCreateDialog, not the instance the activity showed.
        dialog.show();
        return dialog;
    }

    private static String lastMessage(PaymentActivity payment) {
        return shadowOf(lastDialog(payment)).getMessage().toString();
    }

    private void imagesArrive() throws Exception {
        // The broadcast is for ep1, the episode_id that open() passes. It carries front and back
        // cover files made by TestSupport.image, a null third image and an empty page list.
        EpisodeAPI.sendImagesRenderOkBroadcast(app, "ep1", TestSupport.image("front"),
                TestSupport.image("back"), null, new ArrayList<String>());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cardIsCheckedForTypeAndCvvThenLuhnThenMonthThenYear() {
        PaymentActivity payment = open();
        String visa = "4111111111111111";
        // Each row holds card, month, year, cvv, the field expected to carry the error and that
        // error's string. Rows are ordered to show precedence. 4111111111111111 passes the Luhn
        // check: from the right, eight undoubled 1s give 8, seven doubled 1s give 14 and the
        // doubled 4 gives 8, for 30. Ending in 2 makes the sum 31, and that row expects a
        // card-number error even though month and year are blank.
        Object[][] cases = {
                {"1234567890123", "12", "99", "123", R.id.paymentinfo_cardnum, R.string.credit_card_card_number_format},
                {visa, "12", "99", "12", R.id.paymentinfo_bankcard_cvv, R.string.credit_card_card_cv_number_format},
                {visa, "12", "99", "", R.id.paymentinfo_bankcard_cvv, R.string.credit_card_card_cv_number_missing},
                {"4111111111111112", "", "", "123", R.id.paymentinfo_cardnum, R.string.credit_card_card_number_format},
                {visa, "", "", "123", R.id.paymentinfo_bankcard_month, R.string.credit_card_card_month_missing},
                {visa, "1", "", "123", R.id.paymentinfo_bankcard_month, R.string.credit_card_card_month_format},
                {visa, "12", "", "123", R.id.paymentinfo_bankcard_year, R.string.credit_card_card_year_missing},
                {visa, "12", "9", "123", R.id.paymentinfo_bankcard_year, R.string.credit_card_card_year_format}};
        for (Object[] each : cases) {
            order(payment, (String) each[0], (String) each[1], (String) each[2], (String) each[3]);
            // Only the named field is checked, so errors left on other fields by earlier rows do
            // not affect later rows.
            assertEquals(payment.getString((Integer) each[5]), error(payment, (Integer) each[4]));
        }
    }

    @Test
    public void noImagesShowsItsDialogThenImagesArrivingShowTheReceivedDialog() throws Exception {
        PaymentActivity payment = open();
        order(payment, "4111111111111111", "12", "99", "123");
        assertEquals(app.getString(R.string.images_have_not_been_transmitted_yet), lastMessage(payment));
        // The test expects the screen to stay open after this click, so that a later image
        // broadcast can still show the received dialog.
        lastDialog(payment).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        imagesArrive();
        assertEquals(app.getString(R.string.images_received_from_episode_app), lastMessage(payment));
    }

    @Test
    public void failedRenderingEndsWithFirstUserResult() {
        // The failure is broadcast before the screen opens, so ep1 is already marked failed when
        // the order is tried.
        EpisodeAPI.sendImagesRenderFailedBroadcast(app, "ep1");
        shadowOf(Looper.getMainLooper()).idle();
        PaymentActivity payment = open();
        order(payment, "4111111111111111", "12", "99", "123");
        assertEquals(app.getString(R.string.image_render_failed), lastMessage(payment));
        lastDialog(payment).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The test expects the screen to finish with RESULT_FIRST_USER, not RESULT_CANCELED, so
        // the caller can tell a render failure apart.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(payment).getResultCode());
        assertTrue(payment.isFinishing());
    }

    @Test
    public void serverErrorWithAParameterLandsOnItsBillingField() throws Exception {
        String session = BlurbAPI.postSignIn("ada@example.com").sessionId;
        // This real checkout from the local server gives a book id and session that the server
        // will accept for an order.
        BlurbAPI.CheckoutResult checkout = BlurbAPITest.checkout(session, "USD", "Springfield", null);
        final PaymentActivity payment = open(checkout.checkout, session, checkout.bookId);
        imagesArrive();
        ((Switch) payment.findViewById(R.id.same_address_switch)).setChecked(false);
        // Turning off the same-address switch is expected to show the separate billing address
        // form.
        assertEquals(View.VISIBLE, payment.findViewById(R.id.address_parent_anchor).getVisibility());
        type(payment, R.id.first_name, "Ada");
        type(payment, R.id.family_name, "Lovelace");
        type(payment, R.id.street_address, "2 Elm St");
        type(payment, R.id.state, "IL");
        // City is left blank, so the server's address check answers 422 with parameter "city" and
        // code address.city_can_not_be_blank. The test expects the screen to map that to the city
        // field's error.
        type(payment, R.id.zip_code, "62702");
        order(payment, "4111111111111111", "12", "99", "123");
        // The order request completes asynchronously, so the looper is pumped until the error
        // appears. waitUntil gives up after ten seconds without failing, so the assertion that
        // follows is what reports a timeout.
        TestSupport.waitUntil(() -> error(payment, R.id.city) != null);
        assertEquals(app.getString(R.string.address_city_can_not_be_blank), error(payment, R.id.city));
    }

    @Test
    public void serverErrorWithoutAFieldOrATextShowsItsCode() throws Exception {
        PaymentActivity payment = open();
        imagesArrive();
        // The shared server holds the port, so it is stopped before a bare JDK server binds that
        // port.
        TestSupport.stopServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(TestSupport.port()), 0);
        // Every request gets 422 with one error that has neither a parameter nor a readable text,
        // only the code.
        server.createContext("/", exchange -> {
            byte[] body = "<errors><error><message>gateway.declined</message></error></errors>"
                    .getBytes();
            exchange.sendResponseHeaders(422, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            order(payment, "4111111111111111", "12", "99", "123");
            TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        } finally {
            server.stop(0);
            // The finally block restores the shared server for the tests that follow, even if the
            // wait throws.
            TestSupport.startServer();
        }
        // With no field to mark and no known text, the test expects the raw code shown in an
        // ErrorDialog.
        assertEquals("gateway.declined", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(R.id.error_text)).getText().toString());
    }

    @Test
    public void pricesShowInDollarsAndYenWithTaxAndDiscountLinesWhereTheyApply() {
        // The dollar case is 1999 + 799 − 500 = 2298 cents, shown as $22.98. A zero tax hides the
        // tax line, and a non-zero discount shows as a negative amount.
        PaymentActivity dollars = open(checkout("USD", "1999", "0", "799", "500", "2298"), "s1", "1");
        assertEquals("$19.99", text(dollars, R.id.title_value));
        assertEquals("-$5.00", text(dollars, R.id.discount_value));
        assertEquals("$22.98", text(dollars, R.id.total_value));
        assertEquals(View.VISIBLE, dollars.findViewById(R.id.discount_line).getVisibility());
        assertEquals(View.GONE, dollars.findViewById(R.id.tax_line).getVisibility());

        // Yen amounts are still in hundredths: 300000 shows as ¥3,000 with no decimals, and the
        // total is 300000 + 30000 + 120000 = 450000, shown as ¥4,500. A zero discount hides that
        // line.
        PaymentActivity yen = open(checkout("JPY", "300000", "30000", "120000", "0", "450000"), "s1", "1");
        assertEquals("¥3,000", text(yen, R.id.title_value));
        assertEquals("¥300", text(yen, R.id.tax_value));
        assertEquals("¥4,500", text(yen, R.id.total_value));
        assertEquals(View.GONE, yen.findViewById(R.id.discount_line).getVisibility());
        assertEquals(View.VISIBLE, yen.findViewById(R.id.tax_line).getVisibility());
    }

    @Test
    public void deleteInEmptyYearGoesBackToMonthAndScrollingKeepsTheErrorFieldsFocus() {
        PaymentActivity payment = open();
        View year = payment.findViewById(R.id.paymentinfo_bankcard_year);
        year.requestFocus();
        // Delete in the empty year field is expected to move focus back to the month field.
        year.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertTrue(payment.findViewById(R.id.paymentinfo_bankcard_month).isFocused());

        EditText card = (EditText) payment.findViewById(R.id.paymentinfo_cardnum);
        card.setError("wrong");
        card.requestFocus();
        // a scroll that focusing started ends first
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Robolectric does not track current focus on its own, so the shadow is told which field
        // holds it.
        shadowOf(payment).setCurrentFocus(card);
        payment.findViewById(R.id.paymentscrollview).scrollTo(0, 50);
        // While the scroll runs, focus is expected to sit on the scrollable container.
        assertTrue(payment.findViewById(R.id.payment_scrollable).isFocused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After the delay, focus is expected back on the field that shows the error.
        assertTrue(card.isFocused());
    }
}
