/*
 * Keeps the most recent image render result in one static slot: onReceive overwrites it on every
 * IMAGE_READY_BROADCAST, success or failure. getRenderedImages hands it out only to a caller
 * asking for the same episode id. A newer broadcast for another episode replaces the older one,
 * and forgetRenderedImages empties the slot.
 */
package com.drabenor.checkout;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

/*
 * This class is a receiver for the broadcast sent by EpisodeAPI with the rendered images.
 * It keeps the latest result (cover and list of images) for the checkout app.
 */
public class ImagesReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = "BlurbShadowApp";

    static class RenderedImages {
        String episodeId;
        ArrayList<String> imageList;
        String frontCover;
        String backCover;
        String spine;
        boolean renderFailed;
    }

    private static RenderedImages renderedImages;

    /**
     * episodeId must be non-null since equals is called on it; an empty slot or a different
     * episode yields null, the latter with a warning.
     */
    static RenderedImages getRenderedImages(String episodeId) {
        RenderedImages retVal = null;
        if (renderedImages != null) {
            if (episodeId.equals(renderedImages.episodeId)) {
                retVal = renderedImages;
            } else {
                Log.w(LOG_TAG, "getRenderedImages: wanted episodeId=" + episodeId + ", have="
                        + renderedImages.episodeId);
            }
        }

        return retVal;
    }

    static void forgetRenderedImages() {
        renderedImages = null;
    }

    /**
     * Replaces the slot whatever episode it held, and returns the new record so the caller can log
     * from it.
     */
    private static RenderedImages putImagesResult(String episodeId, String frontCover,
            String backCover, String spine, ArrayList<String> photos, boolean failed) {
        RenderedImages images = new RenderedImages();

        images.episodeId = episodeId;
        images.imageList = photos;
        images.frontCover = frontCover;
        images.backCover = backCover;
        images.spine = spine;
        images.renderFailed = failed;

        renderedImages = images;

        return images;
    }

    /* Called when the broadcast is sent out. */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (EpisodeAPI.IMAGE_READY_BROADCAST.equals(intent.getAction())) {
            // A broadcast without the result code reads as -999, which is not RESULT_OK, so it is
            // stored as a failure.
            int resultCode = intent.getIntExtra(EpisodeAPI.EXTRA_RESULT_CODE, -999);

            if (resultCode == Activity.RESULT_OK) {
                putImagesResult(intent.getStringExtra(EpisodeAPI.EXTRA_EPISODE_ID),
                        intent.getStringExtra(EpisodeAPI.EXTRA_FRONT_COVER),
                        intent.getStringExtra(EpisodeAPI.EXTRA_BACK_COVER),
                        intent.getStringExtra(EpisodeAPI.EXTRA_SPINE),
                        intent.getStringArrayListExtra(EpisodeAPI.EXTRA_IMAGE_URIS), false);

            } else {
                // The failure record keeps only the episode id; covers, spine and image list stay
                // null and renderFailed is true.
                RenderedImages images = putImagesResult( intent.getStringExtra(EpisodeAPI.EXTRA_EPISODE_ID), null, null, null, null, true);
                Log.w(LOG_TAG, "ImagesReceiver Image render failed episode=" + images.episodeId);
            }
        } else {
            Log.e(LOG_TAG, "ImagesReceiver Unknown broadcast");
        }
    }

}
