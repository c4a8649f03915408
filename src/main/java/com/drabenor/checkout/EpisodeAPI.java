/*
 * Holds the intent actions, extra keys and component names shared by the episode app and the
 * checkout app, with static helpers that build those intents. launchBlurbShadowApp starts the
 * checkout activity by explicit component with the book details. The three broadcast helpers
 * report render results: IMAGE_READY_BROADCAST carries a result code of Activity.RESULT_OK or
 * RESULT_FAILED, and IMAGE_COMPLETE_BROADCAST carries the images with no result code.
 * ImagesReceiver reads the ready broadcast through the same keys, so a key or action changed here
 * must change on both sides.
 */
package com.drabenor.checkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

/**
 * Class to match the EpisodeAPI app to communicate with the shadow app.
 */
public class EpisodeAPI {

    private static final String LOG_TAG = "BlurbShadowApp";
    private static final boolean DEBUG = Configuration.ENABLE_LOG;

    /* These are the broadcast intent actions for the rendered images.
     */
    static final String IMAGE_READY_BROADCAST = "com.samsung.android.app.episodes.action.IMAGES_READY";
    /**
     * Sent by sendImagesCompleteBroadcast; ImagesReceiver.onReceive accepts only
     * IMAGE_READY_BROADCAST and logs any other action as unknown.
     */
    static final String IMAGE_COMPLETE_BROADCAST = "com.samsung.android.app.episodes.action.IMAGES_COMPLETE";

    /* These are the extras keys for communication with the shadow app.
     */
    public static final String EXTRA_EPISODE_ID = "episode_id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_COVER_URI = "cover_uri";
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_IMAGE_URIS = "image_uris";
    public static final String EXTRA_COVER_TYPE = "cover_type";
    public static final String EXTRA_BOOK_TYPE = "book_type";
    public static final String EXTRA_CURRENCY_ID = "currency_id";
    public static final String EXTRA_NUM_PAGES = "num_pages";
    public static final String EXTRA_FRONT_COVER = "front_cover";
    public static final String EXTRA_BACK_COVER = "back_cover";
    public static final String EXTRA_PAPER_TYPE = "paper_type";

    public static final String EXTRA_SPINE = "spine";

    /* This is the key for extra data passed to shadow to use a coupon code.
     */
    static final String EXTRA_COUPON_CODE = "couponCode";

    public static final String SHADOW_PACKAGE = "com.drabenor.checkout";
    public static final String SHADOW_COMPONENT = "com.drabenor.checkout.MainShadowActivity";

    public static final String EPISODE_PACKAGE = "com.drabenor.episodeapp";
    public static final String EPISODE_COMPONENT = "com.drabenor.episodeapp.ImageRequestActivity";

    /**
     * ImagesReceiver takes any result code other than Activity.RESULT_OK as a failed render, so
     * this value only needs to differ from it.
     */
    public static final int RESULT_FAILED = 1;

    public static void launchBlurbShadowApp(Context context, String episodeId, String currencyId,
            String bookType, String coverType, String title, String coverUri, String couponCode,
            String paperType) {
        Intent lIntent = new Intent();

        // Explicit package and class names address MainShadowActivity directly, so no intent
        // filter is needed to resolve it.
        lIntent.setClassName(EpisodeAPI.SHADOW_PACKAGE, EpisodeAPI.SHADOW_COMPONENT);

        lIntent.putExtra(EpisodeAPI.EXTRA_EPISODE_ID, episodeId);
        lIntent.putExtra(EpisodeAPI.EXTRA_CURRENCY_ID, currencyId);
        lIntent.putExtra(EpisodeAPI.EXTRA_BOOK_TYPE, bookType);
        lIntent.putExtra(EpisodeAPI.EXTRA_COVER_TYPE, coverType);
        lIntent.putExtra(EpisodeAPI.EXTRA_TITLE, title);
        lIntent.putExtra(EpisodeAPI.EXTRA_COVER_URI, coverUri);

        // Paper type and coupon are left out when null so the receiving side sees them as absent;
        // the other six extras are always put, even when null.
        if (paperType != null) {
            lIntent.putExtra(EpisodeAPI.EXTRA_PAPER_TYPE, paperType);
        }
        if (couponCode != null) {
            lIntent.putExtra(EpisodeAPI.EXTRA_COUPON_CODE, couponCode);
        }

        context.startActivity(lIntent);
    }

    public static void sendImagesRenderOkBroadcast(Context context, String episodeId,
            String frontCover, String backCover, String spine, ArrayList<String> photoUrls) {
        Intent lIntent = new Intent();

        lIntent.setAction(IMAGE_READY_BROADCAST);
        lIntent.putExtra(EXTRA_EPISODE_ID, episodeId);
        lIntent.putStringArrayListExtra(EXTRA_IMAGE_URIS, photoUrls);
        lIntent.putExtra(EXTRA_FRONT_COVER, frontCover);
        lIntent.putExtra(EXTRA_BACK_COVER, backCover);
        lIntent.putExtra(EXTRA_RESULT_CODE, Activity.RESULT_OK);

        // Spine is put even when null here, whereas sendImagesCompleteBroadcast adds it only when
        // non-null.
        lIntent.putExtra(EXTRA_SPINE, spine);

        context.sendBroadcast(lIntent);
    }

    public static void sendImagesRenderFailedBroadcast(Context context, String episodeId) {
        Intent lIntent = new Intent();

        lIntent.setAction(EpisodeAPI.IMAGE_READY_BROADCAST);
        lIntent.putExtra(EpisodeAPI.EXTRA_EPISODE_ID, episodeId);
        // Carries no image or cover extras, so ImagesReceiver records a failure with only the
        // episode id.
        lIntent.putExtra(EpisodeAPI.EXTRA_RESULT_CODE, EpisodeAPI.RESULT_FAILED);

        context.sendBroadcast(lIntent);
    }

    public static void sendImagesCompleteBroadcast(Context context, String episodeId,
            String frontCover, String backCover, String spine, ArrayList<String> photoUrls) {
        // Logged as a warning whatever ENABLE_LOG is, since Log.w is called directly.
        Log.w(LOG_TAG, "EpisodeAPI.sendImagesCompleteBroadcast"
                + " sending IMAGE_COMPLETE_BROADCAST " + episodeId);

        Intent lIntent = new Intent();

        lIntent.setAction(IMAGE_COMPLETE_BROADCAST);
        lIntent.putExtra(EXTRA_EPISODE_ID, episodeId);
        lIntent.putStringArrayListExtra(EXTRA_IMAGE_URIS, photoUrls);
        lIntent.putExtra(EXTRA_FRONT_COVER, frontCover);
        lIntent.putExtra(EXTRA_BACK_COVER, backCover);

        if (spine != null)
            lIntent.putExtra(EXTRA_SPINE, spine);

        context.sendBroadcast(lIntent);
    }
}
