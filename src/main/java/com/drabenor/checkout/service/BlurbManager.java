/*
 * Keeps a local SQLite store of photo books waiting to be sent and of order details, and hands
 * them back one book at a time. BlurbManager is the outer entry point, and every call goes through
 * one DatabaseHelper, which owns the schema and all SQL. A book is written as one book row plus
 * photo rows that point at the book's primary key, with covers and spine told apart from pages by
 * negative index values. Readers fetch a book by its place in startDate order, then rebuild it as
 * a BookComplete with covers split out and pages sorted. After each photo is marked as uploaded,
 * the book's date is moved forward.
 */
package com.drabenor.checkout.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Wraps one DatabaseHelper and turns plain arguments into Book, Photo and OrderInfo rows; the
 * helper's database is shared by all methods here and is closed by close() and by
 * setPhotoUploaded.
 */
public class BlurbManager {
    private static final String TAG = "BlurbManager";
    private static final boolean DEBUG = false;
    /**
     * The three cover indexes are negative so they can never clash with page indexes, which run
     * 0..n-1 in writeBook; getBookPhotos uses the same values to sort rows back into cover, back,
     * spine or page.
     */
    private static final int INDEX_FRONT_COVER = -1;
    private static final int INDEX_BACK_COVER = -2;
    private static final int INDEX_SPINE = -3;
    /**
     * Matches the -1 that SQLiteDatabase.insert returns on failure, so insert helpers compare
     * against it; it also marks a Book, Photo or OrderInfo that was never saved or has been
     * deleted.
     */
    private static final int PK_INVALID = -1;

    private DatabaseHelper mDatabaseHelper;

    BlurbManager(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
    }

    /**
     * Saves one order row inside a transaction and returns true only if the insert committed; a
     * null info, a failed insert or any exception gives false.
     */
    boolean writeOrderInfo(OrderInfo info) {
        if (info != null) {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            try {
                db.beginTransaction();
                // Returning here skips setTransactionSuccessful, so the finally block's
                // endTransaction rolls the insert back.
                if (!mDatabaseHelper.insertOrderInfo(db, info)) {
                    Log.e(TAG, "Order info could not be added to database!!!" + info.orderId);
                    return false;
                }

                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        return false;
    }

    /**
     * Replaces any stored book with the same bookId by a new book row plus its photo rows, all in
     * one transaction, and returns true only if every insert succeeded. spine may be null; every
     * other argument must be non-null.
     */
    boolean writeBook(String bookId, String sessionId, String projectId, String episodeId, String title, String coverType, String frontCover, String backCover, ArrayList<String> photos, String spine) {
        // All arguments except spine must be non-null to write anything; otherwise the method
        // skips the database and logs each null argument below.
        if (bookId != null && sessionId != null && projectId != null && episodeId != null && title != null && coverType != null && frontCover != null && backCover != null && photos != null) {
            SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
            boolean result;
            try {
                db.beginTransaction();

                Book book = new Book();
                book.bookId = bookId;
                book.sessionId = sessionId;
                book.projectId = projectId;
                book.episodeId = episodeId;
                book.coverType = coverType;
                book.title = title;

                // The start date is set to now, so a newly written book sorts last in
                // getOldestBook's startDate order.
                book.startDate = new Date();

                // The bookId column is unique, so an old row with the same id is removed with its
                // photos first; without this the insert below would fail for a book that is
                // written again.
                mDatabaseHelper.deleteBookByBookId(bookId);
                // insertBook stores the new row id in book.pk, and every photo row below uses that
                // value as its bookPK.
                boolean insertSuccess = mDatabaseHelper.insertBook(db, book);
                if (!insertSuccess) {
                    Log.e(TAG, "Book could not be added to database!!!" + bookId);
                    return false;
                }

                // An empty cover string counts as no cover, so no row is written; a null or empty
                // cover is read back later as a null frontCover.
                if (frontCover != null && frontCover.length() > 0) {
                    Photo photo = new Photo();
                    photo.bookPK = book.pk;
                    photo.index = INDEX_FRONT_COVER;
                    photo.url = frontCover;

                    if (!mDatabaseHelper.insertPhoto(db, photo)) {
                        Log.e(TAG, "Photo could not be added to database!!!" + bookId);
                        return false;
                    }
                }

                if (backCover != null && backCover.length() > 0) {
                    Photo photo = new Photo();
                    photo.bookPK = book.pk;
                    photo.index = INDEX_BACK_COVER;
                    photo.url = backCover;

                    if (!mDatabaseHelper.insertPhoto(db, photo)) {
                        Log.e(TAG, "Photo could not be added to database!!!" + bookId);
                        return false;
                    }
                }

                if (spine != null && spine.length() > 0) {
                    Photo photo = new Photo();
                    photo.bookPK = book.pk;
                    photo.index = INDEX_SPINE;
                    photo.url = spine;

                    if (!mDatabaseHelper.insertPhoto(db, photo)) {
                        Log.e(TAG, "Photo could not be added to database!!!" + bookId);
                        return false;
                    }
                }

                // Pages take their list position as index, so a list of three URLs gives rows with
                // index 0, 1 and 2, and getBookPhotos sorts them back into this order.
                for (int i = 0; i < photos.size(); i++) {
                    Photo photo = new Photo();
                    photo.bookPK = book.pk;
                    photo.index = i;
                    photo.url = photos.get(i);

                    // A single failed row, for example a null URL hitting the url column's not
                    // null rule, makes insert return -1; the method then returns false and the
                    // whole book rolls back.
                    if (!mDatabaseHelper.insertPhoto(db, photo)) {
                        Log.e(TAG, "Photo could not be added to database!!!" + bookId);
                        return false;
                    }
                }

                // result is set only after every insert; the catch sets false, so the value
                // returned after the finally block matches whether the transaction was committed.
                result = true;
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            } finally {
                // Commits only if setTransactionSuccessful ran; any early return or exception ends
                // in a rollback.
                db.endTransaction();
            }

            return result;
        }

        // Each null argument gets its own log line, so a call with two nulls logs two errors
        // before returning false.
        if (bookId == null) {
            Log.e(TAG, "BookService.writeBook received bookId == null");
        }

        if (sessionId == null) {
            Log.e(TAG, "BookService.writeBook received sessionId == null");
        }

        if (projectId == null) {
            Log.e(TAG, "BookService.writeBook received projectId == null");
        }

        if (episodeId == null) {
            Log.e(TAG, "BookService.writeBook received episodeId == null");
        }

        if (title == null) {
            Log.e(TAG, "BookService.writeBook received title == null");
        }

        if (coverType == null) {
            Log.e(TAG, "BookService.writeBook received coverType == null");
        }

        if (frontCover == null) {
            Log.e(TAG, "BookService.writeBook received frontCover == null");
        }

        if (backCover == null) {
            Log.e(TAG, "BookService.writeBook received backCover == null");
        }

        if (photos == null) {
            Log.e(TAG, "BookService.writeBook received photos == null");
        }

        return false;
    }

    /**
     * Looks up the order row whose bookId matches the book's; returns null when none is stored.
     */
    OrderInfo getOrderInfo(BookComplete book) {
        return mDatabaseHelper.getOrderInfo(book);
    }

    /**
     * Picks a book by its place in startDate order (see the helper's getOldestBook) and loads its
     * photos; returns null when no book is stored.
     */
    BookComplete getOldestBook(int counter) {
        Book book = mDatabaseHelper.getOldestBook(counter);
        if (book == null) {
            return null;
        }

        return mDatabaseHelper.getBookPhotos(book);
    }

    /**
     * Stores the server id for one photo and then moves the book's start date to now, so the next
     * getOldestBook(0) call returns another book first when others are stored.
     */
    void setPhotoUploaded(Book book, Photo photo, String photoId) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        photo.blurbId = photoId;
        mDatabaseHelper.updatePhotoBlurbId(db, photo);

        // Refreshing the date puts this book at the end of the startDate order, which rotates the
        // books that are being uploaded.
        book.startDate = new Date();
        mDatabaseHelper.updateBookDate(db, book);

        // Closes the helper after the two updates; a later getReadableDatabase or
        // getWritableDatabase call on the helper opens the database again.
        close();
    }

    void close() {
        mDatabaseHelper.close();
    }

    /**
     * Exceptions from the delete are not caught here and reach the caller, who must handle them.
     */
    void deleteBook(Book book) throws Exception {
        mDatabaseHelper.deleteBook(book);
    }

    /**
     * Deletes the order row by its primary key; the helper's boolean result is dropped.
     */
    void deleteOrderInfo(OrderInfo info) {
        mDatabaseHelper.deleteOrderInfo(info);
    }

    /**
     * Owns the database named "Blurb" with its three tables, and does every insert, update, delete
     * and query for the outer class.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on an older database, so each
         * schema change needs a matching branch there.
         */
        private static final int VERSION = 3;
        private static final String NAME = "Blurb";

        /**
         * Book rows use id as an autoincrement primary key, and bookId is a unique outside
         * identifier; photo rows point at id, not at bookId.
         */
        private static final String BOOK_TABLE = "bookTable";
        private static final String BOOK_COLUMN_ID = "id";
        private static final String BOOK_COLUMN_BOOK_ID = "bookId";
        private static final String BOOK_COLUMN_SESSION_ID = "sessionId";
        private static final String BOOK_COLUMN_PROJECT_ID = "projectId";
        private static final String BOOK_COLUMN_EPISODE_ID = "episodeId";
        private static final String BOOK_COLUMN_COVER_TYPE = "coverType";
        private static final String BOOK_COLUMN_START_DATE = "startDate";
        private static final String BOOK_COLUMN_TITLE = "title";


        /**
         * photoIndex holds -1, -2 or -3 for front cover, back cover and spine, and 0 or more for
         * page order; blurbId is unique and stays null until the photo is uploaded.
         */
        private static final String PHOTO_TABLE = "photoTable";
        private static final String PHOTO_COLUMN_ID = "id";
        private static final String PHOTO_COLUMN_INDEX = "photoIndex";
        private static final String PHOTO_COLUMN_URL = "url";
        private static final String PHOTO_COLUMN_BLURB_ID = "blurbId";
        private static final String PHOTO_COLUMN_BOOK = "bookPK";

        /**
         * The trailing notes give the Java type each column is read into; several numeric values
         * are stored as varchar and move through the code as strings.
         */
        private static final String ORDER_TABLE = "orderTable";
        private static final String ORDER_COLUMN_ID = "id";//INT
        private static final String ORDER_COLUMN_ORDER_ID = "orderId";//String
        private static final String ORDER_COLUMN_BOOK_ID = "bookId";//String
        private static final String ORDER_COLUMN_EPISODE_ID = "episodeId";//String
        private static final String ORDER_COLUMN_COVER = "cover";//BLOB
        private static final String ORDER_COLUMN_FIRST_NAME = "firstName";//String
        private static final String ORDER_COLUMN_LAST_NAME = "lastName";//String
        private static final String ORDER_COLUMN_STREET_ADDRESS1 = "address1";//String
        private static final String ORDER_COLUMN_STREET_ADDRESS2 = "address2";//String
        private static final String ORDER_COLUMN_CITY = "city";//String
        private static final String ORDER_COLUMN_STATE = "state";//String
        private static final String ORDER_COLUMN_POSTAL_CODE = "postalCode";//String
        private static final String ORDER_COLUMN_COUNTRY_CODE = "countryCode";//String
        private static final String ORDER_COLUMN_PHONE = "phone";//String
        private static final String ORDER_COLUMN_EMAIL = "email";//String
        private static final String ORDER_COLUMN_LAST_FOUR_CC = "lastFourCC";//String
        private static final String ORDER_COLUMN_TITLE = "title";//String
        private static final String ORDER_COLUMN_BOOK_TYPE = "bookType";//String
        private static final String ORDER_COLUMN_COVER_TYPE = "coverType";//String
        private static final String ORDER_COLUMN_NUM_PAGES = "numPages";//String
        private static final String ORDER_COLUMN_QUANTITY = "quantity";//String
        private static final String ORDER_COLUMN_ORDER_TOTAL = "orderTotal";//String
        private static final String ORDER_COLUMN_SHIPPING_TOTAL = "shippingTotal";//String
        private static final String ORDER_COLUMN_DISCOUNT_TOTAL = "discountTotal";//String
        private static final String ORDER_COLUMN_DISCOUNT_CENTS = "discountCents";//String
        private static final String ORDER_COLUMN_TAX_TOTAL = "taxTotal";//String
        private static final String ORDER_COLUMN_TAX_CENTS = "taxCents";//String
        private static final String ORDER_COLUMN_SUB_TOTAL = "subTotal";//String
        private static final String ORDER_COLUMN_CREDIT_CARD_TYPE = "creditCardType";//int
        private static final String ORDER_COLUMN_COUPON_CODE = "couponCode";//String

        /**
         * Passes the fixed name and version to SQLiteOpenHelper, which creates or upgrades the
         * database on first open.
         */
        public DatabaseHelper(Context context) {
            super(context, NAME, null, VERSION);
        }

        /**
         * Creates the three tables inside one transaction, so an SQLException leaves no partial
         * schema: it is printed and the transaction rolls back.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL("PRAGMA foreign_keys = ON;");
                db.beginTransaction();

                String sql = "create table " + BOOK_TABLE + " (" +
                        BOOK_COLUMN_ID + " integer primary key autoincrement," +
                        BOOK_COLUMN_BOOK_ID + " varchar not null unique," +
                        BOOK_COLUMN_SESSION_ID + " varchar not null," +
                        BOOK_COLUMN_PROJECT_ID + " varchar not null," +
                        BOOK_COLUMN_EPISODE_ID + " varchar not null," +
                        BOOK_COLUMN_COVER_TYPE + " varchar not null," +
                        BOOK_COLUMN_START_DATE + " integer," +
                        BOOK_COLUMN_TITLE + " varchar not null);";
                db.execSQL(sql);

                sql = "create table " + PHOTO_TABLE + " (" +
                        PHOTO_COLUMN_ID + " integer primary key autoincrement," +
                        PHOTO_COLUMN_INDEX + " integer," +
                        PHOTO_COLUMN_URL + " varchar not null," +
                        PHOTO_COLUMN_BLURB_ID + " varchar unique," +
                        PHOTO_COLUMN_BOOK + " integer," +
                        "FOREIGN KEY(" + PHOTO_COLUMN_BOOK + ") REFERENCES " + BOOK_TABLE + "(" + BOOK_COLUMN_ID + "));";
                db.execSQL(sql);

                // The order table statement comes from the shared builder, so a fresh database and
                // an upgraded one get the same columns.
                sql = createOrderTableSql();
                db.execSQL(sql);

                db.setTransactionSuccessful();
                Log.i(TAG, "Blurb db created");
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Builds the order table statement used by both onCreate and onUpgrade; a column added
         * here also needs an ALTER branch in onUpgrade for existing databases.
         */
        private String createOrderTableSql() {
            return "create table " + ORDER_TABLE + " (" +
                    ORDER_COLUMN_ID + " integer primary key autoincrement," +
                    ORDER_COLUMN_EPISODE_ID + " varchar not null," +
                    ORDER_COLUMN_BOOK_ID + " varchar not null," +
                    ORDER_COLUMN_ORDER_ID + " varchar not null," +
                    ORDER_COLUMN_FIRST_NAME + " varchar," +
                    ORDER_COLUMN_LAST_NAME + " varchar," +
                    ORDER_COLUMN_STREET_ADDRESS1 + " varchar," +
                    ORDER_COLUMN_STREET_ADDRESS2 + " varchar," +
                    ORDER_COLUMN_CITY + " varchar," +
                    ORDER_COLUMN_STATE + " varchar," +
                    ORDER_COLUMN_POSTAL_CODE + " varchar," +
                    ORDER_COLUMN_COUNTRY_CODE + " varchar not null," +
                    ORDER_COLUMN_PHONE + " varchar," +
                    ORDER_COLUMN_EMAIL + " varchar," +
                    ORDER_COLUMN_LAST_FOUR_CC + " varchar not null," +
                    ORDER_COLUMN_TITLE + " varchar," +
                    ORDER_COLUMN_COVER + " blob," +
                    ORDER_COLUMN_BOOK_TYPE + " varchar not null," +
                    ORDER_COLUMN_COVER_TYPE + " varchar not null," +
                    ORDER_COLUMN_NUM_PAGES + " varchar not null," +
                    ORDER_COLUMN_QUANTITY + " varchar not null," +
                    ORDER_COLUMN_ORDER_TOTAL + " varchar not null," +
                    ORDER_COLUMN_SHIPPING_TOTAL + " varchar not null," +
                    ORDER_COLUMN_DISCOUNT_TOTAL + " varchar not null," +
                    ORDER_COLUMN_DISCOUNT_CENTS + " varchar not null," +
                    ORDER_COLUMN_TAX_TOTAL + " varchar not null," +
                    ORDER_COLUMN_TAX_CENTS + " varchar not null," +
                    ORDER_COLUMN_SUB_TOTAL + " varchar not null," +
                    ORDER_COLUMN_CREDIT_CARD_TYPE + " integer," +
                    ORDER_COLUMN_COUPON_CODE + " varchar);";
        }

        /**
         * Runs at most one branch per open. A version 1 database gets the whole order table, which
         * already holds taxCents, so it needs no ALTER; a version 2 database only gains the
         * taxCents column.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 2) {
                String sql = createOrderTableSql();
                db.execSQL(sql);
            } else if (oldVersion < 3) {
                // The added column has no declared type, so SQLite stores whatever value is put
                // into it; insertOrderInfo writes a string there.
                String sql = "ALTER TABLE " + ORDER_TABLE + " ADD COLUMN " + ORDER_COLUMN_TAX_CENTS;
                db.execSQL(sql);
            } else {
                Log.e(TAG, "Unknown version upgrade " + oldVersion + " " + newVersion);
            }
        }

        /**
         * Reads every photo row whose bookPK equals book.pk, in whatever order SQLite returns
         * them; callers must sort or split them themselves.
         */
        ArrayList<Photo> getPhotosUnsorted(Book book) {
            ArrayList<Photo> result = new ArrayList<Photo>();

            SQLiteDatabase db = getReadableDatabase();

            String whereClause = PHOTO_COLUMN_BOOK + "=?";
            String[] whereArgs = new String[]{String.valueOf(book.pk)};

            String[] columns = new String[]{PHOTO_COLUMN_ID, PHOTO_COLUMN_BOOK, PHOTO_COLUMN_INDEX, PHOTO_COLUMN_URL, PHOTO_COLUMN_BLURB_ID};
            Cursor cursor = db.query(PHOTO_TABLE, columns, whereClause, whereArgs, null, null, null);

            // An empty result skips the loop, so a book with no photos yields an empty list, never
            // null.
            if (cursor.moveToFirst()) {
                do {
                    Photo photo = new Photo();
                    photo.pk = cursor.getLong(0);
                    photo.bookPK = cursor.getLong(1);
                    photo.index = cursor.getInt(2);
                    photo.url = cursor.getString(3);
                    photo.blurbId = cursor.getString(4);
                    result.add(photo);
                } while (cursor.moveToNext());
            }

            cursor.close();

            return result;
        }

        /**
         * Writes one photo row and stores the new row id in photo.pk; returns false when insert
         * returns PK_INVALID.
         */
        boolean insertPhoto(SQLiteDatabase db, Photo photo) {
            ContentValues values = new ContentValues();
            values.put(PHOTO_COLUMN_BOOK, photo.bookPK);
            values.put(PHOTO_COLUMN_INDEX, photo.index);
            values.put(PHOTO_COLUMN_URL, photo.url);
            values.put(PHOTO_COLUMN_BLURB_ID, photo.blurbId);

            photo.pk = db.insert(PHOTO_TABLE, null, values);
            return photo.pk != PK_INVALID;
        }

        /**
         * Writes photo.blurbId into the row whose id is photo.pk; returns true only when exactly
         * one row changed, so an unsaved photo whose pk is PK_INVALID gives false.
         */
        boolean updatePhotoBlurbId(SQLiteDatabase db, Photo photo) {
            ContentValues values = new ContentValues();
            values.put(PHOTO_COLUMN_BLURB_ID, photo.blurbId);

            String whereClause = PHOTO_COLUMN_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(photo.pk)};

            int result = db.update(PHOTO_TABLE, values, whereClause, whereArgs);
            return result == 1;
        }

        /**
         * Sorts all books by startDate, earliest first, and returns the row at position counter,
         * clamped to the last row; returns null for an empty table.
         */
        Book getOldestBook(int counter) {
            SQLiteDatabase db = getReadableDatabase();

            Book result = null;

            String[] columns = new String[]{BOOK_COLUMN_ID, BOOK_COLUMN_BOOK_ID, BOOK_COLUMN_SESSION_ID, BOOK_COLUMN_PROJECT_ID, BOOK_COLUMN_EPISODE_ID, BOOK_COLUMN_COVER_TYPE, BOOK_COLUMN_START_DATE, BOOK_COLUMN_TITLE};
            String orderBy = BOOK_COLUMN_START_DATE;
            Cursor cursor = db.query(BOOK_TABLE, columns, null, null, null, null, orderBy);

            if (cursor.moveToFirst()) {
                // Clamping keeps the move inside the cursor: with 3 rows and counter 5, min(5, 2)
                // is 2, so the cursor moves from row 0 to row 2. A counter of 0 or less leaves it
                // on row 0, the oldest book.
                int min = Math.min(counter, cursor.getCount() - 1);
                if (min > 0) {
                    cursor.move(min);
                }

                Book book = new Book();
                int i = 0;
                book.pk = cursor.getLong(i++);//0
                book.bookId = cursor.getString(i++);//1
                book.sessionId = cursor.getString(i++);//2
                book.projectId = cursor.getString(i++);//3
                book.episodeId = cursor.getString(i++);//4
                book.coverType = cursor.getString(i++);//5

                // startDate is stored as epoch milliseconds by insertBook and updateBookDate, so
                // it is rebuilt directly into a Date.
                long date = cursor.getLong(i++);//6
                book.startDate = new Date(date);

                book.title = cursor.getString(i++);//7

                result = book;
            }

            cursor.close();

            return result;
        }

        /**
         * Reads the order row matching book.bookId into an OrderInfo; the getter indexes must
         * follow the order of the columns array, so any new column has to be added to both in the
         * same position.
         */
        OrderInfo getOrderInfo(Book book) {
            OrderInfo info = null;

            SQLiteDatabase db = getReadableDatabase();

            String[] columns = new String[]{ORDER_COLUMN_ID, ORDER_COLUMN_EPISODE_ID,
                                                 ORDER_COLUMN_BOOK_ID, ORDER_COLUMN_ORDER_ID,
                                                 ORDER_COLUMN_FIRST_NAME, ORDER_COLUMN_LAST_NAME,
                                                 ORDER_COLUMN_STREET_ADDRESS1, ORDER_COLUMN_STREET_ADDRESS2,
                                                 ORDER_COLUMN_CITY, ORDER_COLUMN_STATE,
                                                 ORDER_COLUMN_POSTAL_CODE, ORDER_COLUMN_COUNTRY_CODE,
                                                 ORDER_COLUMN_PHONE, ORDER_COLUMN_EMAIL,
                                                 ORDER_COLUMN_LAST_FOUR_CC, ORDER_COLUMN_TITLE,
                                                 ORDER_COLUMN_COVER, ORDER_COLUMN_BOOK_TYPE,
                                                 ORDER_COLUMN_COVER_TYPE, ORDER_COLUMN_NUM_PAGES,
                                                 ORDER_COLUMN_QUANTITY, ORDER_COLUMN_ORDER_TOTAL,
                                                 ORDER_COLUMN_SHIPPING_TOTAL, ORDER_COLUMN_DISCOUNT_TOTAL,
                                                 ORDER_COLUMN_DISCOUNT_CENTS, ORDER_COLUMN_TAX_TOTAL,
                                                 ORDER_COLUMN_TAX_CENTS, ORDER_COLUMN_SUB_TOTAL,
                                                 ORDER_COLUMN_CREDIT_CARD_TYPE, ORDER_COLUMN_COUPON_CODE};
            String selection = ORDER_COLUMN_BOOK_ID + "=?";
            String[] selectionArgs = new String[] {String.valueOf(book.bookId)};
            Cursor cursor = db.query(ORDER_TABLE, columns, selection, selectionArgs, null, null, null);
            // Only the first matching row is read; if several orders share a bookId, the rest are
            // ignored.
            if (cursor.moveToFirst()) {
                info = new OrderInfo();
                int i = 0;
                info.pk = cursor.getLong(i++);//0
                info.episodeId = cursor.getString(i++);//1
                info.bookId = cursor.getString(i++);//2
                info.orderId = cursor.getString(i++);//3
                info.firstName = cursor.getString(i++);//4
                info.lastName = cursor.getString(i++);//5
                info.address1 = cursor.getString(i++);//6
                info.address2 = cursor.getString(i++);//7
                info.city = cursor.getString(i++);//8
                info.state = cursor.getString(i++);//9
                info.postalCode = cursor.getString(i++);//10
                info.countryCode = cursor.getString(i++);//11
                info.phone = cursor.getString(i++);//12
                info.email = cursor.getString(i++);//13
                info.lastFourCC = cursor.getString(i++);//14
                info.title = cursor.getString(i++);//15
                info.cover = cursor.getBlob(i++);//16
                info.bookType = cursor.getString(i++);//17
                info.coverType = cursor.getString(i++);//18
                // numPages is declared varchar but is written as an int by insertOrderInfo, so
                // getInt reads it back as a number.
                info.numPages = cursor.getInt(i++);//19
                info.quantity = cursor.getString(i++);//20
                info.orderTotal = cursor.getString(i++);//21
                info.shippingTotal = cursor.getString(i++); //22
                info.discountTotal = cursor.getString(i++); //23
                info.discountCents = cursor.getString(i++); //24
                info.taxTotal = cursor.getString(i++); //25
                info.taxCents = cursor.getString(i++); //26
                info.subTotal = cursor.getString(i++); //27
                info.creditCardType = cursor.getInt(i++); //28
                info.couponCode = cursor.getString(i++); //29
            }
            cursor.close();
            return info;
        }

        /**
         * Copies every OrderInfo field except pk into a new row and stores the new row id in
         * info.pk; returns false when insert returns PK_INVALID, for example when a not null
         * column such as orderId is null.
         */
        boolean insertOrderInfo(SQLiteDatabase db, OrderInfo info) {

            ContentValues values = new ContentValues();
            values.put(ORDER_COLUMN_EPISODE_ID, info.episodeId);
            values.put(ORDER_COLUMN_BOOK_ID, info.bookId);
            values.put(ORDER_COLUMN_ORDER_ID, info.orderId);
            values.put(ORDER_COLUMN_FIRST_NAME, info.firstName);
            values.put(ORDER_COLUMN_LAST_NAME, info.lastName);
            values.put(ORDER_COLUMN_STREET_ADDRESS1, info.address1);
            values.put(ORDER_COLUMN_STREET_ADDRESS2, info.address2);
            values.put(ORDER_COLUMN_CITY, info.city);
            values.put(ORDER_COLUMN_STATE, info.state);
            values.put(ORDER_COLUMN_POSTAL_CODE, info.postalCode);
            values.put(ORDER_COLUMN_COUNTRY_CODE, info.countryCode);
            values.put(ORDER_COLUMN_PHONE, info.phone);
            values.put(ORDER_COLUMN_EMAIL, info.email);
            values.put(ORDER_COLUMN_LAST_FOUR_CC, info.lastFourCC);
            values.put(ORDER_COLUMN_TITLE, info.title);
            values.put(ORDER_COLUMN_COVER, info.cover);
            values.put(ORDER_COLUMN_BOOK_TYPE, info.bookType);
            values.put(ORDER_COLUMN_COVER_TYPE, info.coverType);
            values.put(ORDER_COLUMN_NUM_PAGES, info.numPages);
            values.put(ORDER_COLUMN_QUANTITY, info.quantity);
            values.put(ORDER_COLUMN_ORDER_TOTAL, info.orderTotal);
            values.put(ORDER_COLUMN_SHIPPING_TOTAL, info.shippingTotal);
            values.put(ORDER_COLUMN_DISCOUNT_TOTAL, info.discountTotal);
            values.put(ORDER_COLUMN_DISCOUNT_CENTS, info.discountCents);
            values.put(ORDER_COLUMN_TAX_TOTAL, info.taxTotal);
            values.put(ORDER_COLUMN_TAX_CENTS, info.taxCents);
            values.put(ORDER_COLUMN_SUB_TOTAL, info.subTotal);
            values.put(ORDER_COLUMN_CREDIT_CARD_TYPE, info.creditCardType);
            values.put(ORDER_COLUMN_COUPON_CODE, info.couponCode);

            // pk is overwritten even on failure, so a failed insert leaves info.pk at PK_INVALID.
            info.pk = db.insert(ORDER_TABLE, null, values);

            return info.pk != PK_INVALID;
        }

        /**
         * Deletes the order row whose id is info.pk and resets pk to PK_INVALID; returns true even
         * when no row matched, and false only if an exception was caught.
         */
        boolean deleteOrderInfo(OrderInfo info) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();

                String whereClause = ORDER_COLUMN_ID + "=?";
                String[] whereArgs = new String[]{String.valueOf(info.pk)};
                db.delete(ORDER_TABLE, whereClause, whereArgs);

                db.setTransactionSuccessful();
                info.pk = PK_INVALID;

                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            return false;
        }

        /**
         * Turns a Book plus its photo rows into a BookComplete: rows with the three negative
         * indexes fill frontCover, backCover and spine, and all other rows become the page list,
         * sorted by index.
         */
        BookComplete getBookPhotos(Book book) {
            ArrayList<Photo> photosUnsorted = getPhotosUnsorted(book);

            // This is only a capacity guess for the page list, the total minus front and back
            // cover: 5 rows give capacity 3, and fewer than 2 rows give 0.
            int size = photosUnsorted.size() - 2;
            if (size < 0) {
                size = 0;
            }

            ArrayList<Photo> photos = new ArrayList<Photo>(size);

            BookComplete bookComplete = new BookComplete();
            bookComplete.pk = book.pk;
            bookComplete.bookId = book.bookId;
            bookComplete.sessionId = book.sessionId;
            bookComplete.projectId = book.projectId;
            bookComplete.episodeId = book.episodeId;
            bookComplete.coverType = book.coverType;
            bookComplete.startDate = book.startDate;
            bookComplete.title = book.title;
            bookComplete.photos = photos;

            // A cover with no stored row stays null in the result, so callers must handle a
            // missing front cover, back cover or spine.
            for (Photo photo : photosUnsorted) {
                if (photo.index == INDEX_FRONT_COVER) {
                    bookComplete.frontCover = photo;
                } else if (photo.index == INDEX_BACK_COVER) {
                    bookComplete.backCover = photo;
                } else if (photo.index == INDEX_SPINE) {
                    bookComplete.spine = photo;
                } else {
                    photos.add(photo);
                }
            }

            // Ascending index order restores the list order writeBook received, for example rows
            // stored as 2, 0, 1 come out as 0, 1, 2.
            Collections.sort(photos,
                             new Comparator<Photo>() {
                                 @Override
                                 public int compare(Photo lhs, Photo rhs) {
                                     return lhs.index - rhs.index;
                                 }
                             }
            );

            return bookComplete;
        }

        /**
         * Deletes a book's photos and then the book row in one transaction and resets book.pk to
         * PK_INVALID. There is no catch, so any exception rolls back and reaches the caller.
         */
        boolean deleteBook(Book book) throws Exception {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();

                String whereClause = PHOTO_COLUMN_BOOK + "=?";
                String[] whereArgs;

                whereArgs = new String[]{String.valueOf(book.pk)};
                // Photos go first because they reference the book's id; with foreign keys
                // enforced, deleting the book first would break that reference.
                db.delete(PHOTO_TABLE, whereClause, whereArgs);

                whereClause = BOOK_COLUMN_ID + "=?";
                whereArgs = new String[]{String.valueOf(book.pk)};
                db.delete(BOOK_TABLE, whereClause, whereArgs);

                db.setTransactionSuccessful();
                book.pk = PK_INVALID;

                return true;
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Removes the book with this bookId and its photos in one transaction; returns true when
         * it commits, even if nothing matched, and false only when an exception was caught.
         */
        boolean deleteBookByBookId(String bookId) {
            SQLiteDatabase db = getWritableDatabase();
            try {
                db.beginTransaction();

                // photos reference the book's primary key, so resolve it from the bookId
                String whereClause = PHOTO_COLUMN_BOOK + " IN (SELECT " + BOOK_COLUMN_ID + " FROM " + BOOK_TABLE
                        + " WHERE " + BOOK_COLUMN_BOOK_ID + "=?)";
                String[] whereArgs = new String[]{bookId};
                db.delete(PHOTO_TABLE, whereClause, whereArgs);

                // The book row is removed only after its photos, because the photo delete above
                // finds them through this row's id.
                whereClause = BOOK_COLUMN_BOOK_ID + "=?";
                whereArgs = new String[]{String.valueOf(bookId)};
                db.delete(BOOK_TABLE, whereClause, whereArgs);

                db.setTransactionSuccessful();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }

            return false;
        }

        /**
         * Writes one book row and stores the new row id in book.pk; startDate must be non-null
         * because its time is read without a check.
         */
        boolean insertBook(SQLiteDatabase db, Book book) {
            ContentValues values = new ContentValues();
            values.put(BOOK_COLUMN_BOOK_ID, book.bookId);
            values.put(BOOK_COLUMN_SESSION_ID, book.sessionId);
            values.put(BOOK_COLUMN_PROJECT_ID, book.projectId);
            values.put(BOOK_COLUMN_EPISODE_ID, book.episodeId);
            values.put(BOOK_COLUMN_COVER_TYPE, book.coverType);
            // Dates are stored as epoch milliseconds so the startDate sort in getOldestBook is
            // numeric.
            values.put(BOOK_COLUMN_START_DATE, book.startDate.getTime());
            values.put(BOOK_COLUMN_TITLE, book.title);

            book.pk = db.insert(BOOK_TABLE, null, values);
            return book.pk != PK_INVALID;
        }

        /**
         * Writes book.startDate into the row whose id is book.pk; returns true only when exactly
         * one row changed.
         */
        boolean updateBookDate(SQLiteDatabase db, Book book) {
            ContentValues values = new ContentValues();
            values.put(BOOK_COLUMN_START_DATE, book.startDate.getTime());

            String whereClause = BOOK_COLUMN_ID + "=?";
            String[] whereArgs = new String[]{String.valueOf(book.pk)};

            int result = db.update(BOOK_TABLE, values, whereClause, whereArgs);
            return result == 1;
        }
    }

    /**
     * Holds one order's details for the database and for passing between Android components;
     * database columns and parcel fields are filled in the same field order.
     */
    public static class OrderInfo implements Parcelable {
        /**
         * pk is not written to the parcel, so an OrderInfo rebuilt from a parcel has pk 0 rather
         * than its row id.
         */
        long pk;

        public String episodeId;
        public String bookId;
        public String orderId;
        public String firstName;
        public String lastName;
        public String address1;
        public String address2;
        public String city;
        public String state;
        public String postalCode;
        public String countryCode;
        public String phone;
        public String email;
        public String lastFourCC;
        public String title;
        public byte[] cover;
        public String bookType;
        public String coverType;
        public int numPages;
        public String quantity;
        public String orderTotal;
        public String shippingTotal;
        public String discountTotal;
        public String discountCents;
        public String taxTotal;
        public String taxCents;
        public String subTotal;
        public int creditCardType;
        public String couponCode;

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * writeValue tags each value with its type, so null strings come through intact; the read
         * order in the Parcel constructor must match this write order exactly.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeValue(episodeId);
            out.writeValue(bookId);
            out.writeValue(orderId);
            out.writeValue(firstName);
            out.writeValue(lastName);
            out.writeValue(address1);
            out.writeValue(address2);
            out.writeValue(city);
            out.writeValue(state);
            out.writeValue(postalCode);
            out.writeValue(countryCode);
            out.writeValue(phone);
            out.writeValue(email);
            out.writeValue(lastFourCC);
            out.writeValue(title);
            // A leading length lets the reader know whether to expect bytes; both a null and an
            // empty array are written as 0 and read back as null.
            if (cover == null || cover.length == 0) {
                out.writeInt(0);
            } else {
                out.writeInt(cover.length);
                out.writeByteArray(cover);
            }
            out.writeValue(bookType);
            out.writeValue(coverType);
            out.writeInt(numPages);
            out.writeValue(quantity);
            out.writeValue(orderTotal);
            out.writeValue(shippingTotal);
            out.writeValue(discountTotal);
            out.writeValue(discountCents);
            out.writeValue(taxTotal);
            out.writeValue(taxCents);
            out.writeValue(subTotal);
            out.writeInt(creditCardType);
            out.writeValue(couponCode);
        }

        /**
         * Android uses this creator to rebuild OrderInfo objects and arrays from a Parcel.
         */
        public static final Parcelable.Creator<OrderInfo> CREATOR = new Parcelable.Creator<OrderInfo>() {
            @Override
            public OrderInfo createFromParcel(Parcel in) {
                return new OrderInfo(in);
            }

            @Override
            public OrderInfo[] newArray(int size) {
                return new OrderInfo[size];
            }
        };

        /**
         * Reads fields in the same order writeToParcel wrote them; changing one side without the
         * other shifts every later field.
         */
        private OrderInfo(Parcel in) {
            episodeId = (String) in.readValue(String.class.getClassLoader());
            bookId = (String) in.readValue(String.class.getClassLoader());
            orderId = (String) in.readValue(String.class.getClassLoader());
            firstName = (String) in.readValue(String.class.getClassLoader());
            lastName = (String) in.readValue(String.class.getClassLoader());
            address1 = (String) in.readValue(String.class.getClassLoader());
            address2 = (String) in.readValue(String.class.getClassLoader());
            city = (String) in.readValue(String.class.getClassLoader());
            state = (String) in.readValue(String.class.getClassLoader());
            postalCode = (String) in.readValue(String.class.getClassLoader());
            countryCode = (String) in.readValue(String.class.getClassLoader());
            phone = (String) in.readValue(String.class.getClassLoader());
            email = (String) in.readValue(String.class.getClassLoader());
            lastFourCC = (String) in.readValue(String.class.getClassLoader());
            title = (String) in.readValue(String.class.getClassLoader());
            // A nonzero length sizes the buffer before readByteArray fills it.
            int len = in.readInt();
            if (len == 0) {
                cover = null;
            } else {
                cover = new byte[len];
                in.readByteArray(cover);
            }
            bookType = (String) in.readValue(String.class.getClassLoader());
            coverType = (String) in.readValue(String.class.getClassLoader());
            numPages = in.readInt();
            quantity = (String) in.readValue(String.class.getClassLoader());
            orderTotal = (String) in.readValue(String.class.getClassLoader());
            shippingTotal = (String) in.readValue(String.class.getClassLoader());
            discountTotal = (String) in.readValue(String.class.getClassLoader());
            discountCents = (String) in.readValue(String.class.getClassLoader());
            taxTotal = (String) in.readValue(String.class.getClassLoader());
            taxCents = (String) in.readValue(String.class.getClassLoader());
            subTotal = (String) in.readValue(String.class.getClassLoader());
            creditCardType = in.readInt();
            couponCode = (String) in.readValue(String.class.getClassLoader());
        }

        public OrderInfo() {
        }
    }

    /**
     * A Book with its photos split by getBookPhotos: the three cover fields may be null, and
     * photos holds pages sorted by index.
     */
    static class BookComplete extends Book {
        Photo frontCover;
        Photo backCover;
        Photo spine;
        ArrayList<Photo> photos;
    }

    /**
     * One photo row: index is negative for front cover, back cover or spine and 0 or more for
     * pages, pk stays PK_INVALID until insertPhoto succeeds, and blurbId is null until
     * setPhotoUploaded sets it.
     */
    static class Photo {
        //NOTE: This should be kept in sync with the sql schema
        long pk = PK_INVALID;
        String url;
        String blurbId;
        long bookPK;
        int index;
    }

    /**
     * One book row: pk stays PK_INVALID until insertBook succeeds and is set back to it by
     * deleteBook, and startDate decides the order used by getOldestBook.
     */
    static class Book {
        //NOTE: This should be kept in sync with the sql schema
        long pk = PK_INVALID;
        String bookId;
        String sessionId;
        String projectId;
        String episodeId;
        String coverType;
        Date startDate;
        String title;
    }
}
