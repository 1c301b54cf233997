/*
 * Answers bridge requests for one of three groups of native methods, picked by mode: core setup
 * and capability methods, two debug info methods, or device intents for dialing, messaging, mail,
 * contacts and calendar. A caller checks supports for a method name, then calls handle, which
 * switches on the same mode. handle answers through the JsCallback, except for a contact pick that
 * starts, whose callback is stored. The host, provider and pendingContactPick fields hold
 * different types in each mode and are cast inside each branch, so a handler must be built with
 * objects that match its mode.
 */
package app.main;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.webkit.WebView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

/**
 * Native bridge capability. Mode 0 serves the core.* methods, mode 1 the debug info methods,
 * mode 2 the contacts, calendar, phone, SMS and e-mail intents.
 */
public final class NativeBridgeHandler implements NativeCapability {

    /**
     * Reported as sdkVersion by core.initialize and by the debug info response.
     */
    private static final String SDK_VERSION = "1.0.0";

    /**
     * Reported as bridgeVersion next to SDK_VERSION in the same two responses.
     */
    private static final String BRIDGE_VERSION = "1.0.0";

    /**
     * 0 selects the core methods and 1 the debug info methods; any other value, including the 2
     * set by the activity constructor, selects the intent methods.
     */
    public final int mode;
    /**
     * An AppNativeConfig in modes 0 and 1; in the intent mode, the MainActivity that starts
     * intents and reads contacts.
     */
    public final Object host;
    /**
     * An ExperienceProvider in modes 0 and 1; in the intent mode, the launcher for the contact
     * picker.
     */
    public final Object provider;
    /**
     * Holds the extra constructor argument in modes 0 and 1, which mode 1 casts to a WebView. In
     * the intent mode it starts null under the activity constructor and holds the JsCallback of an
     * open contact pick, where non-null means a pick is in progress.
     */
    public Object pendingContactPick;

    /**
     * Used for modes 0 and 1; handle casts extra to NativeWebViewClient in mode 0 and to WebView
     * in mode 1, so it must match the mode.
     */
    public NativeBridgeHandler(AppNativeConfig config, ExperienceProvider experience, Object extra, int mode) {
        this.mode = mode;
        host = config;
        provider = experience;
        pendingContactPick = extra;
    }

    /**
     * registerForActivityResult has to run before the activity is started, so this constructor
     * must be called while the activity is being created; picker results go to a JsCallback built
     * with 1 and this handler.
     */
    public NativeBridgeHandler(MainActivity activity) {
        mode = 2;
        host = activity;
        ActivityResultContracts.StartActivityForResult contract = new ActivityResultContracts.StartActivityForResult();
        provider = activity.registerForActivityResult(contract, new JsCallback(1, this));
    }

    /**
     * Turns an ISO-style timestamp into epoch milliseconds, or returns null for null, blank or
     * unparseable text. Each pattern gets a fresh SimpleDateFormat set to UTC, which keeps the
     * non-thread-safe formatter unshared and makes the zone-less last pattern read its time as
     * UTC. Example: an ending of "+05:30" is rewritten to "+0530" and matched by the second
     * pattern. parse(String) accepts trailing text, so seconds with a fraction but no offset fail
     * the first two patterns and are read by the third without the fraction.
     */
    public static Long parseDate(String value) {
        if (value != null && !value.trim().isEmpty()) {
            String trimmed = value.trim();
            // "Z" becomes "+0000" and a "+hh:mm" offset loses its colon, as the Z pattern expects
            String normalized = (trimmed.endsWith("Z") ? trimmed.substring(0, trimmed.length() - 1) + "+0000" : trimmed)
                    .replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss"};
            // Patterns run from most to least specific; the first that parses wins, and any
            // exception just moves on to the next.
            for (int index = 0; index < 3; index++) {
                String pattern = patterns[index];
                try {
                    DateFormat format = new SimpleDateFormat(pattern, Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = format.parse(normalized);
                    if (date != null) {
                        return date.getTime();
                    }
                } catch (Exception e) {}
            }
        }
        return null;
    }

    /**
     * Mode 0 claims every name with the core. prefix, including names handle does not know, which
     * then get CAPABILITY_UNAVAILABLE.
     */
    @Override
    public final boolean supports(String m) {
        switch (mode) {
            case 0:
                return m.startsWith("core.");
            case 1:
                return "debug.getCapabilities".equals(m) || "debug.getBridgeInfo".equals(m);
            default:
                return supportsDynamic(m);
        }
    }

    /**
     * Matches by prefix only, so handleDynamic answers any unknown name under these prefixes with
     * CAPABILITY_UNAVAILABLE.
     */
    private boolean supportsDynamic(String m) {
        return m.startsWith("contacts.") ||
                m.startsWith("calendar.") ||
                m.startsWith("phone.") ||
                m.startsWith("sms.") ||
                m.startsWith("email.");
    }

    /**
     * Modes 0 and 1 return after answering, and any other mode goes to handleDynamic. A
     * JSONException raised while building a result reaches the caller.
     */
    @Override
    public final void handle(NativeRequest request, JsCallback response) throws JSONException {
        switch (mode) {
            case 0: {
                    AppNativeConfig config = (AppNativeConfig) host;
                    ExperienceProvider experience = (ExperienceProvider) provider;
                    String method = request.method;
                    JSONObject payload = request.payload;
                    switch (method) {
                        // In mode 0 the third constructor argument is the controller's event channel. A missing
                        // "method" key is checked as "".
                        case "core.supports": {
                                JSONObject result = new JSONObject();
                                NativeWebViewClient bridge = (NativeWebViewClient) pendingContactPick;
                                String name = payload.optString("method", "");
                                // The flag is the result of AppNativeController.isSupported over
                                // the handlers in the controller's capability registry, reached
                                // through the NativeWebViewClient.
                                response.onResult(ResponseFactory.success(
                                        result.put("supported", AppNativeController.isSupported(bridge.controller.capabilityRegistry.handlers, name))
                                ));
                            }
                            break;
                        case "core.hasExperience": {
                                // The same flag is sent under both enabled and hasExperience; a
                                // missing key is passed as an empty string.
                                boolean enabled = experience.hasExperience(payload.optString("key", ""));
                                response.onResult(ResponseFactory.success(
                                        new JSONObject().put("enabled", enabled).put("hasExperience", enabled)
                                ));
                            }
                            break;
                        case "core.getCapabilities":
                            response.onResult(ResponseFactory.success(config.capabilityJson()));
                            break;
                        // Bundles availability, the fixed version strings, the platform, and the
                        // current capabilities and experience. The debug response in mode 1 has
                        // the same shape plus origin.
                        case "core.initialize": {
                                JSONObject result = new JSONObject();
                                result.put("available", true);
                                result.put("sdkVersion", SDK_VERSION);
                                result.put("apiVersion", "1");
                                result.put("bridgeVersion", BRIDGE_VERSION);
                                result.put("platform", "android");
                                result.put("capabilities", config.capabilityJson());
                                result.put("experience", experience.experience());
                                response.onResult(ResponseFactory.success(result));
                            }
                            break;
                        case "core.getExperience":
                            response.onResult(ResponseFactory.success(
                                    new JSONObject().put("experience", experience.experience())
                            ));
                            break;
                        default:
                            // Reached for any core. name outside the five handled here, since
                            // supports accepts the whole prefix.
                            response.onResult(ResponseFactory.error(
                                    "CAPABILITY_UNAVAILABLE",
                                    "This native method is not available.",
                                    true
                            ));
                    }
                }
                return;
            case 1: {
                    AppNativeConfig config = (AppNativeConfig) host;
                    // With debug off the call fails with CAPABILITY_DISABLED and a false flag,
                    // where the other errors in this class pass true.
                    if (!config.debug) {
                        response.onResult(ResponseFactory.error(
                                "CAPABILITY_DISABLED",
                                "Debug APIs are not available in this build.",
                                false
                        ));
                    } else {
                        // String.valueOf turns a WebView with no URL into the text "null" rather
                        // than leaving origin out.
                        response.onResult(ResponseFactory.success(new JSONObject()
                                .put("available", true)
                                .put("sdkVersion", SDK_VERSION)
                                .put("apiVersion", "1")
                                .put("bridgeVersion", BRIDGE_VERSION)
                                .put("platform", "android")
                                .put("capabilities", config.capabilityJson())
                                .put("experience", ((ExperienceProvider) provider).experience())
                                .put("origin", String.valueOf(((WebView) pendingContactPick).getUrl()))));
                    }
                }
                return;
            default:
                handleDynamic(request, response);
        }
    }

    /**
     * Checks the payload for each intent method, builds the intent and passes it to launchIntent,
     * which sends the response. Only phone.dial and calendar.createEvent have required fields;
     * contacts.pick uses the activity-result launcher instead.
     */
    private void handleDynamic(NativeRequest request, JsCallback response) throws JSONException {
        String method = request.method;
        JSONObject payload = request.payload;

        switch (method) {
            case "phone.dial": {
                    // A blank or missing number is rejected before any intent is built;
                    // ACTION_DIAL only fills in the dialer and places no call.
                    String number = payload.optString("number", "").trim();
                    if (number.isEmpty()) {
                        response.onResult(ResponseFactory.error(
                                "INVALID_ARGUMENT",
                                "A phone number is required.",
                                true
                        ));
                        break;
                    }
                    launchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), response);
                }
                break;
            case "sms.compose": {
                    String number = payload.optString("number", "").trim();
                    // An empty number still opens the composer, using the bare smsto: scheme so
                    // the user chooses the recipient.
                    Intent intent = new Intent(
                            Intent.ACTION_SENDTO,
                            Uri.parse(number.isEmpty() ? "smsto:" : "smsto:" + number)
                    );
                    // has checks presence only, so a body given as an empty string is still added,
                    // and optString turns a non-string body into its text.
                    if (payload.has("body"))
                        intent.putExtra("sms_body", payload.optString("body"));
                    launchIntent(intent, response);
                }
                break;
            case "email.compose": {
                    // A missing or blank to gives a bare mailto: URI, and the user picks the
                    // recipient.
                    Uri uri = Uri.parse("mailto:" + payload.optString("to", "").trim());
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    if (payload.has("subject"))
                        intent.putExtra(Intent.EXTRA_SUBJECT, payload.optString("subject"));
                    if (payload.has("body"))
                        intent.putExtra(Intent.EXTRA_TEXT, payload.optString("body"));
                    launchIntent(intent, response);
                }
                break;
            case "contacts.create": {
                    // Each field is added only when its key is present, so an empty payload opens
                    // a blank new-contact form.
                    Intent intent = new Intent(Intent.ACTION_INSERT)
                            .setType(ContactsContract.Contacts.CONTENT_TYPE);
                    if (payload.has("name"))
                        intent.putExtra(ContactsContract.Intents.Insert.NAME, payload.optString("name"));
                    if (payload.has("phone")) {
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, payload.optString("phone"));
                    }
                    if (payload.has("email")) {
                        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, payload.optString("email"));
                    }
                    launchIntent(intent, response);
                }
                break;
            case "calendar.createEvent": {
                    // The title is the only required field; a blank one is rejected before any
                    // intent is built.
                    String title = payload.optString("title", "").trim();
                    if (title.isEmpty()) {
                        response.onResult(ResponseFactory.error(
                                "INVALID_ARGUMENT",
                                "An event title is required.",
                                true
                        ));
                        break;
                    }
                    Intent intent = new Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.Events.TITLE, title);
                    
                    if (payload.has("description"))
                        intent.putExtra(
                                CalendarContract.Events.DESCRIPTION,
                                payload.optString("description")
                        );
                    if (payload.has("location"))
                        intent.putExtra(
                                CalendarContract.Events.EVENT_LOCATION,
                                payload.optString("location")
                        );
                    
                    // optString without a default gives an empty string for a missing key, which
                    // parseDate maps to null, so a missing or unparseable time is left out of the
                    // intent.
                    Long start = parseDate(payload.optString("startAt"));
                    Long end = parseDate(payload.optString("endAt"));
                    
                    if (start != null) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
                    if (end != null) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
                    
                    launchIntent(intent, response);
                }
                break;
            case "contacts.pick":
                // Only one pick may be open at a time; a second request is refused while the
                // stored callback is still set.
                if (pendingContactPick != null) {
                    response.onResult(ResponseFactory.error(
                            "OPERATION_IN_PROGRESS",
                            "Another contact picker is already active.",
                            true
                    ));
                    break;
                }
                // Set before launching, so a second pick is already refused during the launch;
                // when the launch succeeds, no response is sent from here.
                pendingContactPick = response;
                try {
                    ((ActivityResultLauncher<Intent>) provider).launch(
                            new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                    );
                } catch (Exception e) {
                    // Cleared on failure so the next contacts.pick is not refused as already in
                    // progress.
                    pendingContactPick = null;
                    response.onResult(ResponseFactory.error(
                            "CAPABILITY_UNAVAILABLE",
                            "No contact picker is available.",
                            true
                    ));
                }
                break;
            default:
                response.onResult(ResponseFactory.error(
                        "CAPABILITY_UNAVAILABLE",
                        "This native method is not available.",
                        true
                ));
        }
    }

    /**
     * Sends opened true as soon as startActivity returns, which means the intent was handed off,
     * not that the user finished anything. Any exception, such as no app handling the intent,
     * becomes CAPABILITY_UNAVAILABLE.
     */
    public void launchIntent(Intent intent, JsCallback response) {
        try {
            MainActivity activity = (MainActivity) host;
            activity.startActivity(intent);
            response.onResult(ResponseFactory.success(new JSONObject().put("opened", true)));
        } catch (Exception e) {
            response.onResult(ResponseFactory.error(
                    "CAPABILITY_UNAVAILABLE",
                    "No compatible app is available.",
                    true
            ));
        }
    }

    /**
     * Builds a JSON contact from a picked contact URI: name and id from the first row, then the
     * first phone number and the first e-mail address stored under that id. A field whose row or
     * column is missing is left out, so an unreadable URI gives an empty object, and a contact
     * with several numbers or addresses returns one of each.
     */
    public JSONObject readContact(Uri uri) throws JSONException {
        JSONObject contact = new JSONObject();
        
        MainActivity activity = (MainActivity) host;
        ContentResolver resolver = activity.getContentResolver();
        String id = null;
        
        // try-with-resources skips close when the query returns null, and the null check below
        // keeps moveToFirst off a null cursor.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                
                if (nameIndex >= 0)
                    contact.put("name", cursor.getString(nameIndex));
                
                if (idIndex >= 0)
                    id = cursor.getString(idIndex);
            }
        }

        // Phone numbers and e-mail addresses are found by contact id, so without an id neither
        // lookup runs.
        if (id != null) {
            // The id is bound as a selection argument to the ? placeholder instead of being
            // spliced into the query text.
            try (Cursor phone = resolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    new String[]{id},
                    null
            )) {
                if (phone != null && phone.moveToFirst()) {
                    int phoneIndex = phone.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                    );
                    if (phoneIndex >= 0) contact.put("phone", phone.getString(phoneIndex));
                }
            }
            
            try (Cursor email = resolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
                    new String[]{id},
                    null
            )) {
                if (email != null && email.moveToFirst()) {
                    int emailIndex = email.getColumnIndex(
                            ContactsContract.CommonDataKinds.Email.ADDRESS
                    );
                    
                    if (emailIndex >= 0)
                        contact.put("email", email.getString(emailIndex));
                }
            }
        }
        
        return contact;
    }

}
