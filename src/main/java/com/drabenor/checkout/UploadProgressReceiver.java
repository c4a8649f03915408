package com.drabenor.checkout;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drabenor.checkout.service.UploadService;

import java.util.HashMap;

/**
 * Receives the upload progress that BookService and UploadService broadcast. It keeps the last
 * progress of each book and hands each one to the listener registered for it.
 */
public class UploadProgressReceiver extends BroadcastReceiver {

    /**
     * Listener for the progress of the uploads.
     */
    public interface IProgress {
        void onUploadProgress(String bookId, Progress progress);
    }

    /**
     * The progress of one book: 0 to 1, or UploadService.UPLOAD_EXPIRED or UPLOAD_FAILED.
     */
    public static class Progress {
        public float progress;
    }

    /**
     * Shared by every receiver instance and read from other threads, so each access locks on this
     * map. The last value per book stays here until forgetProgress, so a screen opened later can
     * read it.
     */
    private static final HashMap<String, Progress> progressByBook = new HashMap<String, Progress>();

    /**
     * Only one listener at a time; registering another replaces it.
     */
    private static IProgress listener;

    public static Progress getProgress(String bookId) {
        synchronized (progressByBook) {
            return progressByBook.get(bookId);
        }
    }

    /**
     * UploadService calls this from its worker thread.
     */
    public static void forgetProgress(String bookId) {
        synchronized (progressByBook) {
            progressByBook.remove(bookId);
        }
    }

    /**
     * Sets the one listener. Null detaches it.
     */
    public static void registerForProgress(IProgress progressListener) {
        listener = progressListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String bookId = intent.getStringExtra(UploadService.EXTRA_BOOK_ID);
        Progress progress = new Progress();
        // A broadcast without the progress extra counts as 0.
        progress.progress = intent.getFloatExtra(UploadService.EXTRA_PROGRESS, 0);
        synchronized (progressByBook) {
            // Stored before the listener is told, so a failure that arrives with no listener is
            // still there for getProgress.
            progressByBook.put(bookId, progress);
        }
        if (listener != null) {
            listener.onUploadProgress(bookId, progress);
        }
    }
}
