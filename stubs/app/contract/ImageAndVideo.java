package contract;

/**
 * Stand-in photo-picker media type (see MediaType): images and videos.
 */
public final class ImageAndVideo extends MediaType {
    public static final ImageAndVideo INSTANCE = new ImageAndVideo();

    private ImageAndVideo() {
    }

    @Override
    public String mimeType() {
        return "*/*";
    }
}
