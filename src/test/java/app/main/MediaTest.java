/*
 * Robolectric tests for the bridge's file, media, camera, scanner, audio, location and transfer
 * methods on MainActivity. Each test starts a fresh activity and grants camera, audio and location
 * permissions up front, so no permission prompt gets in the way. Methods that open a picker are
 * sent with Bridge.open, which returns a request id. The test takes the started intent with
 * started, answers it with answer, then reads the reply for that id. Test files live in the cache
 * directory, and ContentResolver stream suppliers or small ContentProviders back the URIs that
 * pickers return.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.RecordingMediaRecorder;
import org.robolectric.shadows.ShadowLooper;

import host.Tls;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private MainActivity activity;

    @Before
    public void start() {
        activity = Bridge.start();
        // Granted on the application before any call, so permission checks pass without the prompt
        // flow that DeviceTest answers by hand.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }


    private Intent started() {
        // Removes the next started-for-result intent from the queue. Each picker request needs
        // exactly one matching call here, or later calls read the wrong intent.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent started, int resultCode, Intent data) {
        // Idling the looper lets the activity's result callback post its reply before Bridge.reply
        // reads it.
        shadowOf(activity).receiveResult(started, resultCode, data);
        ShadowLooper.idleMainLooper();
    }


    private JSONObject call(String method, String payload) throws Exception {
        Bridge.tap(activity);
        return Bridge.call(activity, method, payload);
    }

    private File file(String name, String text) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        // Writes the text as UTF-8 and replaces any earlier file with the same name.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void filesOpenOneOrSeveralOrIsCancelledAndOneAtATime() throws Exception {
        // Only one picker may be pending: a second files.open while the first waits is refused
        // with OPERATION_IN_PROGRESS.
        String one = Bridge.open(activity, "files.open", "{\"mimeTypes\":[\"text/plain\"]}");
        Intent picker = started();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("OPERATION_IN_PROGRESS", Bridge.code(Bridge.reply(Bridge.open(activity, "files.open", "{}"))));
        answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("a.txt", "A"))));
        assertTrue(Bridge.reply(one).getJSONObject("data").getString("handle").startsWith("native-file://"));

        String many = Bridge.open(activity, "files.open", "{\"multiple\":true}");
        Intent data = new Intent();
        // Several picks arrive as ClipData items rather than in the data field; two items give two
        // entries.
        data.setClipData(ClipData.newRawUri("files", Uri.fromFile(file("b.txt", "B"))));
        data.getClipData().addItem(new ClipData.Item(Uri.fromFile(file("c.txt", "C"))));
        answer(started(), Activity.RESULT_OK, data);
        assertEquals(2, Bridge.reply(many).getJSONObject("data").getJSONArray("items").length());

        String cancelled = Bridge.open(activity, "files.open", "{}");
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals("USER_CANCELLED", Bridge.code(Bridge.reply(cancelled)));
    }

    private String pickHandle(File file) throws Exception {
        return pickHandle(Uri.fromFile(file));
    }

    private String pickHandle(Uri uri) throws Exception {
        // Runs a single-file pick answered with the given URI and returns the handle the bridge
        // assigned to it.
        String id = Bridge.open(activity, "files.open", "{}");
        answer(started(), Activity.RESULT_OK, new Intent().setData(uri));
        return Bridge.reply(id).getJSONObject("data").getString("handle");
    }

    /** The document provider that backs a picked file on a device. */
    private Uri document(File file) {
        Uri uri = Uri.fromFile(file);
        // Opening this URI for writing reaches the real file. Each open builds a new
        // FileOutputStream, which truncates the file first.
        shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> {
            try {
                return new FileOutputStream(file);
            } catch (IOException e) {
                // Supplier lambdas cannot throw checked exceptions, so IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        // Opening the URI for reading also reaches the real file, with a new stream on every open.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    @Test
    public void filesAreSavedCopiedMovedAndDeleted() throws Exception {
        File target = new File(activity.getCacheDir(), "saved.txt");
        document(target);
        // Save writes the text to whatever location the save dialog returns, here the file
        // registered above.
        String save = Bridge.open(activity, "files.save", "{\"text\":\"hello\",\"name\":\"saved.txt\"}");
        answer(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertTrue(Bridge.reply(save).getBoolean("ok"));
        assertEquals("hello", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        String handle = pickHandle(target);
        assertTrue(call("files.getMetadata", "{\"handle\":\"" + handle + "\"}").getBoolean("ok"));
        File copy = new File(activity.getCacheDir(), "copy.txt");
        document(copy);
        // Copy reads the picked handle and writes to the chosen destination, so both files end up
        // holding the same text.
        String copied = Bridge.open(activity, "files.copy", "{\"handle\":\"" + handle + "\"}");
        answer(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        assertTrue(Bridge.reply(copied).getBoolean("ok"));
        assertEquals("hello", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // Move needs a document-provider URI. The docs authority serves it, and its content comes
        // from a registered input stream.
        Robolectric.setupContentProvider(Documents.class, "docs");
        Uri moved = DocumentsContract.buildDocumentUri("docs", "f1");
        shadowOf(activity.getContentResolver()).registerInputStream(moved, new java.io.ByteArrayInputStream("moved".getBytes(StandardCharsets.UTF_8)));
        String movedHandle = pickHandle(moved);
        File destination = new File(activity.getCacheDir(), "moved.txt");
        document(destination);
        String move = Bridge.open(activity, "files.move", "{\"handle\":\"" + movedHandle + "\"}");
        answer(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(destination)));
        assertTrue(Bridge.reply(move).getBoolean("ok"));
        assertEquals("moved", new String(Files.readAllBytes(destination.toPath()), StandardCharsets.UTF_8));
        // After the move the source handle no longer resolves, so its metadata lookup answers
        // FILE_NOT_FOUND.
        assertEquals("FILE_NOT_FOUND", Bridge.code(call("files.getMetadata", "{\"handle\":\"" + movedHandle + "\"}")));

        String deleted = pickHandle(DocumentsContract.buildDocumentUri("docs", "f2"));
        // Documents.delete always reports one row, so the delete succeeds.
        assertTrue(call("files.delete", "{\"handle\":\"" + deleted + "\"}").getJSONObject("data").getBoolean("deleted"));
        // A handle that was never issued fails the same way for copy and delete.
        assertEquals("FILE_NOT_FOUND", Bridge.code(call("files.copy", "{\"handle\":\"native-file://gone\"}")));
        assertEquals("FILE_NOT_FOUND", Bridge.code(call("files.delete", "{\"handle\":\"native-file://gone\"}")));
    }

    @Test
    public void aDirectoryIsOpenedAndListedInPages() throws Exception {
        Robolectric.setupContentProvider(Documents.class, "docs");
        Uri tree = DocumentsContract.buildTreeDocumentUri("docs", "root");
        String dir = Bridge.open(activity, "files.openDirectory", "{}");
        answer(started(), Activity.RESULT_OK, new Intent().setData(tree));
        JSONObject directory = Bridge.reply(dir).getJSONObject("data");
        assertEquals("directory", directory.getString("kind"));
        // A limit of 2 over three children gives two items, truncated true and nextOffset 2.
        JSONObject page = call("files.listDirectory", "{\"handle\":\"" + directory.getString("handle") + "\",\"limit\":2}").getJSONObject("data");
        assertEquals(2, page.getJSONArray("items").length());
        assertTrue(page.getBoolean("truncated"));
        assertEquals(2, page.getInt("nextOffset"));
        // A fractional limit is rejected instead of rounded.
        assertEquals("INVALID_ARGUMENT", Bridge.code(call("files.listDirectory", "{\"handle\":\"" + directory.getString("handle") + "\",\"limit\":2.5}")));
    }

    /** A document provider with one folder of three files; each can be deleted. */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) {
            // Only the document id root is a directory; every other id is plain text.
            return DocumentsContract.getDocumentId(uri).equals("root") ? DocumentsContract.Document.MIME_TYPE_DIR : "text/plain";
        }
        /**
         * Children queries always list f1 to f3 with sizes 10, 20 and 30. Any other query returns
         * an empty cursor with the same columns.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_SIZE});
            if (uri.getPath().endsWith("/children")) {
                for (int index = 1; index <= 3; index++) {
                    rows.addRow(new Object[] {"f" + index, "f" + index + ".txt", "text/plain", 10L * index});
                }
            }
            return rows;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        /**
         * Any delete reports one removed row.
         */
        @Override public int delete(Uri uri, String selection, String[] args) { return 1; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void mediaPickersAnswerPickedItems() throws Exception {
        String photo = Bridge.open(activity, "media.pickPhoto", "{}");
        Intent picker = started();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("p.jpg", "x"))));
        assertTrue(Bridge.reply(photo).getJSONObject("data").has("handle"));

        String photos = Bridge.open(activity, "media.pickPhotos", "{}");
        Intent many = new Intent();
        many.setClipData(ClipData.newRawUri("m", Uri.fromFile(file("q.jpg", "x"))));
        answer(started(), Activity.RESULT_OK, many);
        assertEquals(1, Bridge.reply(photos).getJSONObject("data").getJSONArray("items").length());

        String video = Bridge.open(activity, "media.pickVideo", "{}");
        // peek leaves the intent in the queue so that started can still take it for the answer.
        assertEquals("video/*", shadowOf(activity).peekNextStartedActivityForResult().intent.getType());
        answer(started(), Activity.RESULT_CANCELED, null);
        assertEquals("USER_CANCELLED", Bridge.code(Bridge.reply(video)));
        // maxItems 11 is rejected before any picker opens.
        assertEquals("INVALID_ARGUMENT", Bridge.code(call("media.pickImages", "{\"maxItems\":11}")));

        String limited = Bridge.open(activity, "media.pickImages", "{\"multiple\":true,\"maxItems\":3}");
        Intent few = started();
        // The requested maximum of 3 is passed to the photo picker as EXTRA_PICK_IMAGES_MAX.
        assertEquals(3, few.getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));
        answer(few, Activity.RESULT_CANCELED, null);
        assertEquals("USER_CANCELLED", Bridge.code(Bridge.reply(limited)));
    }

    @Test
    public void cameraCaptureAndScanner() throws Exception {
        String capture = Bridge.open(activity, "camera.capture", "{}");
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answers OK with no data, yet the reply still names a file starting with
        // capture-.
        answer(camera, Activity.RESULT_OK, null);
        assertTrue(Bridge.reply(capture).getJSONObject("data").getString("name").startsWith("capture-"));

        // The direct camera of this build answers cancel.
        String direct = Bridge.open(activity, "camera.capturePhoto", "{}");
        Intent intent = started();
        // Runs the direct camera activity with the very intent that was started and forwards the
        // result code it sets during create.
        Activity cameraActivity = Robolectric.buildActivity(AppNativeCameraActivity.class, intent).create().get();
        answer(intent, shadowOf(cameraActivity).getResultCode(), null);
        assertEquals("USER_CANCELLED", Bridge.code(Bridge.reply(direct)));

        String scan = Bridge.open(activity, "scanner.scanQR", "{}");
        // The scanner result carries format and value extras, which the reply copies.
        answer(started(), Activity.RESULT_OK, new Intent().putExtra("format", "QR_CODE").putExtra("value", "hello"));
        JSONObject result = Bridge.reply(scan).getJSONObject("data");
        assertEquals("QR_CODE", result.getString("format"));
        assertEquals("hello", result.getString("value"));
        assertTrue(call("scanner.startContinuous", "{}").getJSONObject("data").getBoolean("active"));
        assertTrue(call("scanner.stop", "{}").getJSONObject("data").getBoolean("stopped"));
    }

    @Test
    @Config(shadows = RecordingMediaRecorder.class)
    public void audioRecordingEndsAsAFileHandle() throws Exception {
        assertTrue(call("audio.startRecording", "{}").getJSONObject("data").getBoolean("recording"));
        JSONObject file = call("audio.stopRecording", "{}").getJSONObject("data");
        assertEquals("audio/mp4", file.getString("mimeType"));
        assertEquals(3, file.getInt("size"));
        // Stopping when nothing is recording is refused.
        assertEquals("INVALID_ARGUMENT", Bridge.code(call("audio.stopRecording", "{}")));
    }

    @Test
    public void locationAnswersAFixOrTimesOut() throws Exception {
        // With no location available, the 2000 ms timeout runs out once the looper advances 2
        // seconds.
        String slow = Bridge.open(activity, "location.getCurrentPosition", "{\"timeoutMs\":2000}");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("TIMEOUT", Bridge.code(Bridge.reply(slow)));

        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Enabling the network provider and giving it a last-known location timestamped now lets a
        // call with no timeout answer from that location.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(51.4);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        assertEquals(35.7, call("location.getCurrentPosition", "{}").getJSONObject("data").getDouble("latitude"), 0.001);
    }

    @Test
    public void downloadsAndUploads() throws Exception {
        // The download is queued with DownloadManager, and the id it returns finds the request.
        JSONObject download = call("transfers.download", "{\"url\":\"https://app-home.example/f.pdf\",\"fileName\":\"f.pdf\"}").getJSONObject("data");
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://app-home.example/f.pdf", shadowOf(shadowOf(downloads).getRequest(download.getLong("id"))).getUri().toString());
        assertEquals("running", call("transfers.status", "{\"id\":" + download.getLong("id") + "}").getJSONObject("data").getString("state"));
        assertTrue(call("transfers.cancel", "{\"id\":" + download.getLong("id") + "}").getBoolean("ok"));
        // Plain http URLs are refused.
        assertEquals("INVALID_ARGUMENT", Bridge.code(call("transfers.download", "{\"url\":\"http://app-home.example/f.pdf\"}")));

        AtomicReference<String> received = new AtomicReference<>();
        HttpsServer server = Tls.server();
        // The local HTTPS server records the upload body and answers 201 with no body.
        server.createContext("/upload", exchange -> {
            received.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        // Tls.trust is called after the server starts and before the upload begins.
        Tls.trust();
        try {
            File source = file("up.txt", "payload");
            String url = "https://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            JSONObject upload = call("transfers.upload", "{\"url\":\"" + url + "\",\"fileUri\":\"" + Uri.fromFile(source) + "\"}").getJSONObject("data");
            JSONObject status = null;
            // The upload runs on another thread, so its status is polled up to 200 times, 20 ms
            // apart (about 4 seconds), stopping at the first state other than running.
            for (int wait = 0; wait < 200; wait++) {
                status = call("transfers.uploadStatus", "{\"id\":\"" + upload.getString("id") + "\"}").getJSONObject("data");
                if (!"running".equals(status.getString("state"))) {
                    break;
                }
                Thread.sleep(20);
            }
            assertEquals("completed", status.getString("state"));
            assertEquals("payload", received.get());
        } finally {
            // The server stops even when an assertion fails.
            server.stop(0);
        }

        // download.start returns its own downloadId, and viewer.openFile opens the URL in an
        // external viewer typed application/pdf.
        assertTrue(call("download.start", "{\"url\":\"https://app-home.example/g.pdf\"}").getJSONObject("data").has("downloadId"));
        assertTrue(call("viewer.openFile", "{\"url\":\"https://app-home.example/g.pdf\"}").getBoolean("ok"));
        assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
    }
}
