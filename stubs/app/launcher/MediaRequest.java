package launcher;

import android.os.Build;
import android.provider.MediaStore;

import contract.MediaType;

/**
 * Stand-in for AndroidX Activity 1.6+'s PickVisualMediaRequest (see contract.PickVisualMedia):
 * what the photo picker shows and how many items it may return.
 */
public final class MediaRequest {
    /**
     * Starts null; AndroidX's request defaults to images and videos.
     */
    public MediaType mediaType;
    public int maxItems;

    /** The most items the system picker allows. */
    public static int maxItemsLimit() {
        return Build.VERSION.SDK_INT >= 33 ? MediaStore.getPickImagesMaxLimit() : Integer.MAX_VALUE;
    }
}
