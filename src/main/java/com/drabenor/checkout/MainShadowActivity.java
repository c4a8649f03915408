/*
 * Collects the shipping address and quantity for a book described by the launch intent, prices it,
 * and passes everything on to PaymentActivity. onCreate reads the intent extras, picks the form's
 * country, builds the address form and takes the email from the device's first account. A tap on
 * next runs CheckoutAsyncTask, which reads the fields on the UI thread, signs in only while no
 * session is kept, posts the checkout in the background, and then either marks the server's errors
 * on their fields or starts PaymentActivity for a result. The country helpers are public and
 * static, taking the context or activity they need.
 */
package com.drabenor.checkout;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The shipping screen, which the Episode app starts through EpisodeAPI.launchBlurbShadowApp. It
 * prices the book for the shipping address and hands the order on to PaymentActivity.
 *
 * Sign-in is a plain stand-in: the email is the name of the device's first account, and the
 * session comes from BlurbAPI.postSignIn.
 */
public class MainShadowActivity extends Activity implements View.OnClickListener {

    private static final String LOG_TAG = "BlurbShadowApp";

    /**
     * String resources named country_code_xx make up the country list: the suffix is the code and
     * the string is the shown name, as getSortedCountries reads them.
     */
    private static final String COUNTRY_CODE_PREFIX = "country_code_";

    /**
     * The plus and minus buttons keep the quantity between 1 and this bound.
     */
    private static final int MAX_QUANTITY = 10;

    /**
     * onActivityResult matches this to recognise the result of PaymentActivity.
     */
    private static final int REQUEST_PAYMENT = 1;

    /**
     * The countries whose addresses have no postal code.
     */
    public static final List<String> countryClassHk = Arrays.asList("hk", "mo", "ae", "jm");

    /**
     * A country of the country list: its lower case code and its name.
     */
    public static class Country {
        public final String code;
        public final String name;

        Country(String code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString() {
            // ArrayAdapter shows each item through toString, so the country dialog lists names
            // rather than codes.
            return name;
        }
    }

    /** The address fields by the parameter names of the server's errors. */
    private static final HashMap<String, Integer> parameterToFieldId = new HashMap<String, Integer>();

    static {
        // Keys are the parameter names that the server reports in its errors; street2, country_id
        // and any other name are absent, so showErrors sends their errors to a dialog.
        parameterToFieldId.put("first_name", R.id.first_name);
        parameterToFieldId.put("last_name", R.id.family_name);
        parameterToFieldId.put("street1", R.id.street_address);
        parameterToFieldId.put("city", R.id.city);
        parameterToFieldId.put("state_id", R.id.state);
        parameterToFieldId.put("zip", R.id.zip_code);
        parameterToFieldId.put("phone", R.id.street_phone_number);
    }

    /**
     * episodeId through couponCode come from the launch intent and stay null when an extra is
     * missing.
     */
    private String episodeId;
    private String currencyId;
    private String bookType;
    private String coverType;
    private String title;
    private String coverUri;
    private String paperType;
    private String couponCode;

    private String email;
    /**
     * Null until a sign-in succeeds; after that each checkout from this screen reuses it.
     */
    private String sessionId;
    /**
     * Lower case, matching the suffixes of getSortedCountries and the literal checks in
     * updateCountryFields and showAddressForm.
     */
    private String countryCode;

    private TextView orderCount;

    /**
     * The product's name for the cover type and book type of the launch, null for others.
     */
    public static String getBookType(Context context, String coverType, String bookType) {
        // Magazine is checked first, so any cover type with book type magazine gives
        // booktype_magazine; a pair such as softcover with 8x10 gives null.
        int id = 0;
        if ("magazine".equals(bookType)) {
            id = R.string.booktype_magazine;
        } else if ("imagewrap".equals(coverType) && "7x7".equals(bookType)) {
            id = R.string.imagewrap7x7;
        } else if ("softcover".equals(coverType) && "5x5".equals(bookType)) {
            id = R.string.softcover5x5;
        } else if ("softcover".equals(coverType) && "7x7".equals(bookType)) {
            id = R.string.softcover7x7;
        }
        return id == 0 ? null : context.getString(id);
    }

    /**
     * Every country_code_* string, sorted by name.
     */
    public static ArrayList<Country> getSortedCountries(Context context) {
        ArrayList<Country> countries = new ArrayList<Country>();
        // Reflects over the generated R.string constants; each is static, so getInt(null) reads
        // its resource id.
        for (Field field : R.string.class.getFields()) {
            String name = field.getName();
            if (name.startsWith(COUNTRY_CODE_PREFIX)) {
                try {
                    countries.add(new Country(name.substring(COUNTRY_CODE_PREFIX.length()),
                            context.getString(field.getInt(null))));
                } catch (IllegalAccessException e) {
                    Log.e(LOG_TAG, "getSortedCountries: " + name, e);
                }
            }
        }
        // The default locale's Collator orders names by the user's language rather than by raw
        // character codes.
        final Collator collator = Collator.getInstance();
        Collections.sort(countries, new Comparator<Country>() {
            @Override
            public int compare(Country lhs, Country rhs) {
                return collator.compare(lhs.name, rhs.name);
            }
        });
        return countries;
    }

    /**
     * The name of the country, null for a code that the list lacks.
     */
    public static String getCountry(Context context, String countryCode) {
        // Builds the full sorted list on each call; a null or unknown code matches no country and
        // gives null.
        for (Country country : getSortedCountries(context)) {
            if (country.code.equals(countryCode)) {
                return country.name;
            }
        }
        return null;
    }

    /**
     * The code of the country, null for a name that the list lacks.
     */
    public static String getCountryCode(Context context, String countryName) {
        // Compares with the shown name exactly, so the match follows the current locale's strings.
        for (Country country : getSortedCountries(context)) {
            if (country.name.equals(countryName)) {
                return country.code;
            }
        }
        return null;
    }

    /**
     * Sets the hints of the city, state and zip fields for the country, and hides the zip field
     * where addresses have no postal code.
     */
    public static void updateCountryFields(Activity activity, String countryCode, int cityId,
            int stateId, int zipId) {
        int cityHint = R.string.city;
        int stateHint = R.string.state;
        int zipHint = R.string.postal_code;
        // Defaults are city, state and postal code, and each branch overrides only the hints that
        // differ: au changes all three, jp only the state, and any unlisted code keeps the
        // defaults.
        if ("us".equals(countryCode)) {
            zipHint = R.string.zip_code;
        } else if ("ca".equals(countryCode) || "kr".equals(countryCode)) {
            stateHint = R.string.province;
        } else if ("au".equals(countryCode)) {
            cityHint = R.string.city_town_locality;
            stateHint = R.string.state_territory;
            zipHint = R.string.postcode;
        } else if ("jp".equals(countryCode)) {
            stateHint = R.string.prefecture;
        } else if ("gb".equals(countryCode)) {
            cityHint = R.string.post_town;
            stateHint = R.string.county;
            zipHint = R.string.postcode;
        } else if ("hk".equals(countryCode)) {
            stateHint = R.string.island;
        }
        ((EditText) activity.findViewById(cityId)).setHint(cityHint);
        ((EditText) activity.findViewById(stateId)).setHint(stateHint);
        EditText zip = (EditText) activity.findViewById(zipId);
        zip.setHint(zipHint);
        // Codes in countryClassHk hide the zip field entirely, as GONE takes no space; any other
        // code, null included, shows it.
        zip.setVisibility(countryClassHk.contains(countryCode) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shippinginfo);
        ((TextView) findViewById(R.id.header_title)).setText(R.string.shipping_information);

        Intent intent = getIntent();
        episodeId = intent.getStringExtra(EpisodeAPI.EXTRA_EPISODE_ID);
        currencyId = intent.getStringExtra(EpisodeAPI.EXTRA_CURRENCY_ID);
        bookType = intent.getStringExtra(EpisodeAPI.EXTRA_BOOK_TYPE);
        coverType = intent.getStringExtra(EpisodeAPI.EXTRA_COVER_TYPE);
        title = intent.getStringExtra(EpisodeAPI.EXTRA_TITLE);
        coverUri = intent.getStringExtra(EpisodeAPI.EXTRA_COVER_URI);
        paperType = intent.getStringExtra(EpisodeAPI.EXTRA_PAPER_TYPE);
        couponCode = intent.getStringExtra(EpisodeAPI.EXTRA_COUPON_CODE);

        ((TextView) findViewById(R.id.book_title)).setText(title);
        ((TextView) findViewById(R.id.book_type)).setText(getBookType(this, coverType, bookType));

        orderCount = (TextView) findViewById(R.id.order_count);
        // onClick parses this text as an int on every click, so the default string has to be a
        // number.
        orderCount.setText(R.string.order_count_default);
        findViewById(R.id.plus_button).setOnClickListener(this);
        findViewById(R.id.minus_button).setOnClickListener(this);
        findViewById(R.id.next_screen).setOnClickListener(this);

        // the form starts with the device's country where the list has it
        countryCode = Locale.getDefault().getCountry().toLowerCase(Locale.US);
        // A device country that getCountry can't name falls back to us.
        if (getCountry(this, countryCode) == null) {
            countryCode = "us";
        }
        showAddressForm();

        // With no account there is no email to sign in with, so the fatal dialog closes the screen
        // once dismissed; the form is already built behind it.
        Account[] accounts = AccountManager.get(this).getAccounts();
        if (accounts.length == 0) {
            showError(getString(R.string.sign_in_failed), true);
        } else {
            email = accounts[0].name;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An order placed or a failed rendering ends the checkout. A cancel comes back here.
        if (requestCode == REQUEST_PAYMENT
                && (resultCode == RESULT_OK || resultCode == RESULT_FIRST_USER)) {
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        // Parsed on every click, including the country and next buttons.
        int quantity = Integer.parseInt(orderCount.getText().toString());
        if (view.getId() == R.id.plus_button) {
            // At 10 the count stays 10 and a toast explains why; at 1 the minus branch likewise
            // keeps 1.
            if (quantity < MAX_QUANTITY) {
                orderCount.setText(String.valueOf(quantity + 1));
            } else {
                Toast.makeText(this, R.string.max_quantity, Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.minus_button) {
            if (quantity > 1) {
                orderCount.setText(String.valueOf(quantity - 1));
            } else {
                Toast.makeText(this, R.string.quantity_minimum, Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.country_chooser || view.getId() == R.id.choose_country) {
            chooseCountry();
        } else if (view.getId() == R.id.next_screen) {
            // A new task per tap, since an AsyncTask instance can run only once.
            new CheckoutAsyncTask().execute();
        }
    }

    /**
     * Builds the shipping address form for countryCode in address_parent_anchor.
     */
    private void showAddressForm() {
        // Clearing first keeps a single form; inflate with a parent attaches the layout and
        // returns that parent, so the lookups below search the new form inside it.
        ViewGroup parent = (ViewGroup) findViewById(R.id.address_parent_anchor);
        parent.removeAllViews();
        int layout;
        // us, ca and au share one layout; their differing hints come from updateCountryFields.
        if ("us".equals(countryCode) || "ca".equals(countryCode) || "au".equals(countryCode)) {
            layout = R.layout.address_us;
        } else if ("jp".equals(countryCode)) {
            layout = R.layout.address_jpn;
        } else if ("kr".equals(countryCode)) {
            layout = R.layout.address_kor;
        } else {
            layout = R.layout.address_other;
        }
        View address = getLayoutInflater().inflate(layout, parent);
        address.findViewById(R.id.shipping_information).setVisibility(View.VISIBLE);
        // The layout carries both headings; this screen shows the shipping one and hides the
        // billing one.
        address.findViewById(R.id.billing_address).setVisibility(View.GONE);

        TextView country = (TextView) address.findViewById(R.id.choose_country);
        country.setText(getCountry(this, countryCode));
        country.setOnClickListener(this);
        // Both the row and its text open the chooser, and onClick accepts either id.
        address.findViewById(R.id.country_chooser).setOnClickListener(this);

        updateCountryFields(this, countryCode, R.id.city, R.id.state, R.id.zip_code);
    }

    private void chooseCountry() {
        // Final so the listener can map the tapped index back to its Country in the same sorted
        // order the dialog shows.
        final ArrayList<Country> countries = getSortedCountries(this);
        new AlertDialog.Builder(this).setTitle(R.string.choose_your_country)
                .setAdapter(new ArrayAdapter<Country>(this, android.R.layout.simple_list_item_1,
                        countries), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rebuilding the form discards the old views, so text typed before the
                        // change is lost.
                        countryCode = countries.get(which).code;
                        showAddressForm();
                    }
                }).show();
    }

    /**
     * The text of a field of the form, "" where the form lacks it.
     */
    private String fieldText(int id) {
        TextView field = (TextView) findViewById(id);
        // Country layouts differ, so a field such as street_address2 may be missing; returning ""
        // means params still sends that parameter, empty.
        return field == null ? "" : field.getText().toString();
    }

    /**
     * A fatal error closes this screen with the dialog.
     */
    private void showError(String message, boolean fatal) {
        // A non-fatal dialog gets an OK button and leaves this screen open for corrections.
        ErrorDialog errorDialog = new ErrorDialog(this, message);
        if (fatal) {
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
        } else {
            errorDialog.setButtonText(R.string.ok);
        }
        errorDialog.show();
    }

    /**
     * Puts each error of the server on its field. An error without a field goes to a dialog.
     */
    private void showErrors(List<BlurbResponseParser.BlurbError> errors) {
        // Tracks the first field given an error, in the server's order, so focus lands there after
        // the loop.
        EditText firstField = null;
        for (BlurbResponseParser.BlurbError error : errors) {
            // Falls back to the raw code when no string resource matches it.
            String message = BlurbAPI.codeToMessage(this, error.getMessage(), countryCode);
            if (message == null) {
                message = error.getMessage();
            }
            Integer fieldId = parameterToFieldId.get(error.getParameter());
            // findViewById gives null when the current country's layout lacks the field, which
            // also sends the message to a dialog, one dialog per such error.
            EditText field = fieldId == null ? null : (EditText) findViewById(fieldId);
            if (field == null) {
                showError(message, false);
            } else {
                field.setError(message);
                if (firstField == null) {
                    firstField = field;
                }
            }
        }
        if (firstField != null) {
            firstField.requestFocus();
        }
    }

    /**
     * Returns the cover's bytes, or null when there is no cover URI or reading fails.
     */
    private byte[] readCover() {
        if (coverUri == null) {
            return null;
        }
        try {
            InputStream in = getContentResolver().openInputStream(Uri.parse(coverUri));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream; the loop also stops on 0.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(LOG_TAG, "readCover: " + coverUri, e);
            return null;
        }
    }

    /**
     * Signs in if there is no session yet, then prices the book for the shipping address and
     * starts PaymentActivity with it.
     */
    private class CheckoutAsyncTask extends
            ActivityAsyncTask<MainShadowActivity, Void, Void, WebService.HttpResult> {

        /**
         * Filled in onPreExecute on the UI thread, then read by doInBackground and onPostExecute.
         */
        private final BlurbAPI.Address address = new BlurbAPI.Address();
        private String firstName;
        private String lastName;
        private String phone;
        private String quantity;
        private byte[] coverData;

        private CheckoutAsyncTask() {
            super(MainShadowActivity.this);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // the views are read on the UI thread
            firstName = fieldText(R.id.first_name);
            lastName = fieldText(R.id.family_name);
            address.addressStreet1 = fieldText(R.id.street_address);
            address.addressStreet2 = fieldText(R.id.street_address2);
            address.addressCity = fieldText(R.id.city);
            address.addressStateId = fieldText(R.id.state);
            address.addressZip = fieldText(R.id.zip_code);
            address.addressCountryCode = countryCode;
            phone = fieldText(R.id.street_phone_number);
            quantity = orderCount.getText().toString();
        }

        @Override
        protected WebService.HttpResult doInBackground(Void... params) {
            // Reads and sets the activity's sessionId from the background thread; a failed sign-in
            // result is returned as is so onPostExecute reports its status.
            if (sessionId == null) {
                BlurbAPI.SignInResult signIn = BlurbAPI.postSignIn(email);
                if (signIn.getHttpStatus() != HttpURLConnection.HTTP_OK) {
                    return signIn;
                }
                sessionId = signIn.sessionId;
            }
            BlurbAPI.CheckoutResult result = BlurbAPI.postCheckout(sessionId, title, bookType,
                    coverType, paperType, currencyId, quantity, couponCode, firstName, lastName,
                    address, phone);
            // The cover is read on this background thread after pricing, even when the checkout
            // failed.
            coverData = readCover();
            return result;
        }

        @Override
        protected void onPostExecute(WebService.HttpResult result) {
            hideProgress();
            // Field errors take priority over the status; only a reply with no errors and HTTP 200
            // counts as priced.
            List<BlurbResponseParser.BlurbError> errors = result.getErrors();
            if (errors != null && errors.size() > 0) {
                showErrors(errors);
            } else if (result.getHttpStatus() != HttpURLConnection.HTTP_OK) {
                showError(result.getMessageForStatus(MainShadowActivity.this), false);
            } else {
                // The cast holds because a sign-in result comes back only with a status other than
                // 200, which the branch above handles.
                BlurbAPI.CheckoutResult checkoutResult = (BlurbAPI.CheckoutResult) result;
                // The page count is 0 when no rendered images are held for this episode.
                ImagesReceiver.RenderedImages images = ImagesReceiver.getRenderedImages(episodeId);

                // PaymentActivity reads these extras under these exact keys; the Checkout travels
                // as a Parcelable.
                Intent intent = new Intent(MainShadowActivity.this, PaymentActivity.class);
                intent.putExtra("firstName", firstName);
                intent.putExtra("lastName", lastName);
                intent.putExtra("streetAddress1", address.addressStreet1);
                intent.putExtra("streetAddress2", address.addressStreet2);
                intent.putExtra("cityEditText", address.addressCity);
                intent.putExtra("stateEditText", address.addressStateId);
                intent.putExtra("postalCode", address.addressZip);
                intent.putExtra("country", address.addressCountryCode);
                intent.putExtra("phone", phone);
                intent.putExtra("sessionId", sessionId);
                intent.putExtra("orderCheckout", checkoutResult.checkout);
                intent.putExtra("email", email);
                intent.putExtra("episode_id", episodeId);
                intent.putExtra("book_type", bookType);
                intent.putExtra("cover_type", coverType);
                intent.putExtra("title", title);
                intent.putExtra("cover_data", coverData);
                intent.putExtra("num_pages",
                        images == null || images.imageList == null ? 0 : images.imageList.size());
                intent.putExtra("couponCode", couponCode);
                intent.putExtra("quantity", quantity);
                intent.putExtra("bookId", checkoutResult.bookId);
                // Started for a result so onActivityResult can close this screen once the order is
                // placed or rendering fails.
                startActivityForResult(intent, REQUEST_PAYMENT);
            }
        }
    }
}
