package host;

import org.robolectric.annotation.Implements;

/**
 * Robolectric's own shadow of a tag technology only flags connect() and never asks the tag;
 * this empty shadow replaces it, so the platform's connect, read and write reach the tag service
 * (NdefTag) as on a device. Installed through robolectric.properties.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class TagTechnologyShadow {
}
