/*
 * Wraps the HTTP calls of the order server's v2 API and turns each reply into a typed result.
 * Every request except the image upload is built by form, which URL-encodes name/value pairs as a
 * UTF-8 body, and is run by WebService.execute, which fills the result's fields; each method then
 * copies the values it needs out of those fields. The calls feed each other: postSignIn yields the
 * session id that every other call sends, postCheckout yields the checkout and book id, and
 * postCreateProject yields the project id that postImageUpload and putGenerateBBF take. Address
 * and Checkout are Parcelable so they can travel in intents.
 */
package com.drabenor.checkout;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.drabenor.checkout.WebService.HttpResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * The calls of the Blurb order API: sign-in, checkout, placing the order, and the project that
 * the book's images are uploaded to.
 */
public class BlurbAPI {

    private static final String API_PATH = "/api/v2/";

    /**
     * A postal address.
     */
    public static class Address implements Parcelable {
        public String addressStreet1;
        public String addressStreet2;
        public String addressCity;
        /**
         * addressStateName is carried through parcels, but postCheckout sends only addressStateId
         * as state_id.
         */
        public String addressStateId;
        public String addressStateName;
        public String addressZip;
        public String addressCountryCode;

        public Address() {
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; a new field has to go
         * at the same position in both, or every later field comes back shifted into its
         * neighbour.
         */
        private Address(Parcel in) {
            addressStreet1 = in.readString();
            addressStreet2 = in.readString();
            addressCity = in.readString();
            addressStateId = in.readString();
            addressStateName = in.readString();
            addressZip = in.readString();
            addressCountryCode = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(addressStreet1);
            out.writeString(addressStreet2);
            out.writeString(addressCity);
            out.writeString(addressStateId);
            out.writeString(addressStateName);
            out.writeString(addressZip);
            out.writeString(addressCountryCode);
        }

        /**
         * Parcelable requires this CREATOR so that a Parcel or an Intent extra can rebuild an
         * Address.
         */
        public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
            @Override
            public Address createFromParcel(Parcel in) {
                return new Address(in);
            }

            @Override
            public Address[] newArray(int size) {
                return new Address[size];
            }
        };
    }

    /**
     * The priced checkout of a book. The amounts are integer strings of cents.
     */
    public static class Checkout implements Parcelable {
        public String checkoutId;
        public String currencyId;
        public String productCents;
        public String taxCents;
        public String shippingCents;
        public String discountCents;
        /**
         * The amounts stay strings exactly as the reply's fields hold them; nothing here parses or
         * checks them.
         */
        public String orderCents;

        public Checkout() {
        }

        /**
         * Same rule as Address: the read order must match writeToParcel field for field.
         */
        private Checkout(Parcel in) {
            checkoutId = in.readString();
            currencyId = in.readString();
            productCents = in.readString();
            taxCents = in.readString();
            shippingCents = in.readString();
            discountCents = in.readString();
            orderCents = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(checkoutId);
            out.writeString(currencyId);
            out.writeString(productCents);
            out.writeString(taxCents);
            out.writeString(shippingCents);
            out.writeString(discountCents);
            out.writeString(orderCents);
        }

        public static final Parcelable.Creator<Checkout> CREATOR = new Parcelable.Creator<Checkout>() {
            @Override
            public Checkout createFromParcel(Parcel in) {
                return new Checkout(in);
            }

            @Override
            public Checkout[] newArray(int size) {
                return new Checkout[size];
            }
        };
    }

    /**
     * Each result class adds only the values its method copies out of HttpResult's fields after
     * the call returns.
     */
    public static class SignInResult extends HttpResult {
        public String sessionId;
    }

    public static class CheckoutResult extends HttpResult {
        public Checkout checkout;
        public String bookId;
    }

    public static class PlaceOrderResult extends HttpResult {
        public String orderId;
    }

    public static class CreateProjectResult extends HttpResult {
        public String projectId;
    }

    public static class ImageUploadResult extends HttpResult {
        public String photoId;
    }

    /**
     * Adds nothing; putGenerateBBF returns the HttpResult state exactly as WebService.execute left
     * it.
     */
    public static class GenerateBBFResult extends HttpResult {
    }

    private static String apiUrl(String path) {
        return Configuration.BLURB_SCHEME + "://" + Configuration.BLURB_HOST + API_PATH + path;
    }

    /**
     * Pairs of names and values as a list of form parameters. A null value is left out.
     */
    private static List<NameValuePair> params(String... namesAndValues) {
        // Even positions are names and odd positions their values, so the step is two. An
        // odd-length array throws ArrayIndexOutOfBoundsException at the last name. Only null
        // values are dropped, so ("a","1","b",null) yields just a=1, while an empty string is
        // still sent as b=.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                params.add(new BasicNameValuePair(namesAndValues[i], namesAndValues[i + 1]));
            }
        }
        return params;
    }

    private static <T extends HttpEntityEnclosingRequestBase> T form(T request,
            String... namesAndValues) {
        // Replaces any entity on the request and returns the same object, so the call nests inside
        // WebService.execute; it serves both HttpPost and HttpPut since both enclose an entity.
        request.setEntity(new UrlEncodedFormEntity(params(namesAndValues), Consts.UTF_8));
        return request;
    }

    /**
     * Signs the user in by email and gives the session that the other calls take.
     */
    public static SignInResult postSignIn(String email) {
        SignInResult result = WebService.execute(
                form(new HttpPost(apiUrl("sessions")), "email", email), new SignInResult());
        // The session is the reply's "id" field; callers check getHttpStatus before using it, as
        // MainShadowActivity does.
        result.sessionId = result.fields.get("id");
        return result;
    }

    /**
     * Prices the book for the shipping address. The answer holds the checkout and the id of the
     * book that is ordered with it.
     */
    public static CheckoutResult postCheckout(String sessionId, String title, String bookType,
            String coverType, String paperType, String currencyId, String quantity,
            String couponCode, String firstName, String lastName, Address address, String phone) {
        // Address fields go out under the server's names, addressCountryCode as country_id; null
        // arguments such as a missing coupon or street2 are left out by params.
        CheckoutResult result = WebService.execute(form(new HttpPost(apiUrl("checkouts")),
                "session_id", sessionId,
                "title", title,
                "book_type", bookType,
                "cover_type", coverType,
                "paper_type", paperType,
                "currency_id", currencyId,
                "quantity", quantity,
                "coupon_code", couponCode,
                "first_name", firstName,
                "last_name", lastName,
                "street1", address.addressStreet1,
                "street2", address.addressStreet2,
                "city", address.addressCity,
                "state_id", address.addressStateId,
                "zip", address.addressZip,
                "country_id", address.addressCountryCode,
                "phone", phone), new CheckoutResult());
        // The Checkout is built even when the call failed, from whatever the fields hold, so
        // result.checkout is never null on return.
        result.bookId = result.fields.get("book_id");
        Checkout checkout = new Checkout();
        checkout.checkoutId = result.fields.get("id");
        checkout.currencyId = result.fields.get("currency_id");
        checkout.productCents = result.fields.get("product_cents");
        checkout.taxCents = result.fields.get("tax_cents");
        checkout.shippingCents = result.fields.get("shipping_cents");
        checkout.discountCents = result.fields.get("discount_cents");
        checkout.orderCents = result.fields.get("order_cents");
        result.checkout = checkout;
        return result;
    }

    public static PlaceOrderResult postPlaceOrder(String sessionId, String checkoutId,
            String couponCode, String firstName, String lastName, String street1, String street2,
            String city, String zip, String stateId, String countryCode, String cardFirstName,
            String cardLastName, String cardNumber, String cardCvv, String expMonth,
            String expYear, boolean wantNewsletter) {
        // Unlike postCheckout this takes the address as separate strings; the boolean is sent as
        // the text "true" or "false".
        PlaceOrderResult result = WebService.execute(form(new HttpPost(apiUrl("orders")),
                "session_id", sessionId,
                "checkout_id", checkoutId,
                "coupon_code", couponCode,
                "first_name", firstName,
                "last_name", lastName,
                "street1", street1,
                "street2", street2,
                "city", city,
                "zip", zip,
                "state_id", stateId,
                "country_id", countryCode,
                "card_first_name", cardFirstName,
                "card_last_name", cardLastName,
                "card_number", cardNumber,
                "card_cvv", cardCvv,
                "card_month", expMonth,
                "card_year", expYear,
                "newsletter", String.valueOf(wantNewsletter)), new PlaceOrderResult());
        result.orderId = result.fields.get("id");
        return result;
    }

    /**
     * Creates the project that the images of an ordered book are uploaded to.
     */
    public static CreateProjectResult postCreateProject(String sessionId, String bookId) {
        CreateProjectResult result = WebService.execute(form(new HttpPost(apiUrl("projects")),
                "session_id", sessionId, "book_id", bookId), new CreateProjectResult());
        result.projectId = result.fields.get("id");
        return result;
    }

    /**
     * Sends the image at url, a file URI, to the project. An image that can't be read gives
     * STATUS_IMAGE_UNREADABLE. Errors of the connection are thrown.
     */
    public static ImageUploadResult postImageUpload(String sessionId, String projectId, String url)
            throws ClientProtocolException, IOException {
        ImageUploadResult result = new ImageUploadResult();
        File image = new File(Uri.parse(url).getPath());
        // Checked before building any request, so an unreadable file returns at once with the
        // local status and no network traffic.
        if (!image.canRead()) {
            result.setHttpStatus(WebService.STATUS_IMAGE_UNREADABLE);
            return result;
        }
        // Session and project travel in the query string because the body is the raw image bytes;
        // this call goes to the separate photos URL, not through apiUrl.
        HttpPost post = new HttpPost(Configuration.BLURB_PHOTOS_URL + "?" + URLEncodedUtils.format(
                params("session_id", sessionId, "project_id", projectId), Consts.UTF_8));
        post.setEntity(new FileEntity(image, ContentType.APPLICATION_OCTET_STREAM));
        // Uses WebService.send rather than execute; this method declares ClientProtocolException
        // and IOException instead of folding them into the result.
        WebService.send(post, result);
        result.photoId = result.fields.get("id");
        return result;
    }

    /**
     * Makes the book of the project from its uploaded covers, spine and pages.
     */
    public static GenerateBBFResult putGenerateBBF(String bookId, String sessionId,
            String projectId, String frontId, String backId, String spineId,
            ArrayList<String> photoIds, String coverType) {
        // Joins the ids with commas in list order, e.g. [p1, p2, p3] gives "p1,p2,p3"; an empty
        // list gives "", which params still sends because it drops only null.
        StringBuilder ids = new StringBuilder();
        for (String photoId : photoIds) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(photoId);
        }
        // projectId is concatenated into the path as is, giving projects/{projectId}/bbf.
        return WebService.execute(form(new HttpPut(apiUrl("projects/" + projectId + "/bbf")),
                "session_id", sessionId,
                "book_id", bookId,
                "front_cover_id", frontId,
                "back_cover_id", backId,
                "spine_id", spineId,
                "photo_ids", ids.toString(),
                "cover_type", coverType), new GenerateBBFResult());
    }

    /**
     * The message for a server error code such as "address.city_can_not_be_blank": the string
     * named like the code with '.' as '_', in the country's variant where there is one. Null for
     * a code without a string.
     */
    public static String codeToMessage(Context context, String code, String countryCode) {
        // A null code returns before any resource lookup.
        if (code == null) {
            return null;
        }
        // Example: code address.city_can_not_be_blank with countryCode "GB" first looks up
        // address_city_can_not_be_blank_gb, then address_city_can_not_be_blank.
        String name = code.replace('.', '_');
        int id = 0;
        if (countryCode != null) {
            id = context.getResources().getIdentifier(
                    name + "_" + countryCode.toLowerCase(Locale.US), "string",
                    context.getPackageName());
        }
        // getIdentifier returns 0 when no such resource exists, so 0 means "not found" at each
        // step and after both lookups.
        if (id == 0) {
            id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        }
        return id == 0 ? null : context.getString(id);
    }
}
