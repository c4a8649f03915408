/*
 * Robolectric tests of BlurbManager's stored books and order info. Each test writes through
 * writeBook or writeOrderInfo, reads back with getOldestBook and getOrderInfo, and closes the
 * manager afterwards. The tests expect getOldestBook(0) to give the oldest book, an index below
 * zero to clamp to it, an index past the end to give the newest book, and null once no books
 * remain.
 */
package com.drabenor.checkout.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurbManagerTest {

    private final BlurbManager manager = new BlurbManager(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        manager.close();
    }

    /**
     * Session, project, episode, title, cover type and cover urls are fixed. Only the book id, the
     * spine (which may be null) and the page urls vary.
     */
    private boolean write(String bookId, String spine, String... pages) {
        return manager.writeBook(bookId, "s1", "p1", "ep1", "Summer", "softcover", "front",
                "back", new ArrayList<String>(Arrays.asList(pages)), spine);
    }

    private static ArrayList<String> urls(BlurbManager.BookComplete book) {
        ArrayList<String> urls = new ArrayList<String>();
        for (BlurbManager.Photo photo : book.photos) {
            urls.add(photo.url);
        }
        return urls;
    }

    @Test
    public void coversAreSplitFromPagesInTheirOrder() {
        assertTrue(write("100", "spine", "c", "a", "b"));
        BlurbManager.BookComplete book = manager.getOldestBook(0);
        assertEquals("front", book.frontCover.url);
        assertEquals("back", book.backCover.url);
        assertEquals("spine", book.spine.url);
        // Pages keep the order they were written in, c, a, b, and are not sorted.
        assertEquals(Arrays.asList("c", "a", "b"), urls(book));
    }

    @Test
    public void bookIsReplacedByItsBookIdAndOldestIsClamped() throws Exception {
        write("100", null, "a", "b");
        // The pauses keep the writes apart in time, so which book is oldest is well defined.
        Thread.sleep(5);
        write("200", null, "x");
        Thread.sleep(5);
        // Writing book id 100 again replaces the first book rather than adding a third. It becomes
        // the newest, with only page y and no spine.
        write("100", null, "y");

        // "200" is now the oldest; past the last book the newest is given
        assertEquals("200", manager.getOldestBook(-1).bookId);
        BlurbManager.BookComplete newest = manager.getOldestBook(7);
        assertEquals("100", newest.bookId);
        assertEquals(Arrays.asList("y"), urls(newest));
        assertNull(newest.spine);

        manager.deleteBook(manager.getOldestBook(0));
        // Two deletes empty the store, which shows that only two books were left after the
        // replacement.
        manager.deleteBook(manager.getOldestBook(0));
        assertNull(manager.getOldestBook(0));
    }

    @Test
    public void orderInfoSurvivesTheDatabaseAndAParcel() {
        BlurbManager.OrderInfo info = new BlurbManager.OrderInfo();
        info.episodeId = "ep1";
        info.bookId = "100";
        info.orderId = "o1";
        info.countryCode = "jp";
        info.lastFourCC = "1111";
        info.cover = new byte[] {1, 2, 3};
        info.bookType = "7x7";
        info.coverType = "softcover";
        info.numPages = 20;
        info.quantity = "2";
        info.orderTotal = info.shippingTotal = info.discountTotal = info.taxTotal = "$1.00";
        info.subTotal = "$2.00";
        info.discountCents = "0";
        info.taxCents = "100";
        info.creditCardType = 5;
        assertTrue(manager.writeOrderInfo(info));
        // The book is written after the order info under the same book id, and getOrderInfo finds
        // the info through that book.
        write("100", null, "a");

        BlurbManager.OrderInfo stored = manager.getOrderInfo(manager.getOldestBook(0));
        Parcel parcel = Parcel.obtain();
        stored.writeToParcel(parcel, 0);
        // The position must return to 0 before reading, or CREATOR would read past the written
        // data.
        parcel.setDataPosition(0);
        BlurbManager.OrderInfo read = BlurbManager.OrderInfo.CREATOR.createFromParcel(parcel);
        assertEquals("o1", read.orderId);
        assertArrayEquals(new byte[] {1, 2, 3}, read.cover);
        assertEquals(20, read.numPages);
        assertEquals("100", read.taxCents);
        assertEquals(5, read.creditCardType);
        assertEquals("jp", read.countryCode);

        // a missing not-null column is refused
        info.lastFourCC = null;
        // The test expects false, not an exception, when a required value is null.
        assertTrue(!manager.writeOrderInfo(info));
    }
}
