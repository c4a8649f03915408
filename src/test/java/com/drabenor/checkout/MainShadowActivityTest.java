/*
 * Drives the shipping screen, MainShadowActivity, under Robolectric, with launch extras that set
 * the episode, currency, book type and title. The tests cover four cases: a field error from the
 * server shown on its own field, the quantity bounds, the country chooser rebuilding the address
 * fields, and a failed sign-in when the device has no account.
 */
package com.drabenor.checkout;

import static com.drabenor.checkout.OrderFlowTest.text;
import static com.drabenor.checkout.OrderFlowTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainShadowActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
    }

    /**
     * Opens the screen with the extras the Episode app passes. withAccount adds a device account
     * first; the last test leaves it out to make sign-in fail.
     */
    private MainShadowActivity open(boolean withAccount) {
        if (withAccount) {
            shadowOf(AccountManager.get(app)).addAccount(new Account("ada@example.com", "example"));
        }
        Intent intent = new Intent(app, MainShadowActivity.class);
        intent.putExtra(EpisodeAPI.EXTRA_EPISODE_ID, "ep1");
        intent.putExtra(EpisodeAPI.EXTRA_CURRENCY_ID, "USD");
        intent.putExtra(EpisodeAPI.EXTRA_BOOK_TYPE, "magazine");
        intent.putExtra(EpisodeAPI.EXTRA_TITLE, "Summer");
        return Robolectric.buildActivity(MainShadowActivity.class, intent).setup().get();
    }

    /**
     * Returns the error set on the EditText with that id as a string, or null when the field has
     * none.
     */
    private static String error(MainShadowActivity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void blankRequiredFieldShowsItsErrorFromTheServer() throws Exception {
        final MainShadowActivity shipping = open(true);
        assertEquals(app.getString(R.string.booktype_magazine), text(shipping, R.id.book_type));
        type(shipping, R.id.first_name, "Ada");
        type(shipping, R.id.family_name, "Lovelace");
        type(shipping, R.id.street_address, "1 Main St");
        type(shipping, R.id.state, "il");
        type(shipping, R.id.zip_code, "62701");
        shipping.findViewById(R.id.next_screen).performClick();
        // The city is left empty, and its error appears only once the server has answered, so the
        // test waits for it instead of asserting straight after the click.
        TestSupport.waitUntil(() -> error(shipping, R.id.city) != null);

        assertEquals(app.getString(R.string.address_city_can_not_be_blank), error(shipping, R.id.city));
        assertNull(error(shipping, R.id.first_name));
        // No other field gets an error and no next screen starts, so a refused checkout keeps the
        // user on this form.
        assertNull(shadowOf(shipping).getNextStartedActivity());
    }

    @Test
    public void quantityStaysBetweenOneAndTheMaximum() {
        MainShadowActivity shipping = open(true);
        assertEquals("1", text(shipping, R.id.order_count));
        shipping.findViewById(R.id.minus_button).performClick();
        assertEquals("1", text(shipping, R.id.order_count));
        assertEquals(app.getString(R.string.quantity_minimum), ShadowToast.getTextOfLatestToast());

        // Starting from 1, nine clicks reach 10 and the tenth is refused, which leaves 10 and
        // shows the max_quantity toast. One minus click then gives 9.
        for (int i = 0; i < 10; i++) {
            shipping.findViewById(R.id.plus_button).performClick();
        }
        assertEquals("10", text(shipping, R.id.order_count));
        assertEquals(app.getString(R.string.max_quantity), ShadowToast.getTextOfLatestToast());
        shipping.findViewById(R.id.minus_button).performClick();
        assertEquals("9", text(shipping, R.id.order_count));
    }

    /**
     * Picks a country by clicking its row in the chooser dialog. The row index comes from
     * getSortedCountries, so this relies on the dialog listing countries in that same order. An
     * unknown name gives index -1.
     */
    private static void choose(MainShadowActivity shipping, String country) {
        shipping.findViewById(R.id.country_chooser).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ArrayList<String> names = new ArrayList<String>();
        for (MainShadowActivity.Country each : MainShadowActivity.getSortedCountries(shipping)) {
            names.add(each.name);
        }
        shadowOf(dialog).clickOnItem(names.indexOf(country));
    }

    @Test
    public void countryChooserRebuildsTheFormForTheCountry() {
        MainShadowActivity shipping = open(true);
        assertEquals("United States", text(shipping, R.id.choose_country));
        assertEquals(app.getString(R.string.zip_code),
                ((TextView) shipping.findViewById(R.id.zip_code)).getHint().toString());

        choose(shipping, "Japan");
        assertEquals("Japan", text(shipping, R.id.choose_country));
        assertEquals(app.getString(R.string.prefecture),
                ((TextView) shipping.findViewById(R.id.state)).getHint().toString());
        // Japan's form has no phone field at all, so findViewById returns null rather than a
        // hidden view.
        assertNull(shipping.findViewById(R.id.street_phone_number));

        choose(shipping, "South Korea");
        assertEquals(app.getString(R.string.province),
                ((TextView) shipping.findViewById(R.id.state)).getHint().toString());
        // South Korea shows the phone field and hides the billing address, and Hong Kong below
        // hides the zip code.
        assertEquals(View.VISIBLE, shipping.findViewById(R.id.street_phone_number).getVisibility());
        assertEquals(View.GONE, shipping.findViewById(R.id.billing_address).getVisibility());

        choose(shipping, "Hong Kong");
        assertEquals(View.GONE, shipping.findViewById(R.id.zip_code).getVisibility());
    }

    @Test
    public void noDeviceAccountFailsSignInAndCloses() {
        MainShadowActivity shipping = open(false);
        // Without an account, sign-in has already failed by the time setup returns, and the latest
        // dialog is an ErrorDialog with the sign_in_failed text.
        ErrorDialog dialog = (ErrorDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sign_in_failed),
                ((TextView) dialog.findViewById(R.id.error_text)).getText().toString());
        dialog.findViewById(R.id.error_button).performClick();
        // Idling the main looper lets queued main-thread work run before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shipping.isFinishing());
    }
}
