package host;

import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * The device's recorder: starting it writes three bytes of audio to the output file, which
 * Robolectric's recorder leaves unwritten.
 */
@Implements(MediaRecorder.class)
public class RecordingMediaRecorder extends ShadowMediaRecorder {
    @Override
    @Implementation
    protected void start() {
        super.start();
        try (FileOutputStream output = new FileOutputStream(getOutputPath())) {
            // Three fixed bytes stand in for the recording, where a device's recorder writes
            // encoded audio in the chosen output format.
            output.write(new byte[] {1, 2, 3});
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
