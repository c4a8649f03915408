package com.drabenor.checkout.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.drabenor.checkout.BlurbAPI;
import com.drabenor.checkout.BlurbAPI.GenerateBBFResult;
import com.drabenor.checkout.BlurbAPI.ImageUploadResult;
import com.drabenor.checkout.EpisodeAPI;
import com.drabenor.checkout.OrderPhotoBookActivity;
import com.drabenor.checkout.R;
import com.drabenor.checkout.UnrecoverableActivity;
import com.drabenor.checkout.UploadProgressReceiver;
import com.drabenor.checkout.WebService;
import com.drabenor.checkout.service.BlurbManager.BookComplete;
import com.drabenor.checkout.service.BlurbManager.OrderInfo;
import com.drabenor.checkout.service.BlurbManager.Photo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpRetryException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;

/**
 * Upload a series of photos for a book to the server.
 */
public class UploadService extends IntentService {
	private static final String LOG_TAG = "BlurbShadowApp";
	private static final boolean DEBUG = false;
	public static final String ACTION_UPLOAD_BOOKS = "com.drabenor.checkout.service.UPLOAD_BOOKS";
	
	public static final String EXTRA_BOOK_ID = "bookId";
	public static final String EXTRA_PROGRESS = "progress";
	public static final String EXTRA_CURRENT_STEP = "currentStep";
	public static final String EXTRA_TOTAL_STEPS = "totalSteps";
	
	/**
	 * 172800 seconds is 48 hours. A book that has been stored longer than this is deleted instead
	 * of uploaded.
	 */
	private static final long UPLOAD_EXPIRE_MS = 172800 * 1000L;
	private static final long UPLOAD_EXPIRE_SECONDS = 172800L;
	
	/** 
	 *  Upload percentage shown in the UI with value of -1 means the upload expired or has no order info.
	 */
	public static final int UPLOAD_EXPIRED = -1;
	
	/** 
	 *  Upload percentage shown in the UI with value of -2 means the upload failed and we can't recover.
	 */
	public static final int UPLOAD_FAILED = -2;
	public static final int NUM_EXTRA_PHOTOS = 3;
	private NotificationManager mNotificationManager;
	/**
	 * The backoff doubles 1, 2, 4 … 256, 512 and then stays at 512 seconds, because doubling stops
	 * once the value reaches the limit.
	 */
	private static final int RETRY_LIMIT_SECONDS = 512;        // Maximum backoff in seconds between retries
	/**
	 * The backoff is shared across all books and is reset to 1 after any successful image upload
	 * or a completed book.
	 */
	private int currentRetry = 1;
	
	public UploadService() {
		super("BlurbUploadService");
		// If the process is killed mid-upload, the intent is redelivered, and the upload resumes
		// from the database. Images that already have a blurbId are skipped.
		setIntentRedelivery(true);
	}
		
	/**
	 * Upload a book made up from a list of photos.
	 */
	protected void onHandleIntent(Intent intent) {
		final String intentAction = intent.getAction();
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		if (ACTION_UPLOAD_BOOKS.equals(intentAction)) {
			BlurbManager blurbMgr = new BlurbManager(this);
			
			try {
				tryUpload(blurbMgr);
			} finally {
				// Closed even if tryUpload throws.
				blurbMgr.close();
			}
		}		
	}
	
	/**
	 * Loops until the database has no books left. Network errors and unexpected exceptions never
	 * end the loop; they only sleep and retry.
	 */
	private void tryUpload(BlurbManager blurbMgr) {
		
		// Process the oldest books first
		int nthOldest = 0;
		BookComplete book = null;
		
		// Loop until there are no books left to process
		while (true) {
			boolean networkException = false;
			boolean bookFailed = false;
			
			try {
				// Get the oldest in-progress book first
				book = blurbMgr.getOldestBook(nthOldest);
				
				if (book == null) {
					// A null result at index 0 means the table is empty. A null at a higher index
					// only means a pass over the books has finished.
					if (nthOldest == 0) {

						// No more books in the database to process.  We can now shut down and wait until another book
						// is written
						return;
					} else {

						// Go back and try the first book again as we have finished a pass on all the books
						nthOldest = 0;
						continue;
					}
				}
				
				// Wait until a network connection is available.
				bookFailed = !isNetworkAvailable(this);
				// Blocks on this book, with growing backoff, until a connection is usable.
				while (bookFailed) {
					notifyPause(book);
					snooze();
					bookFailed = !isNetworkAvailable(this);      // Retry
				}

				if (uploadExpired(book)) {
					Log.w(LOG_TAG, "UploadService.onHandleIntent book expired, deleting " + book.bookId);
					blurbMgr.deleteBook(book);
					// Passing null order info makes notifyFailure broadcast UPLOAD_EXPIRED rather
					// than UPLOAD_FAILED.
					notifyFailure(book, null);
					book = null;
					continue;
				}
				
				// Retrieve a checkout info extra so we have something to bring the user to when a book is complete
				OrderInfo orderInfo = blurbMgr.getOrderInfo(book);
				if (orderInfo == null) {

					// No order info was saved for this book so we have to error out
					Log.e(LOG_TAG, "Order info can't be found for book id " + book.bookId);
					notifyFailure(book, orderInfo);
					blurbMgr.deleteBook(book);
					book = null;
					continue;
				}
				
				// Create the pending intent whether we finished with error or not
				PendingIntent pendingIntent = getNotifyIntent(book, orderInfo, false);
				
				// Issue the initial notification with zero progress
				Notification.Builder notifyBuilder = new Notification.Builder(this)
						.setSmallIcon(R.drawable.blurb_notification)
						.setContentTitle(getString(R.string.upload_progress_title))
						.setContentText(getString(R.string.upload_progress, book.title))
						.setProgress(book.photos.size() + NUM_EXTRA_PHOTOS, 0, false);                  // Number of photos plus front, back, and spine
				if (pendingIntent != null) {
					notifyBuilder.setContentIntent(pendingIntent);
				}
				mNotificationManager.notify(book.bookId, 0, notifyBuilder.getNotification());

				// Upload to the server
				int httpStatus = uploadBook(blurbMgr, book, notifyBuilder);
				
				// Anything other than -100 or 200 keeps the book in place and retries it after a
				// backoff. The same book is fetched again because nthOldest is unchanged.
				switch (httpStatus) {
				
					// If the order can't be placed, then continue to the next book. 
					case WebService.STATUS_IMAGE_UNREADABLE:
						// -100 is handled as unrecoverable. The book, its order info and its
						// remembered progress are all dropped.
						notifyFailure(book, orderInfo);
						blurbMgr.deleteBook(book);
						blurbMgr.deleteOrderInfo(orderInfo);
						UploadProgressReceiver.forgetProgress(book.bookId);
						book = null;
						break;
						
					case HttpStatus.SC_OK:
												
						// Show user we have successfully finished and can check out
						notifyBuilder.setContentTitle(getString(R.string.upload_complete_title))
						.setContentText(getString(R.string.upload_complete, book.title))
						.setProgress(0, 0, false);
						
						// Recreate the pending intent to reflect that we successfully posted
						pendingIntent = getNotifyIntent(book, orderInfo, true);
						notifyBuilder.setContentIntent(pendingIntent).setAutoCancel(true);
						mNotificationManager.notify(book.bookId, 0, notifyBuilder.getNotification());
						// The book record itself was already deleted inside uploadBook when
						// generation succeeded. Only the order info remains to be removed here.
						blurbMgr.deleteOrderInfo(orderInfo);
						book = null;
						currentRetry = 1;
						break;						
						
					default:
						// Pause and back off before retrying the book
						notifyPause(book);
						try {
							// The backoff is capped at 512 s here, the same rule as in snooze().
							Thread.sleep(currentRetry * 1000);
							if (currentRetry < RETRY_LIMIT_SECONDS) {
								currentRetry = currentRetry * 2;
							}
						} catch (InterruptedException errSleep) {}
				}
			} catch (NoHttpResponseException errNoHttpResponse) {

				// Connection reset with no response from server
				Log.e(LOG_TAG, "UploadService.onHandleIntent: NoHTTPResponseException, retrying");
				networkException = true;
			} catch (HttpRetryException errHttpRetry) {

				// The request has to be retried
				Log.e(LOG_TAG, "UploadService.onHandleIntent: HttpRetryException, retrying");
				networkException = true;
			} catch (SocketException errConnectionReset) {
				
				// The connection dropped while sending
				Log.e(LOG_TAG, "UploadService.onHandleIntent: SocketException, retrying");
				networkException = true;
			} catch (InterruptedIOException errTimeout) {
				
				// The request timed out
				Log.e(LOG_TAG, "UploadService.onHandleIntent: InterruptedIOException, retrying");
				networkException = true;
			} catch (UnknownHostException errUnknownHost) {
				
				// The host name could not be resolved
				Log.e(LOG_TAG, "UploadService.onHandleIntent: UnknownHostException, retrying");
				networkException = true;
			} catch (Exception errOther) {
				
				// We want to keep the service running but we are going to retry the book later.
				nthOldest++;
				Log.e(LOG_TAG, "UploadService.onHandleIntent: Unhandled exception!");
				errOther.printStackTrace();
				networkException = true;
			}
			
			// Snooze before retrying
			if (networkException) {
				// book can be null when the exception came from getOldestBook itself.
				if (book != null) {
					notifyPause(book);                
				}
				snooze();
			}
		}
	}
	
	/**
	 * Snooze and increase the number of seconds we will wait until retry is allowed
	 */
	private void snooze() {
		try {
			// Sleeps before the value is doubled, so the first wait is 1 s.
			Thread.sleep(currentRetry * 1000);
		} catch  (InterruptedException errSleep) {};
		if (currentRetry < RETRY_LIMIT_SECONDS) {
			currentRetry = currentRetry * 2;
		}
	}
	
	/**
	 * We had a problem uploading the contents of the book.  Notify the user of the failure.
	 * @param orderInfo
	 */
	private void notifyFailure(BookComplete book, OrderInfo orderInfo) {
		Notification.Builder notifyBuilder = new Notification.Builder(this)
		.setSmallIcon(R.drawable.blurb_notification)
		.setContentTitle(getString(R.string.upload_fail_title))
		.setContentText(getString(R.string.upload_fail, book.title));                 
		PendingIntent pendingIntent = null;
		if (orderInfo != null) {
			pendingIntent = getFailureNotifyIntent(book, orderInfo, false);
		}
		if (pendingIntent != null) {
			notifyBuilder.setContentIntent(pendingIntent);
		}
		mNotificationManager.notify(book.bookId, 0, notifyBuilder.getNotification());
		if (orderInfo != null) {
			sendUploadProgressBroadcast(book.bookId, UPLOAD_FAILED, 0);
		} else {

			// No checkout info yet so we can't order the book
			sendUploadProgressBroadcast(book.bookId, UPLOAD_EXPIRED, 0);
		}
	}

	private void notifyPause(BookComplete book) {
		Notification.Builder notifyBuilder = new Notification.Builder(this)
		.setSmallIcon(R.drawable.blurb_notification)
		.setContentTitle(getString(R.string.upload_progress_title))
		.setContentText(getString(R.string.upload_paused, book.title));                 
		// Reuses the same tag and id, so the pause message replaces that book's progress
		// notification. It has no content intent.
		mNotificationManager.notify(book.bookId, 0, notifyBuilder.getNotification());
	}
	
	/**
	 * We should remember the intent for the notifications which bring the user to the photo book screen
	 * @param book
	 * @param orderInfo
	 * @param uploadCompleted, true if the upload is complete and created a book
	 */
	private PendingIntent getNotifyIntent(BookComplete book, OrderInfo orderInfo, boolean uploadCompleted) {
		PendingIntent pendingIntent = null;
		if (orderInfo == null) {
			Log.e(LOG_TAG, "getNotifyIntent: No order info!");
		} else {
			Intent notifyIntent = new Intent(this, OrderPhotoBookActivity.class);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			notifyIntent.putExtra(BookService.EXTRA_ORDER_INFO, orderInfo);
			notifyIntent.putExtra("uploadCompleted", uploadCompleted);
			// bookId must be numeric, as in BookService. The request code is per book, and
			// FLAG_UPDATE_CURRENT refreshes the uploadCompleted extra.
			int intentId = Integer.valueOf(book.bookId);
			pendingIntent = PendingIntent.getActivity(this, intentId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	/**
	 * We should remember the intent for the notify which brings the user to the checkout screen
	 * @param book
	 * @param orderInfo
	 */
	private PendingIntent getFailureNotifyIntent(BookComplete book, OrderInfo orderInfo, boolean uploadCompleted) {
		PendingIntent pendingIntent = null;
		if (orderInfo == null) {
			Log.e(LOG_TAG, "getFailureNotifyIntent: No order info!");
		} else {
			Intent notifyIntent = new Intent(this, UnrecoverableActivity.class);
			notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			notifyIntent.putExtra(BookService.EXTRA_ORDER_INFO, orderInfo);
			int intentId = Integer.valueOf(book.bookId);
			pendingIntent = PendingIntent.getActivity(this, intentId, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		return pendingIntent;
	}

	private boolean uploadExpired(BookComplete book) {
		Date now = new Date();
		// The age is measured from the book's startDate. For example, a book started 49 hours ago
		// is expired, while one started 47 hours ago is not.
		return ((now.getTime() - book.startDate.getTime()) > UPLOAD_EXPIRE_MS);
	}

	/** 
	 *  Upload an image to the server and record its id when it succeeds.
	 * @param blurbMgr
	 * @param sessionId
	 * @param projectId
	 * @param book
	 * @param photo
	 * @return <ImageUploadResult>
	 * @throws <Exception>
	 */                                          
	private ImageUploadResult uploadPhoto(BlurbManager blurbMgr, String sessionId, String projectId, BookComplete book, Photo photo) 
			throws ClientProtocolException, InterruptedIOException, IOException {
		ImageUploadResult imageUploadResult = BlurbAPI.postImageUpload(sessionId, projectId, photo.url);
		
		// A 200 without a photoId is neither recorded nor logged. The caller still treats it as
		// success, so the photo keeps a null blurbId.
		if (imageUploadResult.getHttpStatus() == HttpStatus.SC_OK && imageUploadResult.photoId != null) {
			blurbMgr.setPhotoUploaded(book, photo, imageUploadResult.photoId);
		} else if (imageUploadResult.getHttpStatus() != HttpStatus.SC_OK) {
			Log.w(LOG_TAG, "uploadPhoto failed for " + book.bookId + " " + photo.url + " with http status " + imageUploadResult.getHttpStatus());
		}
		return imageUploadResult;
	}
	
	/**
	 * Upload the covers, spine and photos of a book and then generate the book
	 * @param blurbMgr
	 * @param book
	 * @param notifyBuilder
	 * @return							// HTTP status
	 * @throws Exception 
	 */
	private int uploadBook(BlurbManager blurbMgr, BookComplete book, Notification.Builder notifyBuilder) throws Exception {
		Log.w(LOG_TAG, "UploadService.uploadBook starting book " + book.bookId);
		int currentStep = 0;
		int totalSteps = 0;
		// Covers and spine count as 3 steps even when absent or already uploaded. This keeps the
		// step count stable across retries.
		totalSteps = book.photos.size() + NUM_EXTRA_PHOTOS;
		
		String message = getString(R.string.notification_progress, currentStep, totalSteps);
		
		// Upload front cover
		ImageUploadResult uploadResult;
		// Images that already have a blurbId were uploaded on an earlier attempt and are skipped.
		if (book.frontCover != null && book.frontCover.blurbId == null) {
			uploadResult = uploadPhoto(blurbMgr, book.sessionId, book.projectId, book, book.frontCover);
			if (uploadResult.getHttpStatus() != HttpStatus.SC_OK) {

				// Server returned an error
				return uploadResult.getHttpStatus();
			} else {
				// Reset retry backoff since we were successful
				currentRetry = 1;
			}
		}
		// With 5 photos, totalSteps is 8, and this broadcasts 1/8 = 0.125.
		sendUploadProgressBroadcast(book.bookId, ++currentStep, totalSteps);
		message = getString(R.string.upload_progress_title) + "  " +  getString(R.string.notification_progress, currentStep, totalSteps);
		notifyBuilder.setContentTitle(message)
			.setProgress(totalSteps, currentStep, false);
		mNotificationManager.notify(book.bookId, 0, notifyBuilder.getNotification());
		
		// Upload back cover
		if (book.backCover != null && book.backCover.blurbId == null) {
			uploadResult = uploadPhoto(blurbMgr, book.sessionId, book.projectId, book, book.backCover);
			if (uploadResult.getHttpStatus() != HttpStatus.SC_OK) {

				// Server returned an error
				return uploadResult.getHttpStatus();
			} else {
				// Reset retry backoff since we were successful
				currentRetry = 1;
			}
		}
		sendUploadProgressBroadcast(book.bookId, ++currentStep, totalSteps);
		message = getString(R.string.upload_progress_title) + "  " +  getString(R.string.notification_progress, currentStep, totalSteps);
		notifyBuilder.setContentTitle(message)
			.setProgress(totalSteps, currentStep, false);
		mNotificationManager.notify(book.bookId, 0, notifyBuilder.getNotification());
		
		// Upload spine cover
		if (book.spine != null && book.spine.blurbId == null) {
			uploadResult = uploadPhoto(blurbMgr, book.sessionId, book.projectId, book, book.spine);
			if (uploadResult.getHttpStatus() != HttpStatus.SC_OK) {

				// Server returned an error
				return uploadResult.getHttpStatus();
			} else {

				// Reset retry backoff since we were successful
				currentRetry = 1;
			}
		}
		sendUploadProgressBroadcast(book.bookId, ++currentStep, totalSteps);
		message = getString(R.string.upload_progress_title) + "  " +  getString(R.string.notification_progress, currentStep, totalSteps);
		notifyBuilder.setContentTitle(message)
			.setProgress(totalSteps, currentStep, false);
		mNotificationManager.notify(book.bookId, 0, notifyBuilder.getNotification());
		
		// Upload the interior photos
		for (Photo photo : book.photos) {
			if (photo.blurbId == null) {
				uploadResult = uploadPhoto(blurbMgr, book.sessionId, book.projectId, book, photo);
				if (uploadResult.getHttpStatus() != HttpStatus.SC_OK) {

					// Server returned an error
					return uploadResult.getHttpStatus();
				} else {

					// Reset retry backoff since we were successful
					currentRetry = 1;
				}
			}
			sendUploadProgressBroadcast(book.bookId, ++currentStep, totalSteps);
			message = getString(R.string.upload_progress_title) + "  " +  getString(R.string.notification_progress, currentStep, totalSteps);
			notifyBuilder.setContentTitle(message)
				.setProgress(totalSteps, currentStep, false);
			mNotificationManager.notify(book.bookId, 0, notifyBuilder.getNotification());
		}
		
		// Generate the book -- back and front cover, spine, title and photo ids are in project.
		String blurbSpineId = "";
		if (book.spine != null) {
			blurbSpineId = book.spine.blurbId;
		}
		
		ArrayList<String> photoIds = getPhotoIds(book);
		GenerateBBFResult generateBBFResult = BlurbAPI.putGenerateBBF(book.bookId, book.sessionId, book.projectId, book.frontCover != null ? book.frontCover.blurbId : "",
				book.backCover != null ? book.backCover.blurbId : "", blurbSpineId, 
				photoIds, book.coverType);
		if (generateBBFResult.getHttpStatus() == HttpStatus.SC_OK) {
			
			// The book is created so we will delete the book upload record along with the interior photos.
			blurbMgr.deleteBook(book);
			
			// Send a broadcast that the images are complete
			ArrayList<String> photoUrls = getPhotoUrls(book);
			EpisodeAPI.sendImagesCompleteBroadcast(this, book.episodeId, book.frontCover != null ? book.frontCover.url : null, 
					book.backCover != null ? book.backCover.url : null, book.spine != null ? book.spine.url : null, photoUrls);			
			return HttpStatus.SC_OK;
		} else {
			
			// Error creating book
			return generateBBFResult.getHttpStatus();
		}
	}

	/**
	 * Collect the server ids of the interior photos for the put pdf command
	 * @param book
	 * @return
	 */
	private ArrayList<String> getPhotoIds(BookComplete book) {
		ArrayList<String> photoIdArray = new ArrayList<String>();
		for (Photo photo : book.photos) {
			photoIdArray.add(photo.blurbId);
		}
		return photoIdArray;
	}
	
	/**
	 * Return a list of photo URLs of the main photos (not front/back/spine)
	 * @param book
	 */
	private ArrayList<String> getPhotoUrls(BookComplete book) {
		ArrayList<String> photoUrlArray = new ArrayList<String>();
		for (Photo photo : book.photos) {
			photoUrlArray.add(photo.url);
		}
		return photoUrlArray;
	}

	
	/**
	 * Update the UI with the percentage uploaded.  Values less than 0 have a special meanings related to page states.
	 * @param bookId
	 * @param currentStep
	 * @param totalSteps
	 */
	private void sendUploadProgressBroadcast(String bookId, int currentStep, int totalSteps) {
		float percent;
		// Negative steps pass through unchanged as state codes (-1 expired, -2 failed).
		// Non-negative steps become a 0..1 fraction.
		if (currentStep >= 0) {
			percent = ((float) currentStep / totalSteps);
		} else {
			percent = currentStep;
		}
		Intent intent = new Intent(this, UploadProgressReceiver.class);
		intent.putExtra(EXTRA_BOOK_ID, bookId);
		intent.putExtra(EXTRA_PROGRESS, percent);
		intent.putExtra(EXTRA_CURRENT_STEP, currentStep);
		intent.putExtra(EXTRA_TOTAL_STEPS, totalSteps);
		sendBroadcast(intent);
	}

	/**
	 * Returns true if we are able to connect.  
	 * 
	 * On wifi this only requires the host to resolve; on the mobile network a route to the host is requested.
	 * 
	 * @param context
	 * @return
	 */
	private static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		boolean hasWifi = false;
		boolean hasMobile = false;
		ConnectivityManager connectivityMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityMgr != null) {
			NetworkInfo[] info = connectivityMgr.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED)	{
						if (ConnectivityManager.TYPE_WIFI == info[i].getType()) {
							hasWifi = true;
						} else if (info[i].getType() == ConnectivityManager.TYPE_MOBILE) {
							hasMobile = true;
						}
					}
				}
			}
		}	
		
		// Make sure the server host resolves and, on the mobile network, request a route to it
		if (hasMobile || hasWifi) {
			try {
				// DNS resolution of the upload host is the reachability test. A resolution failure
				// is reported as no network.
				InetAddress ipAddress = InetAddress.getByName("upload-host.example");
				if (ipAddress == null) {
					Log.w(LOG_TAG, "DNS lookup of upload-host.example failed");
				} else {
					// On wifi, resolving the host is enough. On a mobile-only connection, a route
					// to the host must also be granted.
					if (hasWifi) {
						result = true;
					} else if (hasMobile) {

						// Connect to the server over the mobile network from this point on
						byte[] addressBytes = ipAddress.getAddress();
						int address = (addressBytes[3] & 0xff) << 24 | (addressBytes[2] & 0xff) << 16 | (addressBytes[1] & 0xff) << 8 | (addressBytes[0] & 0xff);
						ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						result = mgr.requestRouteToHost(ConnectivityManager.TYPE_MOBILE, address);
					}
				}
			} catch (UnknownHostException err) {
				Log.w(LOG_TAG, "upload-host.example is unknown host");
			}
		}
		
		return result;
	}	
}
