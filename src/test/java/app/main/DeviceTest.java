/*
 * Robolectric tests that drive MainActivity through its page bridge and check app, device,
 * network, permission, sharing, intent-launching and contact-pick methods. Each test gets a fresh
 * activity from Bridge.start in the @Before method. Synchronous methods go through the private
 * call helper, which taps first and returns the JSON reply. Methods that open a system screen are
 * sent with Bridge.send under a request id. The test answers the started intent through the shadow
 * activity, idles the main looper, and reads the answer with Bridge.reply. Events pushed to the
 * page are checked with Bridge.emitted.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    /**
     * Replaced before every test, so no state carries over between tests.
     */
    private MainActivity activity;

    @Before
    public void start() {
        activity = Bridge.start();
    }

    /**
     * A tap comes before every request because gesture-gated methods refuse calls without a fresh
     * one; GatewayTest shows the USER_GESTURE_REQUIRED answer when it is missing.
     */
    private JSONObject call(String method, String payload) throws Exception {
        Bridge.tap(activity);
        return Bridge.call(activity, method, payload);
    }


    @Test
    public void appDeviceAndNetworkInfo() throws Exception {
        // The reply must agree with the package manager's own package info, so version changes
        // need no edit here.
        JSONObject info = call("app.getInfo", "{}").getJSONObject("data");
        assertEquals("ir.sanamgallery.app", info.getString("packageName"));
        assertEquals(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName, info.getString("versionName"));
        // Exact values pin what this test environment reports; the checks that follow assert only
        // ok where the answer depends on the host, such as orientation, battery, memory or
        // storage.
        assertEquals(5, call("app.getBuildNumber", "{}").getJSONObject("data").getInt("buildNumber"));
        assertEquals("launcher", call("app.getLaunchSource", "{}").getJSONObject("data").getString("action"));
        assertEquals("light", call("device.getTheme", "{}").getJSONObject("data").getString("scheme"));
        assertTrue(call("device.getOrientation", "{}").getBoolean("ok"));
        assertTrue(call("device.isEmulator", "{}").getBoolean("ok"));
        assertEquals(35, call("device.getInfo", "{}").getJSONObject("data").getInt("sdkInt"));
        assertTrue(call("device.getTimezone", "{}").getJSONObject("data").has("timezone"));
        assertTrue(call("device.getBattery", "{}").getBoolean("ok"));
        assertTrue(call("device.getMemory", "{}").getBoolean("ok"));
        assertTrue(call("device.getStorage", "{}").getBoolean("ok"));
        assertTrue(call("network.getStatus", "{}").getJSONObject("data").has("connected"));
        assertTrue(call("network.isMetered", "{}").getBoolean("ok"));
        // The settings screen is the effect to check, so the reply is ignored and the next started
        // activity is read instead.
        call("app.openSettings", "{}");
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The manifest lets the activity enter picture-in-picture, as a device requires.
        assertTrue(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).supportsPictureInPicture());
        // Exit runs last because it finishes the activity, which the final assertion checks;
        // calling it earlier would end the activity before the other methods run.
        assertTrue(call("pip.enter", "{}").getJSONObject("data").getBoolean("entered"));
        assertTrue(call("app.restart", "{}").getJSONObject("data").getBoolean("restarted"));
        assertTrue(call("app.exit", "{}").getJSONObject("data").getBoolean("exiting"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void connectivityChangesReachThePage() {
        // Calls onLost on every network callback the activity registered. If the activity
        // registered none, the loop does nothing and the event check below fails.
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onLost(manager.getActiveNetwork());
        }
        // Only the presence of the connected key in the networkChanged payload is matched, not its
        // value.
        assertTrue(Bridge.emitted("networkChanged", "\"connected\""));
    }

    /** The system's permission prompt answers every permission it asked, as Android delivers it. */
    private void answerPermissionPrompt(int result) {
        // The names come from the intent the activity actually started for its request, so the
        // answer covers exactly what was asked. The results array has the same length, filled with
        // one outcome.
        Intent prompt = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // Permission results arrive as RESULT_OK with both extras. Idling the looper lets the
        // activity's result callback run and post its reply.
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void permissionsAreCheckedRequestedAndReported() throws Exception {
        // Before any request has been made, camera reports notRequested, which is distinct from
        // denied.
        assertEquals("notRequested", call("permissions.check", "{\"name\":\"camera\"}").getJSONObject("data").getString("status"));

        // The request opens a prompt, so it is sent asynchronously; the p1 reply exists only after
        // the prompt is answered.
        Bridge.tap(activity);
        Bridge.send(activity, "{\"requestId\":\"p1\",\"method\":\"permissions.request\",\"payload\":{\"name\":\"camera\"}}");
        ShadowLooper.idleMainLooper();
        // The shadow grant makes later permission checks see camera as granted. It is done before
        // the prompt answer so the permission state agrees with the result the callback receives.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        answerPermissionPrompt(PackageManager.PERMISSION_GRANTED);
        assertEquals("granted", Bridge.reply("p1").getJSONObject("data").getString("status"));
        assertTrue(Bridge.emitted("permissionChanged", "\"status\":\"granted\""));

        Bridge.send(activity, "{\"requestId\":\"p2\",\"method\":\"permissions.request\",\"payload\":{\"name\":\"microphone\"}}");
        ShadowLooper.idleMainLooper();
        // With no grant and a denied answer, the reply is blocked; the test pins that mapping for
        // a prompt denial.
        answerPermissionPrompt(PackageManager.PERMISSION_DENIED);
        assertEquals("blocked", Bridge.reply("p2").getJSONObject("data").getString("status"));

        // The camera grant from above still holds within this test, so getAll reports it as
        // granted.
        JSONObject all = call("permissions.getAll", "{}").getJSONObject("data");
        assertEquals("granted", all.getString("camera"));
        assertTrue(call("permissions.openSettings", "{}").getBoolean("ok"));
    }

    @Test
    public void sharingOutAndIn() throws Exception {
        // The text and the url are joined with a newline into EXTRA_TEXT. The started activity is
        // a chooser, and the send intent is carried inside it as EXTRA_INTENT.
        assertTrue(call("share.share", "{\"text\":\"Look\",\"url\":\"https://app-home.example/p/1\"}").getJSONObject("data").getBoolean("shared"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Look\nhttps://app-home.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT));
        // A payload with neither text nor url is refused.
        assertEquals("INVALID_ARGUMENT", Bridge.code(call("share.share", "{}")));

        // Another app shares into this one: the package manager finds MainActivity for text and files.
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from another app");
        PackageManager packages = activity.getPackageManager();
        // Resolving within this package proves the manifest's intent filters accept both a single
        // text share and multiple images.
        assertEquals(MainActivity.class.getName(), packages.resolveActivity(new Intent(shared).setPackage(activity.getPackageName()), 0).activityInfo.name);
        assertEquals(MainActivity.class.getName(), packages.resolveActivity(new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("image/jpeg").setPackage(activity.getPackageName()), 0).activityInfo.name);
        // Delivers the share to the running activity. It both emits shareReceived and keeps the
        // share, so share.getReceived can return it afterwards.
        Bridge.controller.newIntent(shared);
        assertTrue(Bridge.emitted("shareReceived", "from another app"));
        assertEquals("from another app", call("share.getReceived", "{}").getJSONObject("data").getJSONObject("share").getString("text"));
    }

    @Test
    public void phoneMessagesAndCalendarOpenTheirApps() throws Exception {
        // Each compose method launches another app at once. The check reads the data, extra or
        // action of the intent it started: tel: for dial, sms_body for messages, mailto: for
        // email.
        call("phone.dial", "{\"number\":\"+100\"}");
        assertEquals("tel:+100", shadowOf(activity).getNextStartedActivity().getDataString());
        call("sms.compose", "{\"number\":\"5\",\"body\":\"hi\"}");
        assertEquals("hi", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));
        call("email.compose", "{\"to\":\"a@b.example\"}");
        assertEquals("mailto:a@b.example", shadowOf(activity).getNextStartedActivity().getDataString());
        call("contacts.create", "{\"name\":\"Ann\"}");
        assertEquals("Ann", shadowOf(activity).getNextStartedActivity().getStringExtra(ContactsContract.Intents.Insert.NAME));
        call("calendar.createEvent", "{\"title\":\"Meet\"}");
        assertEquals(Intent.ACTION_INSERT, shadowOf(activity).getNextStartedActivity().getAction());
        // A calendar event without a title is refused.
        assertEquals("INVALID_ARGUMENT", Bridge.code(call("calendar.createEvent", "{}")));
    }

    @Test
    public void contactPickAnswersTheContactOrCancelled() throws Exception {
        // Contact id 9 matches the row the Contacts provider returns for any path under
        // /contacts/.
        Uri contact = Uri.parse("content://com.android.contacts/contacts/9");
        // Registering under the contacts authority routes the activity's query on the picked URI
        // to this provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");

        Bridge.tap(activity);
        Bridge.send(activity, "{\"requestId\":\"k1\",\"method\":\"contacts.pick\",\"payload\":{}}");
        ShadowLooper.idleMainLooper();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Returning the contact URI as the pick result makes the activity look the contact up, and
        // the reply carries its display name.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        ShadowLooper.idleMainLooper();
        assertEquals("Ann", Bridge.reply("k1").getJSONObject("data").getString("name"));

        Bridge.send(activity, "{\"requestId\":\"k2\",\"method\":\"contacts.pick\",\"payload\":{}}");
        ShadowLooper.idleMainLooper();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled pick with no data maps to USER_CANCELLED.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals("USER_CANCELLED", Bridge.code(Bridge.reply("k2")));
    }

    /** The device's contacts: one contact, Ann, without phone or email rows. */
    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query returns the same two columns. Only paths under /contacts/ get the single
         * row; phone or email lookups get an empty cursor.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
            if (uri.getPath().startsWith("/contacts/")) {
                rows.addRow(new Object[] {"9", "Ann"});
            }
            return rows;
        }
        /**
         * Write operations and type lookups are not used by the pick flow; they answer null or
         * zero.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
