/*
 * Shows the confirmation screen for a photo book order and follows that book's upload on a
 * progress bar. loadFromIntent runs from onCreate and onNewIntent and sets myOrderInfo, which the
 * other methods read. onResume registers this activity with UploadProgressReceiver and replays the
 * last stored progress, and onPause unregisters it. onUploadProgress moves the bar forward; on an
 * expired or failed upload it opens UnrecoverableActivity, sets result 1, clears the order and
 * closes the screen. The Done button cancels the book's notification and finishes.
 */
package com.drabenor.checkout;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabenor.checkout.service.BlurbManager;
import com.drabenor.checkout.service.UploadService;

import java.util.Locale;

public class OrderPhotoBookActivity extends Activity implements UploadProgressReceiver.IProgress {
   private static final boolean DEBUG = false;
   private static final String LOG_TAG = "BlurbShadowApp";

   private TextView email;
   private TextView myCC;
   private ProgressBar imageProgressBar;

   private TextView displayTitle;
   private TextView displayPages;
   private TextView displayBookType;
   private TextView displayQuantityText;
   private TextView displayOrderTotal;
   private TextView displayShipping;
   private TextView displayTax;
   private TextView displayDiscount;
   private TextView displayProductTitle;
   private TextView displaySubtotal;

   private TextView progressSteps;
   private RelativeLayout discountLine;

   private TextView you_will_receive;
   private ImageView displayCover;

   /**
    * Null until loadFromIntent accepts an order, and set back to null after a failed or expired
    * upload; onUploadProgress and onResume check it before use.
    */
   private BlurbManager.OrderInfo myOrderInfo;

   @Override
   public void onUploadProgress(String progressBookId, UploadProgressReceiver.Progress progress) {
      // Progress reports for other books are ignored. The null check also covers reports that
      // arrive after a failure has already cleared the order.
      if (myOrderInfo != null && myOrderInfo.bookId.equals(progressBookId)) {
         // -1 and -2 mark an upload that will not finish
         if (progress.progress == UploadService.UPLOAD_EXPIRED
            || progress.progress == UploadService.UPLOAD_FAILED) {
            Intent intent = new Intent(this, UnrecoverableActivity.class);
            intent.putExtra("orderInfo", myOrderInfo);
            startActivity(intent);
            // Result 1 replaces the RESULT_OK set in onCreate. The stored progress is forgotten
            // before the order is dropped, because myOrderInfo.bookId is unreachable once the
            // field is null.
            this.setResult(1);
            UploadProgressReceiver.forgetProgress(myOrderInfo.bookId);
            myOrderInfo = null;
            finish();
         } else {
            // The progress is a fraction of the whole upload, so any value of 1.0 or more counts
            // as done and fills the bar to its max.
            if (progress.progress >= 1.0f) {
               String msg = getString(R.string.upload_complete, myOrderInfo.title);
               Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
               imageProgressBar.setProgress(imageProgressBar.getMax());
               String p = getString(R.string.notification_progress, imageProgressBar.getMax(), imageProgressBar.getMax());
               progressSteps.setText(p);
               UploadProgressReceiver.forgetProgress(myOrderInfo.bookId);
            } else {
               // The fraction is turned into whole steps by truncation. With a max of 23 and
               // progress 0.5, 23 * 0.5 = 11.5 becomes 11, so the bar and the label both show 11
               // of 23.
               imageProgressBar.setProgress((int) (imageProgressBar.getMax() * progress.progress));
               String p =
                  getString(R.string.notification_progress, (int) (imageProgressBar.getMax() * progress.progress), imageProgressBar.getMax());
               progressSteps.setText(p);
            }
         }
      }

   }

   /**
    * Accepts the order only when the parcelled record is present and has a non-null episodeId;
    * otherwise it logs and closes the screen. The view fields must already be bound by onCreate.
    */
   private void loadFromIntent(Intent intent) {
      myOrderInfo = intent.getParcelableExtra("orderInfo");
      if (myOrderInfo != null && myOrderInfo.episodeId != null) {
         updateAddress(
            myOrderInfo.firstName,
            myOrderInfo.lastName,
            myOrderInfo.address1,
            myOrderInfo.address2,
            myOrderInfo.city,
            myOrderInfo.state,
            myOrderInfo.postalCode,
            myOrderInfo.countryCode,
            myOrderInfo.phone);

         email.setText(myOrderInfo.email);
         // Only the last four card digits reach the screen, through a formatted string resource.
         String maskedCC = getString(R.string.credit_card_masked_prefix, myOrderInfo.lastFourCC);
         myCC.setText(maskedCC);
         showHideDiscount();
         showHideTax();
         String receiveText = getString(R.string.order_complete_id_email, myOrderInfo.orderId, myOrderInfo.email);
         you_will_receive.setText(receiveText);
         if (myOrderInfo.cover != null) {
            // decodeByteArray returns null for bytes it cannot decode, and in that case the cover
            // view is left unchanged.
            Bitmap bitmap = BitmapFactory.decodeByteArray(myOrderInfo.cover, 0, myOrderInfo.cover.length);
            if (bitmap != null) {
               displayCover.setImageBitmap(bitmap);
            }
         }

         displayTitle.setText(myOrderInfo.title);
         String pageCount = getString(R.string.shipping_num_pages, myOrderInfo.numPages);
         displayPages.setText(pageCount);
         displayBookType.setText(MainShadowActivity.getBookType(this, myOrderInfo.coverType, myOrderInfo.bookType));

         String formattedQuantity = getString(R.string.order_quantity_text, myOrderInfo.quantity);
         displayQuantityText.setText(formattedQuantity);

         displayOrderTotal.setText(myOrderInfo.orderTotal);
         displayShipping.setText(myOrderInfo.shippingTotal);
         displayTax.setText(myOrderInfo.taxTotal);
         displayDiscount.setText(myOrderInfo.discountTotal);
         displayProductTitle.setText(myOrderInfo.title);
         displaySubtotal.setText(myOrderInfo.subTotal);

         // The bar has three more steps than the book has pages. A 20-page book gives a max of 23.
         imageProgressBar.setMax(myOrderInfo.numPages + 3);

         // A missing extra reads as false, so the screen then waits for upload progress.
         boolean uploadCompleted = intent.getBooleanExtra("uploadCompleted", false);
         if (uploadCompleted ) {
            // ordered a previously-uploaded book
            imageProgressBar.setProgress(imageProgressBar.getMax());
            String p = getString(R.string.notification_progress, imageProgressBar.getMax(), imageProgressBar.getMax());
            progressSteps.setText(p);
         } else {
            // not uploaded, listen for progress
            Toast.makeText(this, R.string.confirm_upload_continue, Toast.LENGTH_LONG).show();
            // Replays progress stored before this activity was listening, so the bar starts at the
            // current step instead of zero.
            UploadProgressReceiver.Progress progress = UploadProgressReceiver.getProgress(myOrderInfo.bookId);
            if (progress != null) {
               onUploadProgress(myOrderInfo.bookId, progress);
               // A replayed failure has cleared the order and closed the screen.
               if (myOrderInfo == null) {
                  return;
               }
            } else {
               // show as unknown with 0 progress.
               String p = getString(R.string.notification_progress, 0, imageProgressBar.getMax());
               progressSteps.setText(p);
            }
         }

         ImageView cardView = (ImageView) findViewById(R.id.card_image);
         // Stays -1 for any card type outside 1 to 5. Resource ids are positive, so the check
         // below leaves the card image unchanged for unknown types.
         int cardId = -1;
         switch (myOrderInfo.creditCardType) {
            case 1:
               cardId = R.drawable.visa;
               break;
            case 2:
               cardId = R.drawable.mastercard;
               break;
            case 3:
               cardId = R.drawable.american_express;
               break;
            case 4:
               cardId = R.drawable.discover;
               break;
            case 5:
               cardId = R.drawable.jcb;
               break;
         }
         if (cardId > 0) {
            cardView.setImageDrawable(getResources().getDrawable(cardId));
         }
      } else {
         Log.e(LOG_TAG, "OrderPhotoBookActivity.loadFromIntent: No order info found");
         finish();
      }
   }

   /**
    * Empties the anchor and then inflates one per-country layout into it. Because inflate is given
    * a parent, it returns that parent, so the lookups below search the whole anchor. countryCode,
    * address2 and phoneNumber must not be null, since length() and equalsIgnoreCase are called on
    * them.
    */
   private void updateAddress(String firstName, String lastName, String address1, String address2,
      String city, String state, String zip, String countryCode, String phoneNumber) {
      ViewGroup countryView = (ViewGroup) findViewById(R.id.address_parent_anchor);
      View address;
      countryView.removeAllViews();
      // Turns the country code into the country name shown on the last line of the address.
      final String country = MainShadowActivity.getCountry(this, countryCode);
      if (countryCode.equalsIgnoreCase("us")) {
         // format for US address
         address = getLayoutInflater().inflate(R.layout.confirmation_address_us, countryView);
      } else if (countryCode.equalsIgnoreCase("jp")) {
         // format for Japan
         address = getLayoutInflater().inflate(R.layout.confirmation_address_jpn, countryView);

         // The Japanese layout gets the second address line first and hides it when that line is
         // empty.
         TextView v = (TextView) address.findViewById(R.id.confirm_address2);
         v.setText(address2);
         if (address2.length() == 0) {
            v.setVisibility(View.GONE);
         }
      } else if (countryCode.equalsIgnoreCase("kr")) {
         // format for Korea
         address = getLayoutInflater().inflate(R.layout.confirmation_address_kor, countryView);

         TextView v = (TextView) address.findViewById(R.id.confirm_address2);
         if (address2.length() == 0) {
            v.setVisibility(View.GONE);
         } else {
            v.setText(address2);
         }
         // Only the Korean layout shows the phone number, and it hides the phone row when the
         // number is empty.
         v = (TextView) address.findViewById(R.id.confirm_phone);
         if (phoneNumber.length() == 0) {
            v.setVisibility(View.GONE);
         } else {
            v.setText(phoneNumber);
         }
      } else if (countryCode.equalsIgnoreCase("jp")) {
         // format for Japan
         address = getLayoutInflater().inflate(R.layout.confirmation_address_jpn, countryView);
         TextView v = (TextView) address.findViewById(R.id.confirm_address2);
         if (address2.length() == 0) {
            v.setVisibility(View.GONE);
         } else {
            v.setText(address2);
         }
      } else if (countryCode.equalsIgnoreCase("gb")) {
         address = getLayoutInflater().inflate(R.layout.confirmation_address_other, countryView);
         // UK postcodes are upper-cased with the default locale, so "sw1a 1aa" is shown as "SW1A
         // 1AA".
         zip = zip.toUpperCase(Locale.getDefault());
      } else {
         // other countries
         address = getLayoutInflater().inflate(R.layout.confirmation_address_other, countryView);
      }
      // These fields are filled for every country, so each address layout must contain all of
      // these view ids.
      TextView v = (TextView) address.findViewById(R.id.confirm_name);
      String s = getString(R.string.confirm_name, firstName, lastName);
      v.setText(s);

      v = (TextView) address.findViewById(R.id.confirm_street);
      v.setText(address1);
      v = (TextView) address.findViewById(R.id.confirm_city);
      v.setText(city);
      v = (TextView) address.findViewById(R.id.confirm_state);
      v.setText(state);
      v = (TextView) address.findViewById(R.id.confirm_zip);
      v.setText(zip);
      v = (TextView) address.findViewById(R.id.confirm_country);
      v.setText(country);
   }

   /**
    * Shows the discount row and its separator when discountCents parses to a positive whole
    * number. It hides both when there is no order, discountCents is null, or the value is zero or
    * negative.
    */
   private void showHideDiscount() {
      View sep = findViewById(R.id.discount_line_separator);

      boolean hasDiscount;
      if (myOrderInfo != null) {
         if (myOrderInfo.discountCents == null) {
            hasDiscount = false;
         } else if (Integer.valueOf(myOrderInfo.discountCents) > 0) {
            hasDiscount = true;
         } else {
            hasDiscount = false;
         }
      } else {
         hasDiscount = false;
      }
      if (hasDiscount) {
         sep.setVisibility(View.VISIBLE);
         discountLine.setVisibility(View.VISIBLE);
      } else {
         sep.setVisibility(View.GONE);
         discountLine.setVisibility(View.GONE);
      }
   }

   /**
    * Works like showHideDiscount for the tax row, except that text which fails to parse counts as
    * no tax. It reads myOrderInfo without a null check, so it relies on being called after
    * loadFromIntent has accepted an order.
    */
   private void showHideTax() {
      View taxView = findViewById(R.id.tax_line);
      View sep = findViewById(R.id.tax_line_separator);
      boolean hasTax = false;
      if (myOrderInfo.taxCents != null) {
         try {
            hasTax = Integer.valueOf(myOrderInfo.taxCents) > 0;
         } catch (NumberFormatException e) {
            hasTax = false;
         }
      }
      if (hasTax) {
         taxView.setVisibility(View.VISIBLE);
         sep.setVisibility(View.VISIBLE);
      } else {
         taxView.setVisibility(View.GONE);
         sep.setVisibility(View.GONE);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      // The layout must be set before the findViewById calls below, and every view field must be
      // bound before loadFromIntent writes into them.
      setContentView(R.layout.orderconfirmation);
      TextView header = (TextView) findViewById(R.id.header_title);
      header.setText(R.string.order_confirmation);

      email = (TextView) findViewById(R.id.youremail);
      myCC = (TextView) findViewById(R.id.yourcard);
      imageProgressBar = (ProgressBar) findViewById(R.id.image_progress_bar);

      displayTitle = (TextView) findViewById(R.id.order_complete_title);
      displayPages = (TextView) findViewById(R.id.order_complete_num_pages);
      displayBookType = (TextView) findViewById(R.id.order_complete_book_type);
      displayQuantityText = (TextView) findViewById(R.id.order_quantity_text);
      displayOrderTotal = (TextView) findViewById(R.id.order_total_value);
      displayShipping = (TextView) findViewById(R.id.order_shipping_value);

      displayTax = (TextView) findViewById(R.id.order_tax_value);
      displayDiscount = (TextView) findViewById(R.id.order_discount_value);
      displayProductTitle = (TextView) findViewById(R.id.title_product);
      displaySubtotal = (TextView) findViewById(R.id.title_product_value);

      discountLine = (RelativeLayout) findViewById(R.id.discount_line);
      you_will_receive = (TextView) findViewById(R.id.fourth_email);
      displayCover = (ImageView) findViewById(R.id.first_picture);

      progressSteps = (TextView) findViewById(R.id.order_steps);
      // RESULT_OK is set before loading, so a failure replayed during loadFromIntent can still
      // replace it with 1.
      setResult(RESULT_OK);
      Intent intent = getIntent();
      loadFromIntent(intent);

      // setup done button
      findViewById(R.id.confirmation_done).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is found by the book id as its tag and 0 as its id.
            nm.cancel(myOrderInfo.bookId, 0);
            finish(); // order confirmed
         }
      });
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      // When the activity is reused, the new intent replaces the current order and refills every
      // view.
      loadFromIntent(intent);
   }

   @Override
   protected void onPause() {
      // Registering null removes the listener, so no progress reaches this screen while it is in
      // the background.
      UploadProgressReceiver.registerForProgress(null); // Don't listen for progress while not in foreground
      super.onPause();
   }

   @Override
   protected void onResume() {
      // The listener is registered only when an order is loaded. The replay picks up any progress
      // missed while paused, and that may finish the activity if the upload failed.
      if (myOrderInfo != null) {
         UploadProgressReceiver.registerForProgress(this);
         UploadProgressReceiver.Progress progress = UploadProgressReceiver.getProgress(myOrderInfo.bookId);
         if (progress != null) {
            onUploadProgress(myOrderInfo.bookId, progress);
         }

      }
      super.onResume();
   }
}
