package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;

import java.util.ArrayList;
import java.util.List;

import launcher.MediaRequest;

/**
 * Stand-in for AndroidX Activity 1.6+'s PickMultipleVisualMedia contract (see PickVisualMedia):
 * up to maxItems images or videos. The result is the picked Uris, empty when nothing was picked.
 */
public final class PickMultipleMedia extends ActivityResultContract<MediaRequest, List<Uri>> {
    @Override
    public Intent createIntent(Context context, MediaRequest request) {
        Intent intent = PickVisualMedia.intent(request);
        if (Build.VERSION.SDK_INT >= 33) {
            // No range check on maxItems, unlike AndroidX, whose multiple-media contract requires
            // more than one.
            return intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, request.maxItems);
        }
        return intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    @Override
    public List<Uri> parseResult(int resultCode, Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return uris;
        }
        if (intent.getClipData() != null) {
            for (int index = 0; index < intent.getClipData().getItemCount(); index++) {
                uris.add(intent.getClipData().getItemAt(index).getUri());
            }
        } else if (intent.getData() != null) {
            uris.add(intent.getData());
        }
        return uris;
    }
}
