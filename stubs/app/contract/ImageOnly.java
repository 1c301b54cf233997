package contract;

/**
 * Stand-in photo-picker media type (see MediaType): images.
 */
public final class ImageOnly extends MediaType {
    public static final ImageOnly INSTANCE = new ImageOnly();

    private ImageOnly() {
    }

    @Override
    public String mimeType() {
        return "image/*";
    }
}
