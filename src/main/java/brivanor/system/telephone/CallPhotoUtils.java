/*
 * Picks one of the two sample caller photos at random for previews.
 */
package brivanor.system.telephone;

import java.util.Random;

import flash.caller.app.R;

/**
 * The sample caller photos of the caller-screen previews.
 */
public class CallPhotoUtils {
    private static final int[] PHOTOS = {R.drawable.caller_photo_1, R.drawable.caller_photo_2};

    public static int randomGetPhoto() {
        // nextInt over the array length gives each drawable equal odds.
        return PHOTOS[new Random().nextInt(PHOTOS.length)];
    }
}
