package contract;

/**
 * Stand-in photo-picker media type (see MediaType): videos.
 */
public final class VideoOnly extends MediaType {
    public static final VideoOnly INSTANCE = new VideoOnly();

    private VideoOnly() {
    }

    @Override
    public String mimeType() {
        return "video/*";
    }
}
