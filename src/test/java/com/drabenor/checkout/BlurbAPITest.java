/*
 * Runs the BlurbAPI calls against the test server started before each test and checks HTTP
 * statuses, parsed answer fields and error lists. One test walks a whole order, passing each
 * result's ids into the next call: sign-in, checkout, placing the order, creating the project,
 * uploading images and generating the book. The other tests cover field and session errors, the
 * negative status of a dropped connection, and the mapping of error codes to localized messages.
 */
package com.drabenor.checkout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurbAPITest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        TestSupport.startServer();
    }

    /**
     * Checks out one title in 7x7 softcover to a fixed Illinois address, so only the session,
     * currency, city and coupon vary; the "2" matches the two books that the expected totals
     * price.
     */
    public static BlurbAPI.CheckoutResult checkout(String sessionId, String currencyId, String city,
            String couponCode) {
        BlurbAPI.Address address = new BlurbAPI.Address();
        address.addressStreet1 = "1 Main St";
        address.addressCity = city;
        address.addressStateId = "il";
        address.addressZip = "62701";
        address.addressCountryCode = "us";
        return BlurbAPI.postCheckout(sessionId, "Summer", "7x7", "softcover", null, currencyId,
                "2", couponCode, "Ada", "Lovelace", address, "");
    }

    @Test
    public void signInCheckoutOrderProjectUploadAndGenerate() throws Exception {
        BlurbAPI.SignInResult signIn = BlurbAPI.postSignIn("ada@example.com");
        assertEquals(200, signIn.getHttpStatus());
        String session = signIn.sessionId;

        BlurbAPI.CheckoutResult checkout = checkout(session, "USD", "Springfield", "WELCOME10");
        assertEquals(200, checkout.getHttpStatus());
        // two books of 1999, 10% off, 8% tax on the rest, domestic shipping
        assertEquals("USD", checkout.checkout.currencyId);
        // Product is 2 × 1999 = 3998. The discount is 10% of that, 399.8, expected as 399. Tax is
        // 8% of 3998 − 399 = 3599, which is 287.92, expected as 287.
        assertEquals("3998", checkout.checkout.productCents);
        assertEquals("399", checkout.checkout.discountCents);
        assertEquals("287", checkout.checkout.taxCents);
        assertEquals("799", checkout.checkout.shippingCents);
        // The total adds up as 3998 − 399 + 287 + 799 = 4685.
        assertEquals("4685", checkout.checkout.orderCents);

        BlurbAPI.PlaceOrderResult order = BlurbAPI.postPlaceOrder(session,
                checkout.checkout.checkoutId, "WELCOME10", "Ada", "Lovelace", "1 Main St", "",
                "Springfield", "62701", "il", "us", "Ada", "Lovelace", "4111111111111111", "123",
                "12", "2099", false);
        assertEquals(200, order.getHttpStatus());
        assertNotNull(order.orderId);

        BlurbAPI.CreateProjectResult project = BlurbAPI.postCreateProject(session, checkout.bookId);
        assertEquals(200, project.getHttpStatus());

        // Only the page upload's status is asserted; the front and back photo ids are checked
        // indirectly by the generate call below.
        BlurbAPI.ImageUploadResult front = BlurbAPI.postImageUpload(session, project.projectId,
                TestSupport.image("front"));
        BlurbAPI.ImageUploadResult back = BlurbAPI.postImageUpload(session, project.projectId,
                TestSupport.image("back"));
        BlurbAPI.ImageUploadResult page = BlurbAPI.postImageUpload(session, project.projectId,
                TestSupport.image("page"));
        assertEquals(200, page.getHttpStatus());
        // A path with no file behind it gives STATUS_IMAGE_UNREADABLE, one of WebService's
        // statuses below zero, rather than an HTTP code.
        assertEquals(WebService.STATUS_IMAGE_UNREADABLE, BlurbAPI.postImageUpload(session,
                project.projectId, "file:///no/such/image.jpg").getHttpStatus());

        ArrayList<String> pages = new ArrayList<String>(Arrays.asList(page.photoId));
        assertEquals(200, BlurbAPI.putGenerateBBF(checkout.bookId, session, project.projectId,
                front.photoId, back.photoId, "", pages, "softcover").getHttpStatus());
        // an id that is not one of the project's images is refused
        pages.add("1");
        BlurbAPI.GenerateBBFResult refused = BlurbAPI.putGenerateBBF(checkout.bookId, session,
                project.projectId, front.photoId, back.photoId, "", pages, "softcover");
        // The refusal comes back as an errors document, which WebService.send parses into
        // getErrors() while keeping the 422 status.
        assertEquals(422, refused.getHttpStatus());
        assertEquals("photo_ids", refused.getErrors().get(0).getParameter());
    }

    @Test
    public void fieldErrorAndUnknownSessionComeBackAsErrors() {
        String session = BlurbAPI.postSignIn("ada@example.com").sessionId;
        // A city of a single space still counts as blank: the answer is 422 with exactly one
        // error, which carries the parameter name and a message code, not display text.
        BlurbAPI.CheckoutResult blankCity = checkout(session, "USD", " ", null);
        assertEquals(422, blankCity.getHttpStatus());
        assertEquals(1, blankCity.getErrors().size());
        assertEquals("city", blankCity.getErrors().get(0).getParameter());
        assertEquals("address.city_can_not_be_blank", blankCity.getErrors().get(0).getMessage());

        // An unknown session gives 401, which getMessageForStatus maps to the http_error_auth
        // string.
        BlurbAPI.CheckoutResult noSession = checkout("unknown", "USD", "Springfield", null);
        assertEquals(401, noSession.getHttpStatus());
        assertEquals("not_authenticated", noSession.getErrors().get(0).getMessage());
        assertEquals(context.getString(R.string.http_error_auth), noSession.getMessageForStatus(context));
    }

    @Test
    public void stoppedServerGivesANetworkStatusAndItsMessage() throws IOException {
        // With the server stopped, the IOException becomes STATUS_IO_ERROR in WebService.execute.
        // The finally block restarts the server even when an assertion fails.
        TestSupport.stopServer();
        try {
            BlurbAPI.SignInResult result = BlurbAPI.postSignIn("ada@example.com");
            assertEquals(WebService.STATUS_IO_ERROR, result.getHttpStatus());
            assertEquals(context.getString(R.string.http_error_message_io),
                    result.getMessageForStatus(context));
        } finally {
            TestSupport.startServer();
        }
    }

    @Test
    public void codeToMessageTakesTheCountryVariantWhereThereIsOne() {
        // The city code has no Japanese variant, so "jp" falls back to the plain message. The
        // state code has one, which "us" does not use. A null country gives the plain message, and
        // an unknown code gives null.
        assertEquals(context.getString(R.string.address_city_can_not_be_blank),
                BlurbAPI.codeToMessage(context, "address.city_can_not_be_blank", "jp"));
        assertEquals(context.getString(R.string.address_state_cannot_be_blank_jp),
                BlurbAPI.codeToMessage(context, "address.state_cannot_be_blank", "jp"));
        assertEquals(context.getString(R.string.address_state_cannot_be_blank),
                BlurbAPI.codeToMessage(context, "address.state_cannot_be_blank", "us"));
        assertEquals(context.getString(R.string.gateway_card_expired),
                BlurbAPI.codeToMessage(context, "gateway.card_expired", null));
        assertNull(BlurbAPI.codeToMessage(context, "gateway.no_such_code", "us"));
        assertTrue(context.getString(R.string.gateway_card_expired).length() > 0);
    }
}
