package com.drabenor.checkout.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drabenor.checkout.R;
import com.drabenor.checkout.UnrecoverableActivity;
import com.drabenor.checkout.UploadProgressReceiver;
import com.drabenor.checkout.service.BlurbManager.OrderInfo;

import java.util.ArrayList;

/**
 * Receives a finished book from the app, stores it in the local database, and then starts
 * UploadService, which does the actual upload. As an IntentService, it handles intents one at a
 * time on a worker thread.
 */
public class BookService extends IntentService {
	private static final String LOG_TAG = "BlurbShadowApp";
	private static final boolean DEBUG = false;

	public static final String ACTION_PUT_BOOK = "com.drabenor.checkout.service.PUT_BOOK";
	public static final String ACTION_TEST = "com.drabenor.checkout.service.TEST";
	
	public static final String EXTRA_BOOK_ID = "bookId";
	public static final String EXTRA_SESSION_ID = "sessionId";
	public static final String EXTRA_PROJECT_ID = "projectId";
	public static final String EXTRA_EPISODE_ID = "episodeId";
	public static final String EXTRA_TITLE = "title";                 
	public static final String EXTRA_FRONT_COVER = "frontCover";
	public static final String EXTRA_BACK_COVER = "backCover";
	public static final String EXTRA_SPINE = "spine";
	public static final String EXTRA_PHOTOS = "photos";
	public static final String EXTRA_COVER_TYPE = "coverType";
	public static final String EXTRA_ORDER_INFO = "orderInfo";
	/**
	 * INCREMENT_TEST_ID and testNum are not read anywhere in this class.
	 */
	static final int INCREMENT_TEST_ID = 100;
	static int testNum = 0;

	private NotificationManager mNotificationManager;
	
	public BookService() {
		super("BlurbBookService");
	}
	
	/**
	 * Grab image URLs and other data for a pdf book from the intent and save it to the persistent database
	 */
	protected void onHandleIntent(Intent intent) {
		// Only ACTION_PUT_BOOK is handled. Any other action, including ACTION_TEST, is ignored.
		final String intentAction = intent.getAction();
		
		if (ACTION_PUT_BOOK.equals(intentAction)) {
			// getExtras() returns null when the intent carries no extras, so every PUT_BOOK intent
			// must carry its extras.
			Bundle extras = intent.getExtras();
			BlurbManager blurbMgr = new BlurbManager(this);
			
			// Store the book metadata and urls
			String bookId = extras.getString(EXTRA_BOOK_ID);
			String sessionId = extras.getString(EXTRA_SESSION_ID);
			String projectId = extras.getString(EXTRA_PROJECT_ID);
			String episodeId = extras.getString(EXTRA_EPISODE_ID);
			String coverType = extras.getString(EXTRA_COVER_TYPE);
			
			String frontCover = extras.getString(EXTRA_FRONT_COVER);
			String backCover = extras.getString(EXTRA_BACK_COVER);
			String spine = extras.getString(EXTRA_SPINE);
			String title = extras.getString(EXTRA_TITLE);
			ArrayList<String> photos = extras.getStringArrayList(EXTRA_PHOTOS);
			// orderInfo may be null. In that case notifyFailure reports the book as expired
			// instead of failed.
			OrderInfo orderInfo = extras.getParcelable(EXTRA_ORDER_INFO);
			
			// Store the book metadata in local database
			boolean photoSuccess = blurbMgr.writeBook(bookId, sessionId, projectId, episodeId, title, coverType, frontCover, backCover, photos, spine);
			if (!photoSuccess) {
				notifyFailure(bookId, title, orderInfo);
			} else {
				// Order info is written only after the book itself was stored, so a failed book
				// write never leaves order info behind without its book.
				boolean orderInfoSuccess = blurbMgr.writeOrderInfo(orderInfo);
				if (!orderInfoSuccess) {
					notifyFailure(bookId, title, orderInfo);
				}
			}
			// Close the manager before starting the upload, so this service does not hold the
			// database while UploadService opens its own BlurbManager.
			blurbMgr.close();
			// The upload service is started even after a failure. It processes every stored book,
			// not just this one, so earlier books still get picked up.
			startUpload();
		}		
	}
	
	/**
	 * We should remember the intent for the notify which brings the user to the checkout screen
	 * @param orderInfo
	 */
	private PendingIntent getFailureNotifyIntent(String bookId, OrderInfo orderInfo, boolean uploadCompleted) {
		PendingIntent pendingIntent = null;
		if (orderInfo == null) {
			Log.e(LOG_TAG, "getFailureNotifyIntent: No order info!");
		} else {
			Intent notifyIntent = new Intent(this, UnrecoverableActivity.class);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			notifyIntent.putExtra(EXTRA_ORDER_INFO, orderInfo);
			// bookId must parse as an int, or this throws NumberFormatException. Using it as the
			// request code gives each book its own PendingIntent.
			int intentId = Integer.valueOf(bookId);
			// With FLAG_UPDATE_CURRENT, a later intent for the same book replaces the order info
			// extra instead of keeping the stale one.
			pendingIntent = PendingIntent.getActivity(this, intentId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}
	
	/**
	 * We had a problem saving the book or the order info so we need to fail the book with an unrecoverable error.
	 */
	private void notifyFailure(String bookId, String bookTitle, OrderInfo orderInfo) {
		if (mNotificationManager == null) {
			// Created lazily because only the failure path needs it.
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		Notification.Builder notifyBuilder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.blurb_notification)
				.setContentTitle(getString(R.string.upload_fail_title))
				.setContentText(getString(R.string.upload_fail, bookTitle));                 
		PendingIntent pendingIntent = null;
		if (orderInfo != null) {
			pendingIntent = getFailureNotifyIntent(bookId, orderInfo, false);
		}
		if (pendingIntent != null) {
			notifyBuilder.setContentIntent(pendingIntent);
		}
		// Uses bookId as the tag with id 0, so there is one notification per book. Later
		// notifications for that book, including UploadService's, replace this one.
		mNotificationManager.notify(bookId, 0, notifyBuilder.getNotification());
		if (orderInfo != null) {
			// UPLOAD_FAILED (-2) and UPLOAD_EXPIRED (-1) are sent in the progress field. Receivers
			// treat negative values as states rather than fractions.
			sendUploadProgressBroadcast(bookId, UploadService.UPLOAD_FAILED);
		} else {
			// No checkout info yet so we can't order the book
			sendUploadProgressBroadcast(bookId, UploadService.UPLOAD_EXPIRED);
		}
	}

	/**
	 * Update the UI with the percentage uploaded
	 * @param bookId
	 * @param percent
	 */
	private void sendUploadProgressBroadcast(String bookId, float percent) {
		Intent intent = new Intent(this, UploadProgressReceiver.class);
		intent.putExtra(UploadService.EXTRA_BOOK_ID, bookId);
		intent.putExtra(UploadService.EXTRA_PROGRESS, percent);
		sendBroadcast(intent);
	}
	
	/**
	 *  Start the upload service to pick up from local database.
	 */
	private void startUpload() {
		Intent uploadIntent = new Intent(this, UploadService.class);
		uploadIntent.setAction(UploadService.ACTION_UPLOAD_BOOKS);
		startService(uploadIntent);
	}
}
