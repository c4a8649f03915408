/*
 * Collects card details and, when the billing address differs from the shipping address passed in,
 * a billing address; it also shows the order's price summary, checks the card locally, then places
 * the order and creates the project in a background task. loadFromIntent fills the shipping data,
 * the checkout and the billing form before onCreate draws the summary from that checkout. A click
 * on the next-screen button validates the card, copies the billing values into fields and starts
 * PostToPlaceOrderApiAsyncTask, which reads those fields and retries failing network calls for up
 * to two minutes. On success the activity returns RESULT_OK, hands the rendered images and an
 * order record to BookService and opens OrderPhotoBookActivity. triedToOrder and dialogShowing let
 * the images-ready broadcast and the managed dialogs work together.
 */
package com.drabenor.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.drabenor.checkout.service.BlurbManager;
import com.drabenor.checkout.service.BookService;
import com.drabenor.checkout.ui.EnhancedScrollView;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Registers itself as the click listener of the next-screen button and of both country chooser
 * views, so onClick tells them apart by view id. The activity's result stays RESULT_CANCELED
 * unless an order succeeds or a render failure is acknowledged.
 */
public class PaymentActivity extends Activity implements View.OnClickListener {

    public static final String EXTRA_SUB_TOTAL = "subTotal";

    public static final String EXTRA_CREDIT_CARD_TYPE = "creditCardType";

    public static final String EXTRA_LAST_FOUR_CC = "last_four_cc";

    private static final String LOG_TAG = "BlurbShadowApp";

    /**
     * Each Log.d call in this class is wrapped in a test of this flag, so none of them log while
     * it is false; the Log.e for missing images after payment is not wrapped and always logs.
     */
    private static final boolean DEBUG = false;

    /**
     * JPY and KRW amounts are formatted with no forced decimal places; every other currency gets
     * exactly two, see getLocalizedPrice.
     */
    private static final String CURRENCY_JPY = "JPY";

    private static final String CURRENCY_KRW = "KRW";

    /**
     * Window in milliseconds during which postPlaceOrder and postCreateProject are each retried on
     * a protocol or IO error status; each call gets its own window, measured from its own first
     * attempt.
     */
    private static final int PLACE_ORDER_RETRY_MS = 120000;

    /**
     * Order amounts and ids from the intent extra orderCheckout; its cent fields are decimal
     * strings that the summary and the order record parse, and its checkoutId and currencyId go to
     * the place-order call and the price formatter.
     */
    private BlurbAPI.Checkout checkout;

    private TextView displaySubTotal;

    private TextView displayTax;

    private TextView displayShipping;

    private TextView displayTotal;

    private TextView displayTitle;

    private TextView displayDiscount;

    private RelativeLayout discountLine;

    private View nextScreenButton;

    private String sessionId;

    private String title;

    private String episodeId;

    private String bookId;

    private String bookType;

    private String coverType;

    private String email;

    private EditText cardNumEditText;

    private EditText cardCvvEditText;

    private EditText cardExpirationMonthEditText;

    private EditText cardExpirationYearEditText;

    private Switch sameAddressSwitch;

    private String shippingFirstName;

    private String shippingLastName;

    private String shippingStreetAddress;

    private String shippingStreetAddress2;

    private String shippingCity;

    private String shippingState;

    private String shippingZip;

    private String shippingCountryCode;

    private String shippingPhone;

    private String billing_first_name = null;

    private String billing_last_name = null;

    private String billing_street_address = null;

    private String billing_street_address2 = null;

    private String billing_city = null;

    private String billing_state_id = null;

    private String billing_zip = null;

    private String billingCountryCode;

    private EditText firstNameEditText;

    private EditText familyNameEditText;

    private EditText streetAddressEditText;

    private EditText cityEditText;

    private EditText stateEditText;

    private EditText zipCodeEditText;

    private TextView countryEditText;

    /**
     * Last four characters of the card number, taken in onClick just before the order is sent and
     * stored in the order record, which does not get the full number.
     */
    private String last_four_cc;

    private ListView countriesListView;

    private Dialog countryDialog;

    private byte[] coverData;

    private int num_Pages;

    private String coupon_code;

    private String quantity;

    /**
     * Set only when the user pressed next while no rendered images existed for the episode; the
     * images-ready receiver shows its notice only once this is true, so images that arrive before
     * any order attempt raise no dialog.
     */
    private boolean triedToOrder = false;

    /**
     * Id of the managed dialog currently up, or 0 for none; set by onCreateDialog and
     * onPrepareDialog and cleared by each dialog's OK button, so the receiver can dismiss
     * whichever one is showing before it shows another.
     */
    private int dialogShowing = 0;

    /**
     * Ids for showDialog and onCreateDialog; they must stay non-zero because 0 in dialogShowing
     * means that no dialog is up.
     */
    private static final int DIALOG_NO_IMAGES = 1;

    private static final int DIALOG_RENDER_FAILED = 2;

    private static final int DIALOG_IMAGES_RECEIVED = 3;

    /**
     * Field ids shared by the two error maps and the switch in handleValidationError;
     * FIELD_COUNTRY maps to no EditText there, so a country error sets no error text and moves no
     * focus.
     */
    private static final int FIELD_FIRST_NAME = 1;

    private static final int FIELD_LAST_NAME = 2;

    private static final int FIELD_STREET1 = 3;

    private static final int FIELD_CITY = 4;

    private static final int FIELD_ZIP = 5;

    private static final int FIELD_STATE_ID = 6;

    private static final int FIELD_COUNTRY = 7;

    private static final int FIELD_CARD = 8;

    private static final int FIELD_CVV = 9;

    private static final int FIELD_MONTH = 10;

    private static final int FIELD_YEAR = 11;

    /**
     * Receives broadcasts only between onResume and onPause, where it is registered and
     * unregistered. A result code missing from the intent reads as -999, which is not RESULT_OK,
     * so such a broadcast is ignored.
     */
    private BroadcastReceiver myImagesReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DEBUG)
                Log.d(LOG_TAG, "BroadcastReceiver.onReceive: intent=" + intent);
            String action = intent.getAction();
            if ("com.samsung.android.app.episodes.action.IMAGES_READY".equals(action)) {
                // this intent is used when images become available due to a
                // request for them
                int resultCode = intent.getIntExtra("resultCode", -999);
                if (resultCode == Activity.RESULT_OK) {
                    if (triedToOrder) {
                        // Any dialog still marked as showing, such as the no-images notice, is
                        // dismissed first so the images-received notice does not open on top of
                        // it.
                        if (dialogShowing != 0) {
                            dismissDialog(dialogShowing);
                            dialogShowing = 0;
                        }
                        showDialog(DIALOG_IMAGES_RECEIVED);
                    }
                }
            }
        }
    };

    /**
     * Carries both server results back to onPostExecute; its own HTTP status is set to the
     * place-order status and, when that is OK, overwritten with the create-project status, so one
     * status check covers both calls.
     */
    private static class PlaceOrderAndCreateProjectResult extends
            WebService.HttpResult {

        BlurbAPI.PlaceOrderResult placeOrderResult;

        BlurbAPI.CreateProjectResult createProjectResult;
    }

    /**
     * Maps the parameter name of a server error to the form field it concerns; onPostExecute tries
     * this map first, before the error-code map.
     */
    private HashMap<String, Integer> parameterToFieldMap = new HashMap<String, Integer>();

    /**
     * Maps server error codes, which arrive in an error's message, to the form field to mark;
     * consulted only when the parameter name matched nothing. Address-match failures point at the
     * street or postal code field, and expiry and funds failures at the card number.
     */
    private HashMap<String, Integer> errorToFieldMap;

    /**
     * Both maps are filled here, before onCreate, so they are ready for any result the order task
     * delivers.
     */
    public PaymentActivity() {
        if (DEBUG)
            Log.d(LOG_TAG, "PaymentActivity");
        parameterToFieldMap.put("country_id", FIELD_COUNTRY);
        parameterToFieldMap.put("state_id", FIELD_STATE_ID);
        parameterToFieldMap.put("state_name", FIELD_STATE_ID);
        parameterToFieldMap.put("zip", FIELD_ZIP);
        parameterToFieldMap.put("city", FIELD_CITY);
        parameterToFieldMap.put("street1", FIELD_STREET1);
        parameterToFieldMap.put("first_name", FIELD_FIRST_NAME);
        parameterToFieldMap.put("last_name", FIELD_LAST_NAME);
        parameterToFieldMap.put("first_name_format", FIELD_FIRST_NAME);
        parameterToFieldMap.put("first_name", FIELD_FIRST_NAME);
        parameterToFieldMap.put("last_name_format", FIELD_LAST_NAME);
        parameterToFieldMap.put("last_name", FIELD_LAST_NAME);

        errorToFieldMap = new HashMap<String, Integer>();
        errorToFieldMap.put("gateway.card_expired", FIELD_CARD);
        errorToFieldMap.put("gateway.security_code_declined_by_bank",
                FIELD_CVV);
        errorToFieldMap.put("gateway.security_code_declined_by_amex",
                FIELD_CVV);
        errorToFieldMap.put("gateway.insufficient_funds", FIELD_CARD);
        errorToFieldMap.put("gateway.address_doesnt_match_billing_address",
                FIELD_STREET1);
        errorToFieldMap.put("gateway.zipcode_doesnt_match_billing_address",
                FIELD_ZIP);
        errorToFieldMap.put("gateway.postal_code_doesnt_match_billing_address",
                FIELD_ZIP);
        errorToFieldMap.put("credit_card.card_first_name_missing",
                FIELD_FIRST_NAME);
        errorToFieldMap.put("credit_card.card_first_name_format",
                FIELD_FIRST_NAME);
        errorToFieldMap.put("credit_card.card_last_name_missing",
                FIELD_LAST_NAME);
        errorToFieldMap
                .put("credit_card.card_last_name_format", FIELD_LAST_NAME);
        errorToFieldMap.put("credit_card.card_cv_number_missing", FIELD_CVV);
        errorToFieldMap.put("credit_card.card_cv_number_format", FIELD_CVV);
        errorToFieldMap.put("credit_card.card_number_missing", FIELD_CARD);
        errorToFieldMap.put("credit_card.card_number_format", FIELD_CARD);
        errorToFieldMap.put("credit_card.card_type_not_accepted", FIELD_CARD);
        errorToFieldMap.put("credit_card.card_month_missing", FIELD_MONTH);
        errorToFieldMap.put("credit_card.card_month_format", FIELD_MONTH);
        errorToFieldMap.put("credit_card.card_year_missing", FIELD_YEAR);
        errorToFieldMap.put("credit_card.card_year_format", FIELD_YEAR);
        errorToFieldMap.put("credit_card.card_expired", FIELD_CARD);
    }

    /**
     * Shows the discount row and its separator only when discountCents parses to a number above
     * zero; null, zero, negative or non-numeric values all hide them. For example "250" shows the
     * row, while "0" or "abc" hides it.
     */
    private void showHideDiscount() {
        boolean makeDiscountVisible = false;
        if (DEBUG)
            Log.d(LOG_TAG, "showDiscount: checkout.discountCents="
                    + checkout.discountCents);
        if (checkout.discountCents != null) {
            // make DISCOUNT line visible if it has a positive value
            try {
                // Integer.valueOf accepts only a plain integer string; a decimal such as "2.50"
                // throws here and leaves the row hidden.
                int discountCents = Integer.valueOf(checkout.discountCents);
                if (discountCents > 0) {
                    makeDiscountVisible = true;
                }
            } catch (NumberFormatException nfe) {
                if (DEBUG)
                    Log.d(LOG_TAG, "showDiscount: NumberFormatException");
            }
        }
        View sep = findViewById(R.id.discount_line_separator);
        if (makeDiscountVisible) {
            if (DEBUG)
                Log.d(LOG_TAG, "showDiscount: visible=true");
            discountLine.setVisibility(View.VISIBLE);
            sep.setVisibility(View.VISIBLE);
        } else {
            if (DEBUG)
                Log.d(LOG_TAG, "showDiscount: visible=false");
            discountLine.setVisibility(View.GONE);
            sep.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule as showHideDiscount, applied to taxCents and the tax row: it is visible only for a
     * parsed value above zero, so an order with zero tax shows no tax line at all.
     */
    private void showHideTax() {
        boolean makeTaxVisible = false;
        if (checkout.taxCents != null) {
            try {
                int taxCents = Integer.valueOf(checkout.taxCents);
                if (taxCents > 0) {
                    makeTaxVisible = true;
                }
            } catch (NumberFormatException nfe) {
                if (DEBUG)
                    Log.d(LOG_TAG, "showTax: NumberFormatException");
            }
        }
        View taxView = findViewById(R.id.tax_line);
        View sep = findViewById(R.id.tax_line_separator);
        if (makeTaxVisible) {
            if (DEBUG)
                Log.d(LOG_TAG, "showTax: visible=true");
            taxView.setVisibility(View.VISIBLE);
            sep.setVisibility(View.VISIBLE);
        } else {
            if (DEBUG)
                Log.d(LOG_TAG, "showTax: visible=false");
            taxView.setVisibility(View.GONE);
            sep.setVisibility(View.GONE);
        }
    }

    /**
     * Binds views and listeners, then calls loadFromIntent, which must come before the summary
     * because it sets checkout and email, and then formats each amount. The card number field ends
     * up focused with the keyboard requested.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title bar must be removed before any content view is set, which is why this call
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (DEBUG)
            Log.d(LOG_TAG, "PaymentActivity.onCreate");
        setContentView(R.layout.paymentinfo);

        TextView tv = (TextView) findViewById(R.id.header_title);
        tv.setText(R.string.payment_information);

        discountLine = (RelativeLayout) findViewById(R.id.discount_line);

        sameAddressSwitch = (Switch) findViewById(R.id.same_address_switch);
        sameAddressSwitch.setTextColor(0xffffffff);
        // Checked is set before the listener is attached, so this first value does not run
        // updateBillingAddressFields; loadFromIntent may uncheck it later, and that change does
        // run the listener.
        sameAddressSwitch.setChecked(true);
        nextScreenButton = findViewById(R.id.next_screen);

        nextScreenButton.setOnClickListener(this);

        cardNumEditText = (EditText) findViewById(R.id.paymentinfo_cardnum);

        cardExpirationMonthEditText = (EditText) findViewById(R.id.paymentinfo_bankcard_month);

        cardExpirationYearEditText = (EditText) findViewById(R.id.paymentinfo_bankcard_year);

        // The layout must declare the year field as YearEditText or this cast throws; the month
        // field is handed to it here.
        YearEditText year = (YearEditText) cardExpirationYearEditText;
        year.setMonthEditText(cardExpirationMonthEditText);

        cardCvvEditText = (EditText) findViewById(R.id.paymentinfo_bankcard_cvv);

        // Checked means billing equals shipping: the billing block is hidden and onClick ignores
        // its values; unchecked shows the block for editing.
        sameAddressSwitch
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        if (DEBUG)
                            Log.d(LOG_TAG, "onCheckedChanged: isChecked="
                                    + isChecked);
                        View addr = findViewById(R.id.address_parent_anchor);
                        if (isChecked) {
                            // hide
                            if (DEBUG)
                                Log.d(LOG_TAG,
                                        "onCheckedChanged: makeVisibleOrGone(false)");
                            addr.setVisibility(View.GONE);
                        } else {
                            // make visible
                            if (DEBUG)
                                Log.d(LOG_TAG,
                                        "onCheckedChanged: makeVisibleOrGone(true)");
                            addr.setVisibility(View.VISIBLE);
                        }

                        // Keeps the card number field's left focus target on a view that is
                        // visible in the current address layout.
                        updateBillingAddressFields(isChecked);

                    }
                });

        View paymentid = findViewById(R.id.paymentid);
        // Touching outside a field hides the soft keyboard of whichever view has focus; returning
        // false leaves the touch to normal handling, so taps and scrolling still work.
        paymentid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (DEBUG)
                    Log.d(LOG_TAG,
                            "paymentid.onTouch: getCurrentFocus()="
                                    + getCurrentFocus() + " v=" + v);

                View fv = getCurrentFocus();
                if (fv != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(fv.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);

                }

                return false;
            }
        });

        ScrollView paymentscrollview = (ScrollView) findViewById(R.id.paymentscrollview);
        // Same as the paymentid listener, applied to the scroll view so that starting a scroll
        // also hides the keyboard.
        paymentscrollview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (DEBUG)
                    Log.d(LOG_TAG,
                            "paymentscrollView.onTouch: getCurrentFocus()="
                                    + getCurrentFocus() + " v=" + v);

                View fv = getCurrentFocus();
                if (fv != null) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(fv.getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                return false;
            }
        });

        // The three watchers move the user through expiry and CVV: two month characters move focus
        // to the year, two year characters move it to the CVV, and three CVV characters hide the
        // keyboard.
        cardExpirationMonthEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable e) {
                if (DEBUG)
                    Log.d(LOG_TAG,
                            "cardExpirationMonthEditText.afterTextChanged: e="
                                    + e);
                if (e.length() == 2) {
                    cardExpirationYearEditText.requestFocus();
                }
            }
        });
        cardExpirationYearEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable e) {
                if (DEBUG)
                    Log.d(LOG_TAG,
                            "cardExpirationYearEditText.afterTextChanged: e="
                                    + e);
                if (e.length() == 2) {
                    cardCvvEditText.requestFocus();
                }
            }
        });
        cardCvvEditText = (EditText) findViewById(R.id.paymentinfo_bankcard_cvv);

        cardCvvEditText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void afterTextChanged(Editable e) {
                if (DEBUG)
                    Log.d(LOG_TAG, "cardCvvEditText.afterTextChanged: e=" + e);
                if (e.length() == 3) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(
                            cardCvvEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        displayTitle = (TextView) findViewById(R.id.title);
        displaySubTotal = (TextView) findViewById(R.id.title_value);
        displayTax = (TextView) findViewById(R.id.tax_value);
        displayShipping = (TextView) findViewById(R.id.shipping_value);
        displayTotal = (TextView) findViewById(R.id.total_value);
        displayDiscount = (TextView) findViewById(R.id.discount_value);

        final Intent intent = getIntent();

        loadFromIntent(intent);

        showHideDiscount();
        showHideTax();

        // The confirmation line built around the email address gets a yellow background behind the
        // address itself.
        TextView etv = (TextView) findViewById(R.id.emailaddress);
        String emailString = getString(
                R.string.order_confirmation_send_to, email);
        // indexOf finds the first occurrence of the address in the localized string; the span
        // covers exactly email.length() characters from that point.
        int ix = emailString.indexOf(email);
        Spannable sEmailString = new SpannableString(emailString);
        sEmailString.setSpan(new BackgroundColorSpan(0xffffff00), ix,
                ix + email.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        etv.setText(sEmailString);

        // Populate Summary Fields
        displayTitle.setText(title);
        // Each amount is a cent string converted with quantity 1, so productCents "1999" becomes
        // 19.99 in checkout.currencyId; the discount uses the negating helper so it shows as a
        // minus amount.
        String localizedPrice = getLocalizedPriceFromCents(checkout.productCents,
                1, checkout.currencyId);
        displaySubTotal.setText(localizedPrice);
        localizedPrice = getLocalizedPriceFromCents(checkout.taxCents, 1,
                checkout.currencyId);
        displayTax.setText(localizedPrice);

        localizedPrice = getLocalizedPriceFromCents(checkout.shippingCents, 1,
                checkout.currencyId);
        displayShipping.setText(localizedPrice);

        localizedPrice = getLocalizedPriceFromCents(checkout.orderCents, 1,
                checkout.currencyId);
        displayTotal.setText(localizedPrice);

        localizedPrice = getLocalizedDiscountPriceFromCents(checkout.discountCents, 1,
                checkout.currencyId);
        displayDiscount.setText(localizedPrice);

        // Default result for any exit other than a successful order or an acknowledged render
        // failure.
        setResult(RESULT_CANCELED);
        CheckBox cb = (CheckBox) findViewById(R.id.payment_send_info);
        // The newsletter box starts checked only for the exact lowercase code "us"; the order task
        // reads its state when the order is sent.
        boolean usa = "us".equals(billingCountryCode);
        cb.setChecked(usa);

        EnhancedScrollView esv = (EnhancedScrollView) findViewById(R.id.paymentscrollview);
        // While a scroll runs, a focused field that carries an error hands its focus to
        // payment_scrollable and gets it back when the scroll ends, so the field's error popup is
        // not shown while the view moves; only one saved field is held at a time.
        esv.setOnScrollListener(new EnhancedScrollView.OnScrollListener() {
            EditText focusedTextView;

            @Override
            public void onStartScroll() {
                View focusedView = getCurrentFocus();
                if (focusedView instanceof EditText) {
                    EditText textView = (EditText) focusedView;
                    if (DEBUG)
                        Log.d(LOG_TAG,
                                "onScrollChanged: check focused view: "
                                        + textView + " error="
                                        + textView.getError());
                    if (textView.getError() != null) {
                        focusedTextView = textView;
                        View paymentscrollable = findViewById(R.id.payment_scrollable);
                        paymentscrollable.requestFocus();
                    }
                }
            }

            @Override
            public void onEndScroll() {
                if (focusedTextView != null) {
                    if (DEBUG)
                        Log.d(LOG_TAG,
                                "onScrollChanged: restore focus: "
                                        + focusedTextView);
                    focusedTextView.requestFocus();
                    focusedTextView = null;
                }
            }
        });

        // The keyboard request is posted on the field to run 200 ms later, so it happens after
        // onCreate has returned and the field holds focus.
        cardNumEditText.requestFocus();
        cardNumEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (DEBUG)
                    Log.d(LOG_TAG, "cardNumberEditText.postDelayed 200");
                InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(cardNumEditText, 0);
            }
        }, 200);
    }

    @Override
    protected void onPause() {
        if (DEBUG)
            Log.d(LOG_TAG, "PaymentActivity.onPause");
        // Pairs with registerReceiver in onResume, so images-ready broadcasts reach the receiver
        // only while this screen is in front.
        unregisterReceiver(myImagesReadyReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (DEBUG)
            Log.d(LOG_TAG, "PaymentActivity.onResume");
        registerReceiver(myImagesReadyReceiver, new IntentFilter(
                "com.samsung.android.app.episodes.action.IMAGES_READY"));
        super.onResume();
    }

    /**
     * Parses a decimal amount string such as "12.5", treating null as "0.00"; a non-numeric string
     * makes Double.parseDouble throw.
     */
    public static String getLocalizedPrice(String moneyStr, String currencyId) {
        if (moneyStr == null)
            moneyStr = "0.00";
        double doubleValue = Double.parseDouble(moneyStr);
        return getLocalizedPrice(doubleValue, currencyId);
    }

    /**
     * Callers must pass a decimal integer string of cents, since Integer.parseInt throws on null
     * or text. For example, "1999" with quantity 2 gives 3998 cents and 39.98; the division is
     * done in float and then widened to double.
     */
    public static String getLocalizedPriceFromCents(String priceCentsStr,
            int quantity, String currencyId) {
        int priceCents = Integer.parseInt(priceCentsStr);
        int totalCents = priceCents * quantity;
        double doubleValue = totalCents / 100.0f;
        return getLocalizedPrice(doubleValue, currencyId);
    }

    /**
     * Same conversion as getLocalizedPriceFromCents but negated, so a discount of "500" cents
     * becomes -5.0 and is formatted as a negative amount in the default locale's style.
     */
    public static String getLocalizedDiscountPriceFromCents(String priceCentsStr,
            int quantity, String currencyId) {
        int priceCents = Integer.parseInt(priceCentsStr);
        int totalCents = priceCents * quantity;
        double doubleValue = -totalCents / 100.0f;
        return getLocalizedPrice(doubleValue, currencyId);
    }

    /**
     * Formats with the device's default locale but with the order's currency, so symbol placement
     * and grouping follow the device while the currency follows the order. Currency.getInstance
     * throws for a null or unknown code.
     */
    public static String getLocalizedPrice(double doubleValue, String currencyId) {
        if (DEBUG)
            Log.d(LOG_TAG, "getLocalizedPrice: doubleValue=" + doubleValue
                    + " currencyId=" + currencyId);
        Locale locale = Locale.getDefault();
        NumberFormat formatter = NumberFormat.getCurrencyInstance(locale);
        Currency currency = Currency.getInstance(currencyId);
        formatter.setCurrency(currency);
        // JPY and KRW allow zero to two decimals, so 1500.0 prints with no fraction, while 12.5 in
        // another currency prints as 12.50.
        if (CURRENCY_JPY.equals(currencyId) || CURRENCY_KRW.equals(currencyId)) {
            formatter.setMinimumFractionDigits(0);
            formatter.setMaximumFractionDigits(2);
        } else {
            formatter.setMinimumFractionDigits(2);
            formatter.setMaximumFractionDigits(2);
        }
        return formatter.format(doubleValue);
    }

    /**
     * A null message shows nothing. A fatal error closes the activity when its button is pressed;
     * a non-fatal one relabels the button as OK, and both then defer to ErrorDialog's own onClick.
     */
    public void showError(final String error_msg, final boolean fatal) {
        if (error_msg != null) {
            ErrorDialog errorDialog = new ErrorDialog(this, error_msg) {
                @Override
                public void onClick(View view) {
                    if (fatal) {
                        if (DEBUG)
                            Log.d(LOG_TAG,
                                    "showError.onClick: finish activity");
                        finish();
                    }
                    super.onClick(view);
                }
            };
            if (!fatal) {
                errorDialog.setButtonText(R.string.ok);
            }
            errorDialog.show();
        }
    }

    /**
     * Picks the view the card number field moves focus to on left navigation: the switch when the
     * billing block is hidden, otherwise a view that exists in the layout chosen for
     * billingCountryCode. Past the first test, billingCountryCode must not be null, since
     * equalsIgnoreCase is called on it.
     */
    private void updateBillingAddressFields(boolean addressIsHidden) {
        if (DEBUG)
            Log.d(LOG_TAG,
                    "updateBillingAddressFields: billingCountryCode= " +
                            billingCountryCode);
        if (addressIsHidden) {
            cardNumEditText.setNextFocusLeftId(R.id.same_address_switch);
        } else if ("us".equalsIgnoreCase(billingCountryCode) ||
                "ca".equalsIgnoreCase(billingCountryCode) ||
                "au".equalsIgnoreCase(billingCountryCode)) {
            cardNumEditText.setNextFocusLeftId(R.id.zip_code);
        } else if (billingCountryCode.equalsIgnoreCase("jp")) {
            cardNumEditText.setNextFocusLeftId(R.id.country_chooser);
        } else if (billingCountryCode.equalsIgnoreCase("kr")) {
            cardNumEditText.setNextFocusLeftId(R.id.country_chooser);
        } else if (MainShadowActivity.countryClassHk.contains(billingCountryCode)) {
            cardNumEditText.setNextFocusLeftId(R.id.city);
        } else {
            cardNumEditText.setNextFocusLeftId(R.id.zip_code);
        }
    }

    /**
     * Rebuilds the billing address form for billingCountryCode: it reads the old fields' text,
     * replaces the layout, rebinds every field reference to the new views and writes the text
     * back. It runs at load and after each country choice, so any reference kept to the old views
     * is stale afterwards.
     */
    private void updateCountryFields() {

        // save previously entered Billing address fields
        // for the case where the country code has changed.
        String prev_first_name = null;
        String prev_family_name = null;
        String prev_street_address = null;
        String prev_city = null;
        String prev_state = null;
        // The fields are null on the first call, so nothing is carried over then; later calls keep
        // the first and family name, street, city and state, but not the postal code or the second
        // street line.
        if (firstNameEditText != null) {
            prev_first_name = firstNameEditText.getText().toString();
            prev_family_name = familyNameEditText.getText().toString();

            prev_street_address = streetAddressEditText.getText().toString();
            prev_city = cityEditText.getText().toString();
            prev_state = stateEditText.getText().toString();
        }

        View address = null;
        ViewGroup parent = (ViewGroup) findViewById(R.id.address_parent_anchor);
        // Old views are removed before inflating, so only one address layout sits under the
        // anchor; the layout is chosen as in updateBillingAddressFields, with US, Canada and
        // Australia sharing one layout.
        parent.removeAllViews();
        if ("us".equalsIgnoreCase(billingCountryCode) ||
                "ca".equalsIgnoreCase(billingCountryCode) ||
                "au".equalsIgnoreCase(billingCountryCode)) {
            address = getLayoutInflater().inflate(R.layout.address_us, parent);
        } else if (billingCountryCode.equalsIgnoreCase("jp")) {
            address = getLayoutInflater()
                    .inflate(R.layout.address_jpn, parent);
        } else if (billingCountryCode.equalsIgnoreCase("kr")) {
            address = getLayoutInflater()
                    .inflate(R.layout.address_kor, parent);
        } else {
            address = getLayoutInflater().inflate(R.layout.address_other,
                    parent);

        }

        // hide the shipping info and show the billing address section
        View shippingV = address.findViewById(
                R.id.shipping_information);
        // The inflated layout holds both a shipping and a billing section; this screen needs only
        // the billing one.
        shippingV.setVisibility(View.GONE);
        View billingV = address.findViewById(R.id.billing_address);
        billingV.setVisibility(View.VISIBLE);

        // These references must be refreshed after every inflate, because the error-clearing,
        // validation and onClick code all read through them.
        firstNameEditText = (EditText) address.findViewById(R.id.first_name);
        familyNameEditText = (EditText) address.findViewById(R.id.family_name);
        streetAddressEditText = (EditText) address.findViewById(R.id.street_address);
        cityEditText = (EditText) address.findViewById(R.id.city);
        stateEditText = (EditText) address.findViewById(R.id.state);
        zipCodeEditText = (EditText) address.findViewById(R.id.zip_code);
        countryEditText = (TextView) address.findViewById(R.id.choose_country);
        countryEditText.setOnClickListener(this);

        // hide the street_phone_number field for Korea
        if ("kr".equalsIgnoreCase(billingCountryCode)) {
            if (DEBUG) Log.d(LOG_TAG, "updateCreateInputFields: hide street field");
            View streetfld = address.findViewById(R.id.street_phone_number);
            streetfld.setVisibility(View.GONE);
        }

        ImageButton countryChooser = (ImageButton) address
                .findViewById(R.id.country_chooser);
        countryChooser.setOnClickListener(this);

        // The shown country name is derived from the code, so the chooser text matches
        // billingCountryCode after every rebuild.
        String country = MainShadowActivity.getCountry(this,
                billingCountryCode);
        countryEditText.setText(country);

        // restore previously entered Billing address fields
        if (prev_first_name != null) {
            if (DEBUG)
                Log.d(LOG_TAG,
                        "updateBillingInputFields: restore prev_first_name");
            firstNameEditText.setText(prev_first_name);
            familyNameEditText.setText(prev_family_name);
            streetAddressEditText.setText(prev_street_address);
            cityEditText.setText(prev_city);

            // US, Canada and Australia only keep a two-letter state code
            String state = prev_state;
            if ("us".equalsIgnoreCase(billingCountryCode) ||
                    "ca".equalsIgnoreCase(billingCountryCode) ||
                    "au".equalsIgnoreCase(billingCountryCode)) {
                // ensure it is valid
                if (state.length() > 2) {
                    // A carried-over name such as "Ontario" becomes empty, while a code such as
                    // "ON" survives; other countries keep the state text whatever its length.
                    state = "";
                }
            }
            stateEditText.setText(state);
        }

        // Passes the ids of the city, state and postal code fields so that MainShadowActivity can
        // work on those views for this country.
        MainShadowActivity.updateCountryFields(this, billingCountryCode,
                R.id.city, R.id.state, R.id.zip_code);

        // Right navigation from the postal code field goes to the card number, joining the address
        // block to the card block.
        zipCodeEditText.setNextFocusRightId(R.id.paymentinfo_cardnum);

        // Left navigation to the plus button is set on the country chooser in the US, Canada,
        // Australia and default layouts, and on the first name field in the jp and kr layouts.
        if ("us".equalsIgnoreCase(billingCountryCode) ||
                "ca".equalsIgnoreCase(billingCountryCode) ||
                "au".equalsIgnoreCase(billingCountryCode)) {
            countryChooser.setNextFocusLeftId(R.id.plus_button);
        } else if (billingCountryCode.equalsIgnoreCase("jp")) {
            firstNameEditText.setNextFocusLeftId(R.id.plus_button);
        } else if (billingCountryCode.equalsIgnoreCase("kr")) {
            firstNameEditText.setNextFocusLeftId(R.id.plus_button);
        } else {
            countryChooser.setNextFocusLeftId(R.id.plus_button);
        }

    }

    /**
     * Reads the shipping address, compares it with an optional billing address, sets
     * billingCountryCode and the billing form, and only then reads the order data. checkout and
     * email are set at the very end, so nothing earlier in this method may use them.
     */
    private void loadFromIntent(Intent intent) {
        shippingFirstName = intent.getStringExtra("firstName");
        shippingLastName = intent.getStringExtra("lastName");
        shippingStreetAddress = intent.getStringExtra("streetAddress1");
        shippingStreetAddress2 = intent.getStringExtra("streetAddress2");
        shippingCity = intent.getStringExtra("cityEditText");
        shippingState = intent.getStringExtra("stateEditText");
        shippingZip = intent.getStringExtra("postalCode");
        shippingCountryCode = intent.getStringExtra("country");
        shippingPhone = intent.getStringExtra("phone");

        BlurbAPI.Address billingAddress = intent.getParcelableExtra("billingAddress");
        // Starts true, so a missing billing address, or one whose fields are all empty, counts as
        // matching.
        boolean billingAddressMatchesShipping = true;
        if (billingAddress != null) {
            if (DEBUG) Log.d(LOG_TAG, "loadFromIntent: billingAddress=" + billingAddress);

            // Each non-empty billing field is compared with its shipping counterpart, and one
            // difference is enough. Street, city and postal code are compared case-sensitively,
            // state and country ignore case, and empty billing fields never count as a difference.
            if (billingAddress.addressStreet1 != null && billingAddress.addressStreet1.length() > 0 &&
                    !billingAddress.addressStreet1.equals(shippingStreetAddress)) {
                if (DEBUG) Log.d(LOG_TAG,
                        "loadFromIntent: street1 differs: "
                                + billingAddress.addressStreet1 + " "
                                + shippingStreetAddress);
                billingAddressMatchesShipping = false;
            }
            if (billingAddress.addressStreet2 != null && billingAddress.addressStreet2.length() > 0 &&
                    !billingAddress.addressStreet2.equals(shippingStreetAddress2)) {
                if (DEBUG) Log.d(LOG_TAG,
                        "loadFromIntent: street2 differs: " +
                                billingAddress.addressStreet2 + " " +
                                shippingStreetAddress2);
                billingAddressMatchesShipping = false;
            }
            if (billingAddress.addressCity != null && billingAddress.addressCity.length() > 0 &&
                    !billingAddress.addressCity.equals(shippingCity)) {
                if (DEBUG) Log.d(LOG_TAG,
                        "loadFromIntent: city differs: " +
                                billingAddress.addressCity + " " + shippingCity);
                billingAddressMatchesShipping = false;
            }
            if (billingAddress.addressStateId != null && billingAddress.addressStateId.length() > 0 &&
                    !billingAddress.addressStateId.equalsIgnoreCase(shippingState)) {
                if (DEBUG) Log.d(LOG_TAG, "loadFromIntent: state differs: " +
                        billingAddress.addressStateId + " " + shippingState);
                billingAddressMatchesShipping = false;
            }
            if (billingAddress.addressZip != null && billingAddress.addressZip.length() > 0 &&
                    !billingAddress.addressZip.equals(shippingZip)) {
                if (DEBUG) Log.d(LOG_TAG, "loadFromIntent: zip differs: " +
                        billingAddress.addressZip + " " + shippingZip);
                billingAddressMatchesShipping = false;
            }
            if (billingAddress.addressCountryCode != null && billingAddress.addressCountryCode.length() > 0 &&
                    !billingAddress.addressCountryCode.equalsIgnoreCase(shippingCountryCode)) {
                if (DEBUG) Log.d(LOG_TAG, "loadFromIntent: country differs: " +
                        billingAddress.addressCountryCode + " " + shippingCountryCode);
                billingAddressMatchesShipping = false;
            }


            // use the billing address country if one was given
            if (billingAddress.addressCountryCode != null && billingAddress.addressCountryCode.length() > 0) {
                // The country must be settled before updateCountryFields below, because it decides
                // which layout is inflated.
                billingCountryCode = billingAddress.addressCountryCode;
            } else {
                billingCountryCode = shippingCountryCode;
            }
        } else {
            billingCountryCode = shippingCountryCode;
            if (DEBUG) Log.d(LOG_TAG, "loadFromIntent: null billingAddress");
        }

        // Builds the billing form first, so the field references used in the branch below exist.
        updateCountryFields();

        // When the addresses differ the form is prefilled: names always come from shipping, the
        // other fields from the non-empty billing values. billingAddress is non-null here, since
        // only a non-null address can clear the flag.
        if (!billingAddressMatchesShipping) {
            if (DEBUG) Log.d(LOG_TAG, "loadFromIntent: differs");
            billing_first_name = shippingFirstName;
            billing_last_name = shippingLastName;
            // Unchecking runs the switch listener, which also moves the card field's focus target;
            // the anchor is also made visible directly here.
            sameAddressSwitch.setChecked(false);
            View addr = findViewById(R.id.address_parent_anchor);
            addr.setVisibility(View.VISIBLE);

            firstNameEditText.setText(shippingFirstName);
            familyNameEditText.setText(shippingLastName);

            if (billingAddress.addressStreet1 != null && billingAddress.addressStreet1.length() > 0)  {
                streetAddressEditText.setText(billingAddress.addressStreet1);

            }
            if (billingAddress.addressStreet2 != null && billingAddress.addressStreet2.length() > 0)  {
                EditText et = (EditText) addr.findViewById(R.id.street_address2);
                if (et != null) et.setText(billingAddress.addressStreet2);
            }
            if (billingAddress.addressCity != null && billingAddress.addressCity.length() > 0) {
                cityEditText.setText(billingAddress.addressCity);
            }
            // For the three countries that use codes, the state field gets the upper-cased state
            // id, and for others it gets the state name; this test matches only the lowercase
            // country codes.
            if ("us".equals(billingAddress.addressCountryCode) ||
                    "ca".equals(billingAddress.addressCountryCode) ||
                    "au".equals(billingAddress.addressCountryCode)) {
                if (billingAddress.addressStateId != null && billingAddress.addressStateId.length() > 0) {
                    stateEditText.setText(billingAddress.addressStateId.toUpperCase(Locale
                            .getDefault()));
                }
            } else {
                if (billingAddress.addressStateName != null && billingAddress.addressStateName.length() > 0) {
                    stateEditText.setText(billingAddress.addressStateName);
                }
            }

            if (billingAddress.addressZip != null && billingAddress.addressZip.length() > 0) {
                zipCodeEditText.setText(billingAddress.addressZip);
            }
        } else {
            if (DEBUG) {
                Log.d(LOG_TAG, "loadFromIntent: addresses are the same");
            }
            // default billing country to shipping country
            billingCountryCode = shippingCountryCode;
        }

        // Order and user data are read last; onCreate relies on checkout and email being set once
        // this method returns.
        sessionId = intent.getStringExtra("sessionId");
        checkout = intent.getParcelableExtra("orderCheckout");
        email = intent.getStringExtra("email");
        episodeId = intent.getStringExtra("episode_id");
        bookType = intent.getStringExtra("book_type");
        coverType = intent.getStringExtra("cover_type");
        title = intent.getStringExtra("title");
        coverData = intent.getByteArrayExtra("cover_data");
        num_Pages = intent.getIntExtra("num_pages", 0);
        coupon_code = intent.getStringExtra("couponCode");
        quantity = intent.getStringExtra("quantity");
        bookId = intent.getStringExtra("bookId");
    }

    /**
     * Clears errors on the four card fields; onClick also calls clearAddressValidationErrors,
     * which needs the address fields that updateCountryFields has bound.
     */
    private void clearValidationFields() {
        cardNumEditText.setError(null);
        cardExpirationMonthEditText.setError(null);
        cardExpirationYearEditText.setError(null);
        cardCvvEditText.setError(null);
    }

    private void clearAddressValidationErrors() {
        firstNameEditText.setError(null);
        familyNameEditText.setError(null);
        streetAddressEditText.setError(null);
        cityEditText.setError(null);
        stateEditText.setError(null);
        zipCodeEditText.setError(null);
        countryEditText.setError(null);
    }

    /**
     * Turns a server error code into text through BlurbAPI.codeToMessage for the billing country,
     * falling back to the raw code. It then marks the matching field, focuses it and asks for the
     * keyboard 200 ms later. An unknown field id or FIELD_COUNTRY leaves text null, so nothing is
     * shown.
     */
    private void handleValidationError(int field, String code) {
        if (DEBUG)
            Log.d(LOG_TAG, "handleValidationError: field=" + field + " code="
                    + code);
        String message = BlurbAPI.codeToMessage(PaymentActivity.this, code,
                billingCountryCode);
        if (DEBUG)
            Log.d(LOG_TAG, "handleValidationError: message=" + message);
        if (message == null) {
            message = code;
        }
        EditText text = null;
        switch (field) {
        case FIELD_FIRST_NAME:
            text = firstNameEditText;
            break;
        case FIELD_LAST_NAME:
            text = familyNameEditText;
            break;
        case FIELD_STREET1:
            text = streetAddressEditText;
            break;
        case FIELD_CITY:
            text = cityEditText;
            break;
        case FIELD_ZIP:
            text = zipCodeEditText;
            break;
        case FIELD_STATE_ID:
            text = stateEditText;
            break;
        case FIELD_COUNTRY:
            break;
        case FIELD_CARD:
            text = cardNumEditText;
            break;
        case FIELD_CVV:
            text = cardCvvEditText;
            break;
        case FIELD_MONTH:
            text = cardExpirationMonthEditText;
            break;
        case FIELD_YEAR:
            text = cardExpirationYearEditText;
            break;
        }

        if (text != null) {
            text.setError(message);
            text.requestFocus();

            final EditText text2 = text;
            if (DEBUG)
                Log.d(LOG_TAG, "FIELD_FIRST_NAME.postDelayed 200");
            text.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (DEBUG)
                        Log.d(LOG_TAG, "postDelayed 200 - inner");
                    InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(text2, 0);
                }
            }, 200);
        }
    }

    /**
     * Opens a dialog listing MainShadowActivity.getSortedCountries; picking an entry sets
     * billingCountryCode from the chosen name and rebuilds the address form. The keyboard is
     * hidden first so it does not cover the dialog.
     */
    private void popupCountryView() {
        View fv = getCurrentFocus();
        if (fv != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(fv.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The dialog is made square at 80% of the shorter screen side: on a 1080x1920 screen,
        // width and height become 864 and 1536, width is cut to 864, and setLayout gives 864x864.
        int width = (int) (displayMetrics.widthPixels * 0.8f);
        int height = (int) (displayMetrics.heightPixels * 0.8f);

        View countriesView = LayoutInflater.from(this).inflate(
                R.layout.country_chooser, null);
        ArrayList<MainShadowActivity.Country> countries = MainShadowActivity.getSortedCountries(this);
        ArrayAdapter<MainShadowActivity.Country> adapter = new ArrayAdapter<MainShadowActivity.Country>(this,
                android.R.layout.simple_list_item_1, countries);

        countriesListView = (ListView) countriesView
                .findViewById(R.id.select_nations);

        countriesListView.setAdapter(adapter);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.choose_your_country).setCancelable(true).setView(countriesView);

        countryDialog = builder.create();

        countriesListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
                        // With simple_list_item_1 the list shows each item's toString, and
                        // getCountryCode maps that same name back to a code, so the two must
                        // agree.
                        String countryText = countriesListView.getAdapter()
                                .getItem(position).toString();
                        if (DEBUG)
                            Log.d(LOG_TAG, "viewcountry: countryText= "
                                    + countryText);

                        countryEditText.setText(countryText);

                        billingCountryCode = MainShadowActivity.getCountryCode(
                                PaymentActivity.this, countryText);

                        // The rebuild replaces countryEditText and shows the name derived from the
                        // new code. The dialog field is cleared after dismissing, so a later popup
                        // builds a fresh dialog.
                        updateCountryFields();
                        countryDialog.dismiss();
                        countryDialog = null;
                    }
                });

        if (width > height)
            width = height;

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(countryDialog.getWindow().getAttributes());
        params.width = width;
        params.height = WindowManager.LayoutParams.FILL_PARENT;

        // The size is set after show, on the dialog's live window.
        countryDialog.show();
        countryDialog.getWindow().setLayout(width, width);
        countryDialog.setOwnerActivity(this);
    }

    /**
     * Builds the three managed dialogs. The no-images and render-failed dialogs cannot be
     * cancelled, so only OK closes them, and render failed also ends the activity; any other id
     * goes to the platform default.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog adb = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_NO_IMAGES:
            if (DEBUG)
                Log.d(LOG_TAG, "showDialog: DIALOG_NO_IMAGES");
            builder.setMessage(R.string.images_have_not_been_transmitted_yet)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(
                        final DialogInterface dialog,
                        final int id) {
                    if (DEBUG)
                        Log.d(LOG_TAG,
                                "showDialog.onClick: ok. dismiss dialog");
                    // OK clears the marker, so the receiver knows that no dialog needs dismissing.
                    dialogShowing = 0;
                }
            });
            adb = builder.create();
            break;
        case DIALOG_RENDER_FAILED:
            if (DEBUG)
                Log.d(LOG_TAG, "showDialog: DIALOG_RENDER_FAILED");
            builder.setMessage(R.string.image_render_failed)
                    .setTitle(R.string.error)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    if (DEBUG)
                                        Log.d(LOG_TAG,
                                                "showDialog.onClick: ok. dismiss dialog. call setResult(RESULT_FIRST_USER)");
                                    dialogShowing = 0;
                                    // RESULT_FIRST_USER gives the caller a result distinct from
                                    // both RESULT_OK and RESULT_CANCELED.
                                    setResult(Activity.RESULT_FIRST_USER);
                                    finish();
                                }
                            });
            adb = builder.create();
            break;
        case DIALOG_IMAGES_RECEIVED:
            if (DEBUG)
                Log.d(LOG_TAG, "showDialog: DIALOG_IMAGES_RECEIVED");
            // This notice can be cancelled, and its OK only clears the marker; the user presses
            // next again to order.
            builder.setMessage(R.string.images_received_from_episode_app).setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    if (DEBUG)
                                        Log.d(LOG_TAG,
                                                "showDialog.onClick: ok. dismiss dialog");
                                    dialogShowing = 0;
                                }
                            });
            adb = builder.create();
            break;
        }
        if (adb != null) {
            dialogShowing = id;
        } else {
            adb = super.onCreateDialog(id, bundle);
        }
        return adb;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle bundle) {
        super.onPrepareDialog(id, dialog, bundle);
        // A dialog made before is shown again without onCreateDialog, so it is marked here too.
        dialogShowing = id;
    }

    /**
     * Dispatches clicks from the country chooser, the country text and the next-screen button. The
     * next branch clears old errors, validates the card fields, checks that rendered images exist
     * for the episode, and only then fills the billing fields and starts the order task.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.country_chooser
                || view.getId() == R.id.choose_country) {
            popupCountryView();
        } else if (view.getId() == R.id.next_screen) {
            if (DEBUG)
                Log.d(LOG_TAG, "onClick: next_screen");

            clearValidationFields();
            clearAddressValidationErrors();

            if (validateFields()) {
                // Images rendered for this episode are required before paying: if none exist yet,
                // a waiting notice is shown, and a failed render shows the render-failed dialog
                // that ends the screen.
                ImagesReceiver.RenderedImages renderedImages = ImagesReceiver.getRenderedImages(episodeId);
                if (renderedImages == null) {
                    if (DEBUG) Log.d(LOG_TAG, "onClick: no rendered images");
                    // Remembering the attempt lets the images-ready broadcast tell the user when
                    // next can be pressed again.
                    this.triedToOrder = true;
                    showDialog(DIALOG_NO_IMAGES);
                } else if (renderedImages.renderFailed) {
                    if (DEBUG) Log.d(LOG_TAG, "onClick: rendering failed");
                    showDialog(DIALOG_RENDER_FAILED);
                } else {
                    // For a 16-character number, start is 12, so substring keeps the last four
                    // characters.
                    int len = cardNumEditText.getText().toString().length();
                    int start = len - 4;
                    last_four_cc = cardNumEditText.getText().toString()
                            .substring(start);

                    // The background step of the order task reads the billing_* fields set here,
                    // so they must be filled before execute. With the switch on, every billing
                    // value, including the country, is copied from shipping.
                    if (sameAddressSwitch.isChecked()) {
                        billing_first_name = shippingFirstName;
                        billing_last_name = shippingLastName;
                        billing_street_address = shippingStreetAddress;
                        billing_street_address2 = shippingStreetAddress2;
                        billing_city = shippingCity;
                        billing_state_id = shippingState;
                        billing_zip = shippingZip;
                        billingCountryCode = shippingCountryCode;
                    } else {
                        billing_first_name = firstNameEditText.getText().toString();
                        billing_last_name = familyNameEditText.getText().toString();
                        billing_street_address = streetAddressEditText.getText().toString();
                        EditText et = (EditText) findViewById(R.id.street_address2);
                        if (et != null) {
                            billing_street_address2 = et.getText().toString();
                        }
                        billing_city = cityEditText.getText().toString();
                        // The typed state is lower-cased before sending, while the prefill in
                        // loadFromIntent shows a state id upper-cased.
                        billing_state_id = stateEditText.getText().toString().toLowerCase(Locale.getDefault());
                        billing_zip = zipCodeEditText.getText().toString();
                    }

                    PostToPlaceOrderApiAsyncTask placeOrderApiAsyncTask = new PostToPlaceOrderApiAsyncTask(
                            this);
                    placeOrderApiAsyncTask.execute();
                }
            }
        }

    }

    /**
     * Luhn check over the digits from the right: a doubled digit above 9 has its two digits
     * summed, done here as value % 10 + 1. For "59", the 9 stays and the 5 doubles to 10, which
     * becomes 1; the sum is 10, which ends in zero, so it passes. Any non-digit character makes
     * Integer.parseInt throw.
     */
    private static boolean checkCreditCardWithLuhn(String ccNum) {
        int ccNumInt, sum = 0;
        // every second digit, counted from the rightmost one, is doubled
        boolean alternate = false;

        for (int i = ccNum.length() - 1; i >= 0; i -= 1) {
            ccNumInt = Integer.parseInt(ccNum.substring(i, i + 1));
            if (alternate) {
                ccNumInt = ccNumInt * 2;
                if (ccNumInt > 9) {
                    ccNumInt = ccNumInt % 10 + 1;
                }
            }
            sum += ccNumInt;
            alternate = !alternate;
        }

        if (sum % 10 == 0)
            return true;
        return false;
    }

    /**
     * matches() needs the whole text to be exactly two digits, so "7" and "123" fail and "07"
     * passes; the numeric range is not checked.
     */
    private static final Pattern expirationPattern = Pattern.compile("\\d{2}");

    /**
     * Checks the card fields in order and stops at the first failure, which gets an error text and
     * focus: card type and CVV through CreditCard.checkCardType, then the Luhn sum, then presence
     * and format of month and year. It returns true only when all pass; the address fields are not
     * checked here.
     */
    private boolean validateFields() {
        boolean passed = false;

        String cardNum = cardNumEditText.getText().toString();
        String cvv = cardCvvEditText.getText().toString();
        int cardResult = CreditCard.checkCardType(cardNum, cvv);
        switch (cardResult) {
        case CreditCard.UNKNOWN: // invalid card number
            cardNumEditText.setError(getString(R.string.credit_card_card_number_format));
            cardNumEditText.requestFocus();
            break;
        case CreditCard.INVALID_CVV: // invalid CVV
            cardCvvEditText.setError(getString(R.string.credit_card_card_cv_number_format));
            cardCvvEditText.requestFocus();
            break;
        case CreditCard.CVV_MISSING: // missing CVV
            cardCvvEditText.setError(getString(R.string.credit_card_card_cv_number_missing));
            cardCvvEditText.requestFocus();
            break;
        // Any other result from checkCardType, such as a recognized card type, goes on to the Luhn
        // and expiry checks.
        default:
            // check LUHN
            if (checkCreditCardWithLuhn(cardNum)) {
                String month = cardExpirationMonthEditText.getText().toString();
                if (month.length() == 0) {
                    cardExpirationMonthEditText.setError(getString(R.string.credit_card_card_month_missing));
                    cardExpirationMonthEditText.requestFocus();
                } else {
                    if (!expirationPattern.matcher(month).matches()) {
                        cardExpirationMonthEditText.setError(getString(R.string.credit_card_card_month_format));
                        cardExpirationMonthEditText.requestFocus();
                    } else {
                        String year = cardExpirationYearEditText.getText().toString();
                        if (year.length() == 0) {
                            cardExpirationYearEditText.setError(getString(R.string.credit_card_card_year_missing));
                            cardExpirationYearEditText.requestFocus();
                        } else {
                            if (!expirationPattern.matcher(year).matches()) {
                                cardExpirationYearEditText.setError(getString(R.string.credit_card_card_year_format));
                                cardExpirationYearEditText.requestFocus();
                            } else {
                                passed = true;
                            }
                        }
                    }
                }
            } else {
                if (DEBUG)
                    Log.d(LOG_TAG, "validateFields: checkCreditCardWithLuhn = false");
                cardNumEditText.setError(getString(R.string.credit_card_card_number_format));
                cardNumEditText.requestFocus();
            }
            break;
        }

        return passed;
    }

    /**
     * Places the order and creates the project. Its inputs come from two places: the card fields
     * read in onPreExecute, and the activity's billing_*, sessionId, checkout, coupon_code and
     * bookId, which onClick and loadFromIntent set before execute.
     */
    private class PostToPlaceOrderApiAsyncTask
            extends ActivityAsyncTask<Activity, Void, Integer, PlaceOrderAndCreateProjectResult> {

        String cardNumber;
        String cardCvv;
        String expMonth;
        String expYear;
        boolean wantNewsletter;

        private PostToPlaceOrderApiAsyncTask(Activity activity) {
            super(activity);
        }

        /**
         * The views are read here, before the background step, so doInBackground never touches a
         * widget.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cardNumber = cardNumEditText.getText().toString();
            cardCvv = cardCvvEditText.getText().toString();
            expMonth = cardExpirationMonthEditText.getText().toString();
            // The two typed digits are prefixed with "20" to form a four-digit year.
            expYear = "20" + cardExpirationYearEditText.getText().toString();
            CheckBox cb = (CheckBox) findViewById(R.id.payment_send_info);
            wantNewsletter = cb.isChecked();
        }

        /**
         * Runs two retry loops in sequence: placing the order, then creating the project, but only
         * if the order ended with HTTP 200. Each loop retries every two seconds on a protocol or
         * IO error status until its own window passes; any other status, including server errors,
         * ends the loop at once.
         */
        @Override
        protected PlaceOrderAndCreateProjectResult doInBackground(Void... params) {
            PlaceOrderAndCreateProjectResult result = new PlaceOrderAndCreateProjectResult();
            long startMS = System.currentTimeMillis();
            long elapsedMS;
            boolean retry;
            if (DEBUG)
                Log.d(LOG_TAG, "postToPlaceOrderApi: checkoutId=" + checkout.checkoutId);
            // place the order, retrying for up to PLACE_ORDER_RETRY_MS
            // while the status is -3 or -2
            do {
                result.placeOrderResult = BlurbAPI.postPlaceOrder(sessionId,
                        checkout.checkoutId,
                        coupon_code,
                        billing_first_name,
                        billing_last_name,
                        billing_street_address,
                        billing_street_address2,
                        billing_city,
                        billing_zip,
                        billing_state_id,
                        billingCountryCode,
                        billing_first_name,
                        billing_last_name,
                        cardNumber,
                        cardCvv,
                        expMonth,
                        expYear,
                        wantNewsletter);

                elapsedMS = System.currentTimeMillis() - startMS;
                retry = false;
                // The window is checked after each call returns, so when calls fail at once the
                // attempts fall near 0, 2, 4 and so on up to 120 seconds, and the one at 120
                // seconds is the last, about 61 in all; slower calls mean fewer attempts.
                if (elapsedMS < PLACE_ORDER_RETRY_MS) {
                    if (result.placeOrderResult.getHttpStatus() == WebService.STATUS_PROTOCOL_ERROR ||
                            result.placeOrderResult.getHttpStatus() == WebService.STATUS_IO_ERROR) {
                        if (DEBUG) {
                            Log.d(LOG_TAG,
                                    "onAsyncPostExecute: getHttpStatus=" +
                                            result.placeOrderResult
                                                    .getHttpStatus());
                        }
                        retry = true;
                    }
                }
                if (retry) {
                    // wait 2 seconds and try again
                    if (DEBUG) {
                        Log.d(LOG_TAG, "onAsyncPostExecute:" +
                                " retry postPlaceOrder");
                    }
                    try {
                        // An interrupt only cuts this pause short; the loop condition still
                        // decides whether to try again.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                }

            } while (retry);
            // Copies the place-order status into the combined result; for any status other than
            // 200, createProjectResult stays null, and onPostExecute returns before reading it.
            result.setHttpStatus(result.placeOrderResult.getHttpStatus());
            // if successful, create the project
            if (result.getHttpStatus() == HttpURLConnection.HTTP_OK) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "createProjectAsyncTask: bookId=" + bookId);
                }
                // The window restarts, so project creation gets its own two minutes however long
                // placing the order took.
                startMS = System.currentTimeMillis();
                do {
                    result.createProjectResult = BlurbAPI.postCreateProject(
                            sessionId, bookId);
                    elapsedMS = System.currentTimeMillis() - startMS;
                    retry = false;
                    if (elapsedMS < PLACE_ORDER_RETRY_MS
                            && (result.createProjectResult.getHttpStatus() == WebService.STATUS_PROTOCOL_ERROR || result.createProjectResult
                                    .getHttpStatus() == WebService.STATUS_IO_ERROR)) {
                        if (DEBUG) {
                            Log.d(LOG_TAG,
                                    "createProjectAsyncTask: getHttpStatus="
                                            + result.createProjectResult
                                                    .getHttpStatus());
                        }
                        retry = true;
                    }
                    if (retry) {
                        // wait 2 seconds and try again
                        if (DEBUG) {
                            Log.d(LOG_TAG,
                                    "createProjectAsyncTask: retry");
                        }
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        if (DEBUG) {
                            Log.d(LOG_TAG,
                                    "createProjectAsyncTask: no retry");
                        }
                    }
                } while (retry);

                // From here the combined status is the project's status, so a failed project
                // creation makes onPostExecute show a status error even though the order call
                // returned 200.
                result.setHttpStatus(result.createProjectResult.getHttpStatus());
            }
            return result;
        }

        /**
         * Handles the result on the activity: server errors go on a field or into a dialog, other
         * statuses other than 200 become a status message, and success ends the screen and hands
         * off to BookService and the summary screen. A null or cancelled result shows nothing.
         */
        @Override
        protected void onPostExecute(PlaceOrderAndCreateProjectResult result) {
            hideProgress();
            if (result != null && !isCancelled()) {
                if (DEBUG) {
                    Log.d(LOG_TAG, "PostToPlaceOrderApiAsyncTask.onPostExecute:" +
                            " result=" + result);
                }
                BlurbAPI.PlaceOrderResult placeOrderResult = result.placeOrderResult;
                BlurbAPI.CreateProjectResult createProjectResult = result.createProjectResult;

                if (placeOrderResult != null) {
                    List<BlurbResponseParser.BlurbError> errors = placeOrderResult.getErrors();

                    if (errors != null && errors.size() > 0) {
                        // Only the first error is shown. An empty message is replaced by the
                        // parameter name, so both the code lookup and the shown text fall back to
                        // it.
                        BlurbResponseParser.BlurbError error = errors.get(0);
                        if (error.message == null
                                || error.message.length() == 0) {
                            error.message = error.parameter;
                        }

                        // The parameter name is tried first and the message code second: parameter
                        // zip marks the postal code field, while code gateway.card_expired with an
                        // unmapped parameter marks the card number.
                        Integer field = parameterToFieldMap.get(error.getParameter());
                        String message = error.getMessage();
                        if (field == null) {
                            field = errorToFieldMap.get(error.getMessage());
                        }
                        if (field != null) {
                            handleValidationError(field, message);
                        } else {
                            String msg = BlurbAPI.codeToMessage(PaymentActivity.this, message,
                                    billingCountryCode);
                            // A code without a text is shown as it is, as on a field.
                            if (msg == null) {
                                msg = message;
                            }
                            showError(msg, false);
                        }
                        return;
                    }

                    // Reached only with no server errors; a status here that is not 200 may come
                    // from either call, and both this check and the error branch end the handler
                    // before any success work.
                    if (result.getHttpStatus() != HttpURLConnection.HTTP_OK) {
                        String message = result.getMessageForStatus(PaymentActivity.this);
                        showError(message, false);
                        return;
                    }

                    // The images are looked up again after the network calls; if none remain, the
                    // render-failed dialog is shown, and its OK ends the screen with
                    // RESULT_FIRST_USER.
                    ImagesReceiver.RenderedImages imagesFromEpisodeApp = ImagesReceiver
                            .getRenderedImages(episodeId);
                    if (imagesFromEpisodeApp == null) {
                        // the rendered images are no longer available
                        Log.e(LOG_TAG,
                                "Internal error: rendered images not found for episode="
                                        + episodeId);
                        showDialog(DIALOG_RENDER_FAILED);
                    } else {
                        // finish only schedules the activity's end, so the code below still runs:
                        // the order record, the service start and the summary screen all happen
                        // after this call.
                        setResult(RESULT_OK);
                        ImagesReceiver.forgetRenderedImages();
                        finish();

                        // Payment Information
                        String cardNum = cardNumEditText.getText().toString();
                        String cvv = cardCvvEditText.getText().toString();
                        // The card type is computed again from the fields, as in validateFields,
                        // and stored in the order record.
                        int cardResult = CreditCard.checkCardType(cardNum, cvv);

                        // The record describes the shipping address, not the billing one, plus the
                        // last four card characters and every amount formatted in the order's
                        // currency; the raw discount and tax cent strings are kept as well.
                        BlurbManager.OrderInfo orderInfo = new BlurbManager.OrderInfo();
                        orderInfo.episodeId = episodeId;
                        orderInfo.bookId = bookId;
                        orderInfo.orderId = placeOrderResult.orderId;
                        orderInfo.firstName = shippingFirstName;
                        orderInfo.lastName = shippingLastName;
                        orderInfo.address1 = shippingStreetAddress;
                        orderInfo.address2 = shippingStreetAddress2;
                        orderInfo.city = shippingCity;
                        orderInfo.state = shippingState;
                        orderInfo.postalCode = shippingZip;
                        orderInfo.countryCode = shippingCountryCode;
                        orderInfo.phone = shippingPhone;
                        orderInfo.email = email;
                        orderInfo.lastFourCC = last_four_cc;
                        orderInfo.title = title;
                        orderInfo.cover = coverData;
                        orderInfo.bookType = bookType;
                        orderInfo.coverType = coverType;
                        orderInfo.numPages = num_Pages;
                        orderInfo.quantity = quantity;
                        String localizedPrice = getLocalizedPriceFromCents(checkout.orderCents,
                                1, checkout.currencyId);
                        orderInfo.orderTotal = localizedPrice;
                        localizedPrice = getLocalizedPriceFromCents(checkout.shippingCents,
                                1, checkout.currencyId);
                        orderInfo.shippingTotal = localizedPrice;

                        localizedPrice = getLocalizedDiscountPriceFromCents(checkout.discountCents,
                                1, checkout.currencyId);
                        orderInfo.discountTotal = localizedPrice;
                        orderInfo.discountCents = checkout.discountCents;

                        localizedPrice = getLocalizedPriceFromCents(checkout.taxCents,
                                1, checkout.currencyId);
                        orderInfo.taxTotal = localizedPrice;
                        orderInfo.taxCents = checkout.taxCents;

                        localizedPrice = getLocalizedPriceFromCents(checkout.productCents,
                                1, checkout.currencyId);
                        orderInfo.subTotal = localizedPrice;
                        orderInfo.creditCardType = cardResult;
                        orderInfo.couponCode = coupon_code;

                        // hand the images and order info to BookService,
                        // then show the order summary
                        if (DEBUG)
                            Log.d(LOG_TAG, "startService");
                        // The service intent carries the session, book and project ids, the cover
                        // type, the rendered cover, spine and page images, the title and the order
                        // record. createProjectResult is non-null here, because the combined
                        // status is 200 only if project creation ran and returned 200.
                        Intent intent2 = new Intent(
                                PaymentActivity.this, BookService.class);
                        intent2.setAction("com.drabenor.checkout.service.PUT_BOOK");
                        intent2.putExtra("sessionId", sessionId);
                        intent2.putExtra("bookId", bookId);
                        intent2.putExtra("projectId", createProjectResult.projectId);
                        intent2.putExtra("episodeId", episodeId);
                        intent2.putExtra("coverType", coverType);
                        intent2.putExtra("frontCover", imagesFromEpisodeApp.frontCover);
                        intent2.putExtra("backCover", imagesFromEpisodeApp.backCover);
                        intent2.putExtra("spine", imagesFromEpisodeApp.spine);
                        intent2.putExtra("photos", imagesFromEpisodeApp.imageList);
                        intent2.putExtra("title", title);
                        intent2.putExtra("orderInfo", orderInfo);
                        startService(intent2);

                        // The summary screen gets the same order record that the service receives.
                        Intent intent1 = new Intent(PaymentActivity.this,
                                OrderPhotoBookActivity.class);
                        intent1.putExtra("orderInfo", orderInfo);
                        startActivity(intent1);

                        // clear the card number
                        cardNumEditText.setText("");
                    }
                } else {
                    // A missing place-order result is reported through the combined result's
                    // status message.
                    String message = result.getMessageForStatus(PaymentActivity.this);
                    showError(message, false);
                }
            }
        }
    }

}
