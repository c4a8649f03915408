package com.drabenor.checkout.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.drabenor.checkout.BlurbAPI;
import com.drabenor.checkout.BlurbAPITest;
import com.drabenor.checkout.R;
import com.drabenor.checkout.TestSupport;
import com.drabenor.checkout.UploadProgressReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class UploadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        UploadProgressReceiver.registerForProgress(null);
        ConnectivityManager connectivity =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * A PUT_BOOK intent as PaymentActivity builds it, for a book ordered on the stub server.
     */
    static Intent putBook(String frontCover) throws Exception {
        String session = BlurbAPI.postSignIn("ada@example.com").sessionId;
        BlurbAPI.CheckoutResult checkout = BlurbAPITest.checkout(session, "USD", "Springfield", null);
        BlurbAPI.PlaceOrderResult order = BlurbAPI.postPlaceOrder(session,
                checkout.checkout.checkoutId, null, "Ada", "Lovelace", "1 Main St", "",
                "Springfield", "62701", "il", "us", "Ada", "Lovelace", "4111111111111111", "123",
                "12", "2099", false);
        String projectId = BlurbAPI.postCreateProject(session, checkout.bookId).projectId;

        BlurbManager.OrderInfo orderInfo = new BlurbManager.OrderInfo();
        orderInfo.episodeId = "ep1";
        orderInfo.bookId = checkout.bookId;
        orderInfo.orderId = order.orderId;
        orderInfo.countryCode = "us";
        orderInfo.lastFourCC = "1111";
        orderInfo.title = "Summer";
        for (String total : new String[] {"bookType", "coverType", "quantity", "orderTotal",
                "shippingTotal", "discountTotal", "discountCents", "taxTotal", "taxCents",
                "subTotal"}) {
            BlurbManager.OrderInfo.class.getField(total).set(orderInfo, "1");
        }

        Intent intent = new Intent(app(), BookService.class);
        intent.setAction(BookService.ACTION_PUT_BOOK);
        intent.putExtra("sessionId", session);
        intent.putExtra("bookId", checkout.bookId);
        intent.putExtra("projectId", projectId);
        intent.putExtra("episodeId", "ep1");
        intent.putExtra("coverType", "softcover");
        intent.putExtra("frontCover", frontCover);
        intent.putExtra("backCover", TestSupport.image("back"));
        intent.putExtra("spine", TestSupport.image("spine"));
        intent.putExtra("photos", new ArrayList<String>(Arrays.asList(
                TestSupport.image("page1"), TestSupport.image("page2"))));
        intent.putExtra("title", "Summer");
        intent.putExtra("orderInfo", orderInfo);
        return intent;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private Intent storeBook(Intent putBook) {
        Robolectric.buildService(BookService.class).create().get().onHandleIntent(putBook);
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.ACTION_UPLOAD_BOOKS, upload.getAction());
        return upload;
    }

    /** Runs the upload on a worker thread, as IntentService does; a book retried forever fails. */
    private void upload(final Intent upload) throws InterruptedException {
        final UploadService service = Robolectric.buildService(UploadService.class).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(upload));
        worker.setDaemon(true);
        worker.start();
        worker.join(20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertNoBookLeft() {
        BlurbManager manager = new BlurbManager(app);
        assertNull(manager.getOldestBook(0));
        manager.close();
    }

    @Test
    public void storedBookIsUploadedGeneratedAndRemoved() throws Exception {
        Intent putBook = putBook(TestSupport.image("front"));
        String bookId = putBook.getStringExtra("bookId");
        upload(storeBook(putBook));

        assertEquals(1.0f, UploadProgressReceiver.getProgress(bookId).progress, 0);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent complete = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.samsung.android.app.episodes.action.IMAGES_COMPLETE", complete.getAction());
        assertEquals("ep1", complete.getStringExtra("episode_id"));
        assertEquals(2, complete.getStringArrayListExtra("image_uris").size());
        assertNoBookLeft();

        // The covers may be absent, as the spine may.
        Intent noCovers = putBook("");
        noCovers.putExtra("backCover", "");
        upload(storeBook(noCovers));
        assertEquals(1.0f, UploadProgressReceiver.getProgress(noCovers.getStringExtra("bookId")).progress, 0);
        assertNoBookLeft();
    }

    @Test
    public void bookOlderThan48HoursIsDeletedAndReportedExpired() throws Exception {
        Intent putBook = putBook(TestSupport.image("front"));
        Intent upload = storeBook(putBook);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("Blurb").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE bookTable SET startDate = ?",
                new Object[] {System.currentTimeMillis() - 49 * 3600 * 1000L});
        db.close();
        upload(upload);

        assertEquals(UploadService.UPLOAD_EXPIRED,
                UploadProgressReceiver.getProgress(putBook.getStringExtra("bookId")).progress, 0);
        assertNoBookLeft();
    }

    @Test
    public void bookWithAnUnreadableImageIsDroppedAndReportedFailed() throws Exception {
        Intent putBook = putBook(TestSupport.image("front"));
        putBook.putExtra("photos", new ArrayList<String>(Arrays.asList("file:///no/such/page.jpg")));
        upload(storeBook(putBook));

        assertEquals(UploadService.UPLOAD_FAILED,
                UploadProgressReceiver.getProgress(putBook.getStringExtra("bookId")).progress, 0);
        assertNoBookLeft();
    }

    @Test
    public void bookWithoutFrontCoverIsNotifiedAndReportedFailed() throws Exception {
        Intent putBook = putBook(null);
        String bookId = putBook.getStringExtra("bookId");
        storeBook(putBook);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(UploadService.UPLOAD_FAILED, UploadProgressReceiver.getProgress(bookId).progress, 0);
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(bookId, 0));
        assertEquals(app.getString(R.string.upload_fail, "Summer"), shadowOf(
                shadowOf(notifications).getNotification(bookId, 0)).getContentText());
        assertNoBookLeft();
    }
}
