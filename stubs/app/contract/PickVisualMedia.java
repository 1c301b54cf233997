package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;

import launcher.MediaRequest;

/**
 * Stand-in for AndroidX Activity 1.6+'s PickVisualMedia contract (absent from the Activity 1.2.4
 * this build links): the system photo picker on Android 13+, the document picker before, for one
 * image or video. The result is the picked Uri, or null when nothing was picked.
 */
public class PickVisualMedia extends ActivityResultContract<MediaRequest, Uri> {
    @Override
    public Intent createIntent(Context context, MediaRequest request) {
        return intent(request);
    }

    @Override
    public Uri parseResult(int resultCode, Intent intent) {
        // Reads only getData; AndroidX's contract falls back to the first clip-data Uri.
        return resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
    }

    static Intent intent(MediaRequest request) {
        String mimeType = request.mediaType.mimeType();
        if (Build.VERSION.SDK_INT >= 33) {
            Intent picker = new Intent(MediaStore.ACTION_PICK_IMAGES);
            return "*/*".equals(mimeType) ? picker : picker.setType(mimeType);
        }
        Intent documents = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType(mimeType);
        if ("*/*".equals(mimeType)) {
            documents.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/*", "video/*"});
        }
        return documents;
    }
}
