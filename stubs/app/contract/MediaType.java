package contract;

/**
 * Stand-in for the photo picker's media types of AndroidX Activity 1.6+ (PickVisualMedia), which
 * the Activity version this build links (1.2.4) does not have.
 */
public abstract class MediaType {
    /** The MIME type the picker is asked for. */
    public abstract String mimeType();
}
