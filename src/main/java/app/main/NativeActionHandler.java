/*
 * Executes web-page bridge requests on the Android host. Each public method reads a JSON payload,
 * validates it, acts on the activity, its window, the WebView or a system service, and answers
 * through the given ResponseSender with ResponseFactory.success or ResponseFactory.error.
 * Validation failures send an error and return early, so each path sends at most one immediate
 * reply. Pickers, dialogs, biometric prompts and snackbars with actions instead pass the sender to
 * listeners that answer later. The loading dialog fields are shared by showLoading and
 * updateProgress, and every secure storage method reopens the same encrypted preferences file
 * through createSecurePreferences.
 */
package app.main;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.CompositeDateValidator;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.DateValidatorPointForward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import ir.sanamgallery.app.R;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import javax.crypto.KeyGenerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import updates.UpdateManager;

public final class NativeActionHandler {
    /**
     * Raw set of bridge action names, filled once by the static initializer when the class loads;
     * being a set, a name listed twice has no effect.
     */
    public static final HashSet allowedActions = new HashSet();
    /**
     * The one loading dialog currently open, or null; showLoading replaces it and updateProgress
     * reads it to decide whether it can update in place.
     */
    public AlertDialog progressDialog;
    /**
     * Bar hosted inside progressDialog; showLoading creates it indeterminate and updateProgress
     * switches it to a 0 to 100 value.
     */
    public ProgressBar progressBar;
    /**
     * This class only increments it, once per showLoading call, including the call updateProgress
     * makes when no dialog is open.
     */
    public int loadingRequests;
    public final MainActivity activity;
    public final WebView webView;
    public final ExperienceProvider experienceConfig;
    public final AppNativeShellCoordinator shellCoordinator;
    public final UiHandler nativeEvents;
    public final SystemInfoModule bridgeService;
    public final AppVersionStore dispatcher;
    public final UsbTransport mediaController;
    public final AppVersionStore secondaryDispatcher;

    public final void configureAppBar(JSONObject payload, ResponseSender sender) throws JSONException {
        JSONObject config = new JSONObject();
        // A "visible" key wins over "enabled", and "enabled" defaults to true: {"enabled":false}
        // hides the bar, {} shows it, and {"visible":false,"enabled":true} hides it.
        boolean visible = payload.has("visible") ? payload.optBoolean("visible") : payload.optBoolean("enabled", true);
        // The coordinator receives the flag under the key backButton, while the reply echoes it
        // back as visible.
        config.put("backButton", visible);
        this.shellCoordinator.configureAppBar(config);
        JSONObject result = new JSONObject();
        result.put("visible", visible);
        sender.send(ResponseFactory.success(result));
    }

    public final void getOfflineStatus(ResponseSender sender) throws JSONException {
        JSONObject result = new JSONObject();
        boolean online = this.activity.isNetworkAvailable();
        result.put("online", online);
        // Adds errorType and canRetry only when something is wrong. No network gives errorType
        // offline. A network with the activity's error panel at visibility 0 (View.VISIBLE) gives
        // errorType page. With network and no visible panel, the reply holds only online true.
        if (!online || (this.activity.errorPanel != null && this.activity.errorPanel.getVisibility() == 0)) {
            result.put("errorType", online ? "page" : "offline");
            result.put("canRetry", true);
        }
        sender.send(ResponseFactory.success(result));
    }

    public final void getSafeAreaInsets(ResponseSender sender) throws JSONException {
        Insets insets = this.shellCoordinator.safeAreaInsets();
        // Coordinator insets are physical pixels; dividing by display density gives
        // density-independent units for the page, e.g. a 72 px top inset at density 3.0 is
        // reported as 24.0.
        float density = this.activity.getResources().getDisplayMetrics().density;
        JSONObject result = new JSONObject();
        result.put("top", insets.top / density);
        result.put("right", insets.right / density);
        result.put("bottom", insets.bottom / density);
        result.put("left", insets.left / density);
        sender.send(ResponseFactory.success(result));
    }

    public final void setKeyboardResizeMode(JSONObject payload, ResponseSender sender) throws JSONException {
        // Trimmed and lower-cased with Locale.US, so " Pan " matches pan whatever the device
        // language is.
        String mode = payload.optString("mode", "resize").trim().toLowerCase(Locale.US);
        byte modeIndex = -1;
        switch (mode) {
            case "nothing":
                modeIndex = 0;
                break;
            case "pan":
                modeIndex = 1;
                break;
            case "resize":
                modeIndex = 2;
                break;
        }
        // Index 0 selects 48 (SOFT_INPUT_ADJUST_NOTHING), index 1 selects 32 (ADJUST_PAN), and
        // both 2 and the -1 left by an unrecognised name select 16 (ADJUST_RESIZE); e.g. "zoom"
        // keeps -1 and ends up as resize.
        int softInputMode = modeIndex != 0 ? modeIndex != 1 ? 16 : 32 : 48;
        // OR-ing in 2 (SOFT_INPUT_STATE_HIDDEN) keeps the keyboard hidden when the window gains
        // focus; the call replaces any earlier soft-input flags on the window.
        this.activity.getWindow().setSoftInputMode(softInputMode | 2);
        JSONObject result = new JSONObject();
        // Unknown modes fall back to resize and are reported as such.
        result.put("mode", modeIndex == 0 || modeIndex == 1 ? mode : "resize");
        sender.send(ResponseFactory.success(result));
    }

    public final void configureStatusBar(JSONObject payload, ResponseSender sender) throws JSONException {
        Window window = this.activity.getWindow();
        View decorView = this.activity.getWindow().getDecorView();
        // The insets controller picks the implementation for the running platform level.
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        String style = payload.optString("style", "default");
        // Style light turns the light-appearance flag off so the status bar icons are drawn light,
        // dark turns it on for dark icons, and any other style leaves the current appearance as it
        // is.
        if ("light".equals(style)) {
            controller.setAppearanceLightStatusBars(false);
        } else if ("dark".equals(style)) {
            controller.setAppearanceLightStatusBars(true);
        }
        // An unparsable color string makes Color.parseColor throw; the exception is swallowed, so
        // the reply still says configured true.
        if (payload.has("background")) {
            try {
                this.activity.getWindow().setStatusBarColor(Color.parseColor(payload.optString("background")));
            } catch (Exception ignored) {
            }
        }
        // Runs after the background step, so transparent true overrides a background color given
        // in the same payload; color 0 is fully transparent.
        if (payload.optBoolean("transparent", false)) {
            this.activity.getWindow().setStatusBarColor(0);
        }
        JSONObject result = new JSONObject();
        result.put("configured", true);
        sender.send(ResponseFactory.success(result));
    }

    public final void configureNavigationBar(JSONObject payload, ResponseSender sender) throws JSONException {
        Window window = this.activity.getWindow();
        View decorView = this.activity.getWindow().getDecorView();
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, decorView);
        String style = payload.optString("style", "default");
        // Same style mapping as the status bar, applied to the navigation bar icons; here there is
        // no transparent option, only a background whose parse errors are ignored.
        if ("light".equals(style)) {
            controller.setAppearanceLightNavigationBars(false);
        } else if ("dark".equals(style)) {
            controller.setAppearanceLightNavigationBars(true);
        }
        if (payload.has("background")) {
            try {
                this.activity.getWindow().setNavigationBarColor(Color.parseColor(payload.optString("background")));
            } catch (Exception ignored) {
            }
        }
        JSONObject result = new JSONObject();
        result.put("configured", true);
        sender.send(ResponseFactory.success(result));
    }

    public final void getDeviceLocale(ResponseSender sender) throws JSONException {
        // Takes the first entry of the configuration's locale list, which is the user's top
        // preference.
        Locale locale = this.activity.getResources().getConfiguration().getLocales().get(0);
        JSONObject result = new JSONObject();
        result.put("language", locale.getLanguage());
        result.put("region", locale.getCountry());
        // Region may be an empty string for a language-only locale; direction is rtl only when the
        // layout direction equals 1 (View.LAYOUT_DIRECTION_RTL).
        result.put("direction", TextUtils.getLayoutDirectionFromLocale(locale) == 1 ? "rtl" : "ltr");
        sender.send(ResponseFactory.success(result));
    }

    public final void protectSecret(JSONObject payload, ResponseSender sender) {
        String secret = payload.optString("secret", "");
        // Accepts 1 to 8192 characters; an absent secret reads as the empty string and is rejected
        // with the same error.
        if (secret.isEmpty() || secret.length() > 8192) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A valid secret is required.", true));
            return;
        }
        // A random UUID in the key means each call writes a new entry instead of overwriting an
        // earlier protected secret.
        String key = "biometric_secret_" + UUID.randomUUID();
        // The write is wrapped in SecureStorageRunnable and passed to authenticateBiometric
        // instead of being run here, so this method sends no reply itself.
        this.authenticateBiometric(new SecureStorageRunnable(this, key, secret, sender, 1), sender);
    }

    public final void authenticateBiometric(Runnable onSuccess, ResponseSender sender) {
        // The main executor delivers the prompt's callbacks on the UI thread, where the callback
        // may touch views and send the reply.
        Executor executor = ContextCompat.getMainExecutor(this.activity);
        BiometricPrompt prompt = new BiometricPrompt(
            this.activity,
            executor,
            new BiometricAuthCallback(onSuccess, sender));
        BiometricPrompt.PromptInfo.Builder info = new BiometricPrompt.PromptInfo.Builder();
        info.setTitle(this.activity.getString(R.string.native_biometric_reason));
        // Allows strong biometrics or the device PIN, pattern or password. No negative button text
        // is set, which the library requires whenever device credential is allowed.
        info.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
        prompt.authenticate(info.build());
    }

    public final void enterPictureInPicture(ResponseSender sender) throws JSONException {
        // Picture-in-picture needs API level 26. Below that level, or when the activity refuses to
        // enter the mode, the same CAPABILITY_UNAVAILABLE error is sent.
        if (Build.VERSION.SDK_INT >= 26) {
            PictureInPictureParams params = new PictureInPictureParams.Builder().build();
            if (this.activity.enterPictureInPictureMode(params)) {
                JSONObject result = new JSONObject();
                result.put("entered", true);
                sender.send(ResponseFactory.success(result));
                return;
            }
        }
        sender.send(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "Picture-in-picture is not supported on this device.", true));
    }

    public final void setSecureItem(JSONObject payload, ResponseSender sender) {
        String key = payload.optString("key", "").trim();
        // The trimmed key must be 1 to 128 characters. The value may be empty but is capped at
        // 8192 characters.
        if (key.isEmpty() || key.length() > 128) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A valid secure storage key is required.", true));
            return;
        }
        String value = payload.optString("value", "");
        if (value.length() > 8192) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "The secure storage value is too large.", true));
            return;
        }
        // With biometricRequired, the write waits behind authenticateBiometric; otherwise it
        // happens at once in storeSecureValue.
        if (payload.optBoolean("biometricRequired", false)) {
            this.authenticateBiometric(new SecureStorageRunnable(this, key, value, sender, 0), sender);
            return;
        }
        this.storeSecureValue(key, value, sender);
    }

    /**
     * apply updates the in-memory map and persists in the background, so stored true is sent
     * before the value reaches disk. Any exception while opening the key store or the encrypted
     * file, or while building the reply, becomes the generic NATIVE_ERROR without detail.
     */
    public final void storeSecureValue(String key, String value, ResponseSender sender) {
        try {
            SharedPreferences.Editor editor = (SharedPreferences.Editor)
                this.createSecurePreferences().edit();
            editor.putString(key, value);
            editor.apply();
            JSONObject result = new JSONObject();
            result.put("stored", true);
            sender.send(ResponseFactory.success(result));
        } catch (Exception exception) {
            sender.send(
                ResponseFactory.error("NATIVE_ERROR", "Secure storage is not available.", true));
        }
    }

    public final void getSecureItem(JSONObject payload, ResponseSender sender) {
        String key = payload.optString("key", "").trim();
        // Unlike setSecureItem, only emptiness of the trimmed key is checked; there is no length
        // limit on reads.
        if (key.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A secure storage key is required.", true));
            return;
        }
        if (payload.optBoolean("biometricRequired", false)) {
            this.authenticateBiometric(new SecretRunnable(this, key, sender, 0), sender);
            return;
        }
        this.readSecureValue(key, sender);
    }

    public final void readSecureValue(String key, ResponseSender sender) {
        try {
            Object value = this.createSecurePreferences().getString(key, null);
            JSONObject result = new JSONObject();
            // A missing entry reads as null and is sent as JSON null, so the page can tell an
            // absent key from a stored empty string.
            result.put("value", value == null ? JSONObject.NULL : value);
            sender.send(ResponseFactory.success(result));
        } catch (Exception exception) {
            sender.send(
                ResponseFactory.error("NATIVE_ERROR", "Secure storage is not available.", true));
        }
    }

    public final void removeSecureItem(JSONObject payload, ResponseSender sender) {
        String key = payload.optString("key", "").trim();
        // A key that was never stored still gets removed true, because removing an absent entry is
        // not an error.
        if (key.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A secure storage key is required.", true));
            return;
        }
        try {
            SharedPreferences.Editor editor = (SharedPreferences.Editor)
                this.createSecurePreferences().edit();
            editor.remove(key);
            editor.apply();
            JSONObject result = new JSONObject();
            result.put("removed", true);
            sender.send(ResponseFactory.success(result));
        } catch (Exception exception) {
            sender.send(
                ResponseFactory.error("NATIVE_ERROR", "Secure storage is not available.", true));
        }
    }

    /**
     * Clears every entry in the encrypted file, including the UUID-keyed entries written by
     * protectSecret.
     */
    public final void clearSecureStorage(ResponseSender sender) {
        try {
            SharedPreferences.Editor editor = (SharedPreferences.Editor)
                this.createSecurePreferences().edit();
            editor.clear();
            editor.apply();
            JSONObject result = new JSONObject();
            result.put("cleared", true);
            sender.send(ResponseFactory.success(result));
        } catch (Exception exception) {
            sender.send(
                ResponseFactory.error("NATIVE_ERROR", "Secure storage is not available.", true));
        }
    }

    /**
     * EncryptedSharedPreferences in appnative_secure_storage: AES256-SIV keys and AES256-GCM
     * values under the master key _androidx_security_master_key_ in the Android key store.
     */
    public final SharedPreferences createSecurePreferences() throws IOException, GeneralSecurityException {
        // Rebuilt on every call. The alias must stay equal to MasterKey's default alias, because
        // MasterKey.Builder rejects a spec whose alias differs from the builder's. Purpose 3 is
        // encrypt plus decrypt, with a 256-bit key used in GCM mode without padding.
        KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
            "_androidx_security_master_key_",
            3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .build();
        Context context = this.activity.getApplicationContext();
        // Uses the application context so the preferences and key access do not hold on to the
        // activity.
        MasterKey masterKey = new MasterKey.Builder(context).setKeyGenParameterSpec(keySpec).build();
        return EncryptedSharedPreferences.create(
            context,
            "appnative_secure_storage",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    }

    public final void setSelectedTab(JSONObject payload, ResponseSender sender) throws JSONException {
        // Reads tabId and falls back to id; a missing or blank result is rejected before the
        // coordinator is called.
        String tabId = payload.optString("tabId", payload.optString("id", "")).trim();
        if (tabId.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A tab id is required.", true));
            return;
        }
        this.shellCoordinator.setSelectedTab(tabId);
        JSONObject result = new JSONObject();
        result.put("selected", true);
        sender.send(ResponseFactory.success(result));
    }

    public final void setTabBadge(JSONObject payload, ResponseSender sender) throws JSONException {
        String tabId = payload.optString("tabId", payload.optString("id", "")).trim();
        if (tabId.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A tab id is required.", true));
            return;
        }
        // count wins when present, and a non-integer count gives 0 through optInt. Otherwise text
        // is parsed: "7" becomes 7, "new" becomes 1, and blank text leaves 0.
        int badge = 0;
        if (payload.has("count")) {
            badge = payload.optInt("count", 0);
        } else {
            String text = payload.optString("text", "");
            if (text != null && !text.trim().isEmpty()) {
                // Non-numeric text still shows a badge of one.
                badge = 1;
                try {
                    badge = Integer.parseInt(text.trim());
                } catch (Exception ignored) {
                }
            }
        }
        this.shellCoordinator.setTabBadge(tabId, badge);
        JSONObject result = new JSONObject();
        result.put("applied", true);
        sender.send(ResponseFactory.success(result));
    }

    public final void clearTabBadge(JSONObject payload, ResponseSender sender) throws JSONException {
        // Uses the same tabId-then-id lookup as the other tab actions.
        String tabId = payload.optString("tabId", payload.optString("id", "")).trim();
        if (tabId.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A tab id is required.", true));
            return;
        }
        this.shellCoordinator.clearTabBadge(tabId);
        JSONObject result = new JSONObject();
        result.put("cleared", true);
        sender.send(ResponseFactory.success(result));
    }

    public final void showSelectPicker(JSONObject payload, ResponseSender sender) {
        JSONArray items = payload.optJSONArray("items");
        if (items == null || items.length() == 0) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "At least one select item is required.", true));
            return;
        }
        // Parallel arrays keep each label at the same index as its value. A non-object item
        // becomes an empty value and label, and a missing label falls back to the value.
        CharSequence[] labels = new CharSequence[items.length()];
        String[] values = new String[items.length()];
        String selectedValue = payload.optString("value", "");
        int selectedIndex = -1;
        for (int index = 0; index < items.length(); ++index) {
            JSONObject item = items.optJSONObject(index);
            values[index] = item == null ? "" : item.optString("value", "");
            labels[index] = item == null ? values[index] : item.optString("label", values[index]);
            // Because the loop keeps overwriting, the last matching item is preselected. An empty
            // payload value matches nothing and leaves -1, which shows no checked row.
            if (!selectedValue.isEmpty() && selectedValue.equals(values[index])) {
                selectedIndex = index;
            }
        }
        // DialogClickHandler and CancelListener both hold the sender, so the reply comes from the
        // dialog callbacks rather than from this method.
        new AlertDialog.Builder(this.activity)
            .setTitle(payload.optString("title", null))
            .setSingleChoiceItems(
                labels,
                selectedIndex,
                new DialogClickHandler(1, values, sender))
            .setOnCancelListener(new CancelListener(sender, 2))
            .show();
    }

    public final void showDatePicker(JSONObject payload, ResponseSender sender) {
        String selected = payload.optString("value");
        // Preselects the payload value when it parses as yyyy-MM-dd, otherwise the current
        // instant.
        long selectedDate = System.currentTimeMillis();
        Long parsedDate = parseUtcDateMillis(selected);
        if (parsedDate != null) {
            selectedDate = parsedDate;
        }
        MaterialDatePicker.Builder<Long> builder =
            MaterialDatePicker.Builder.datePicker();
        builder.setSelection(selectedDate);
        Long min = parseUtcDateMillis(payload.optString("min"));
        Long max = parseUtcDateMillis(payload.optString("max"));
        // Days before min or after max cannot be picked.
        ArrayList<CalendarConstraints.DateValidator> bounds = new ArrayList<>();
        // When neither bound parses, the list stays empty and the composite validator excludes no
        // day.
        if (min != null) bounds.add(DateValidatorPointForward.from(min));
        if (max != null) bounds.add(DateValidatorPointBackward.before(max));
        builder.setCalendarConstraints(new CalendarConstraints.Builder().setValidator(CompositeDateValidator.allOf(bounds)).build());
        MaterialDatePicker<Long> dialog = builder.build();
        // The positive and negative button listeners carry the sender and are the only places this
        // picker answers from.
        DatePickedListener acceptListener = new DatePickedListener(sender);
        dialog.addOnPositiveButtonClickListener(acceptListener);
        PickerCancelListener cancelListener = new PickerCancelListener(sender, 3);
        dialog.addOnNegativeButtonClickListener(cancelListener);
        dialog.show(this.activity.getSupportFragmentManager(), "appnative-date");
    }

    public final void showTimePicker(JSONObject payload, ResponseSender sender) {
        Calendar calendar = Calendar.getInstance();
        // Starts from the current local time and overrides hour and minute only when value has an
        // H:mm form.
        applyTimeToCalendar(payload.optString("value"), calendar);
        MainActivity activity = this.activity;
        // is24Hour in the payload wins; otherwise the device's own 24-hour setting decides the
        // clock face.
        boolean is24Hour = payload.optBoolean(
                "is24Hour",
                android.text.format.DateFormat.is24HourFormat(activity));
        MaterialTimePicker dialog = timePicker(is24Hour, calendar);
        ClickActionListener timeAcceptListener = new ClickActionListener(dialog, sender, 1);
        dialog.addOnPositiveButtonClickListener(timeAcceptListener);
        PickerCancelListener timeCancelListener = new PickerCancelListener(sender, 2);
        dialog.addOnNegativeButtonClickListener(timeCancelListener);
        dialog.show(activity.getSupportFragmentManager(), "appnative-time");
    }

    /**
     * A Material time picker set to the calendar's hour and minute.
     */
    public static MaterialTimePicker timePicker(boolean is24Hour, Calendar calendar) {
        // HOUR_OF_DAY is always 0 to 23, which the builder accepts in both clock formats; e.g. 14
        // is shown as 2 PM on a 12-hour clock.
        return new MaterialTimePicker.Builder()
            .setTimeFormat(is24Hour ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
            .setHour(calendar.get(Calendar.HOUR_OF_DAY))
            .setMinute(calendar.get(Calendar.MINUTE))
            .build();
    }

    public final void showDateTimePicker(JSONObject payload, ResponseSender sender) {
        Calendar calendar = Calendar.getInstance();
        String selected = payload.optString("value");
        if (selected != null && !selected.trim().isEmpty()) {
            String trimmed = selected.trim();
            // The value is read as a date, a T, and then a time. A value with no T, or with T as
            // its first character, is ignored and the calendar stays at the current time.
            int separator = trimmed.indexOf('T');
            if (separator > 0) {
                // The date part sets the calendar to UTC midnight of that day. The time part then
                // sets local hour and minute on that instant.
                Long timestamp = parseUtcDateMillis(trimmed.substring(0, separator));
                if (timestamp != null) {
                    calendar.setTimeInMillis(timestamp);
                }
                applyTimeToCalendar(trimmed.substring(separator + 1), calendar);
            }
        }

        MaterialDatePicker.Builder<Long> dateBuilder =
            MaterialDatePicker.Builder.datePicker();
        // Only the date picker is shown here. DateTimeDateListener receives this handler and the
        // shared calendar, and the reply comes from the listeners.
        dateBuilder.setSelection(calendar.getTimeInMillis());
        MaterialDatePicker<Long> datePicker = dateBuilder.build();

        DateTimeDateListener dateAcceptListener = new DateTimeDateListener(this, calendar, sender);
        datePicker.addOnPositiveButtonClickListener(dateAcceptListener);
        PickerCancelListener dateCancelListener = new PickerCancelListener(sender, 0);
        datePicker.addOnNegativeButtonClickListener(dateCancelListener);
        datePicker.show(this.activity.getSupportFragmentManager(), "appnative-datetime-date");
    }

    /**
     * Parses yyyy-MM-dd in UTC and returns midnight UTC of that day in epoch milliseconds, or null
     * for null, blank or unparsable text. SimpleDateFormat is lenient by default, so month 13
     * rolls into the next year, and DateFormat.parse may stop early, so trailing text after the
     * date is ignored. A new parser per call means no formatter is shared between threads.
     */
    public static Long parseUtcDateMillis(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            DateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = parser.parse(value.trim());
            return date == null ? null : date.getTime();
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Splits on colons and sets local hour and minute: "14:30" gives 14 and 30, "14:30:15" drops
     * the seconds, and "1430" has one part and changes nothing. A non-numeric hour leaves the
     * calendar untouched, but a valid hour followed by a bad minute keeps the hour already set.
     * Calendar leniency makes "25:00" roll into the next day.
     */
    public static void applyTimeToCalendar(String value, Calendar target) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        String[] parts = value.trim().split(":");
        if (parts.length < 2) {
            return;
        }
        try {
            target.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
            target.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        } catch (Exception ignored) {
        }
    }

    public final void showSnackbar(JSONObject payload, ResponseSender sender) throws JSONException {
        String message = payload.optString("message", "").trim();
        if (message.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A snackbar message is required.", true));
            return;
        }
        View view = this.activity.findViewById(R.id.app_native_root);
        // A missing durationMs gives 0, which equals Snackbar.LENGTH_LONG. The values -1 and -2
        // are the short and indefinite constants, and positive numbers are taken as milliseconds.
        int duration = payload.optInt("durationMs", 0);
        // Snackbar attaches to the closest coordinator or content frame above the root.
        Snackbar bar = Snackbar.make(view, message, duration);
        // With a titled action, the reply is left to ClickActionListener, which holds the action
        // object and the sender; without one, shown true is sent right after show.
        JSONObject action = payload.optJSONObject("action");
        if (action != null && action.has("title")) {
            String actionTitle = action.optString("title");
            ClickActionListener actionListener = new ClickActionListener(action, sender, 2);
            bar.setAction(actionTitle, actionListener);
        }
        bar.show();
        if (action == null || !action.has("title")) {
            JSONObject result = new JSONObject();
            result.put("shown", true);
            sender.send(ResponseFactory.success(result));
        }
    }

    public final void showAlert(JSONObject payload, ResponseSender sender) {
        String message = payload.optString("message", "").trim();
        if (message.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "An alert message is required.", true));
            return;
        }
        // The title defaults to the app name and the button label to the platform OK string. The
        // reply comes from the button or cancel listener, never from this method.
        new AlertDialog.Builder(this.activity)
            .setTitle(payload.optString("title", this.activity.getString(R.string.app_name)))
            .setMessage(message)
            .setPositiveButton(
                payload.optString("okLabel", this.activity.getString(android.R.string.ok)),
                new DialogResultClickListener(0, sender))
            .setOnCancelListener(new CancelListener(sender, 1))
            .show();
    }

    public final void showBottomSheet(JSONObject payload, ResponseSender sender) {
        JSONArray items = payload.optJSONArray("items");
        // Reads items, or actions when items is absent, and needs at least one entry.
        if (items == null) {
            items = payload.optJSONArray("actions");
        }
        if (items == null || items.length() == 0) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "At least one bottom sheet item is required.", true));
            return;
        }
        TypedValue themeValue = new TypedValue();
        // Uses the theme's bottomSheetDialogTheme attribute when it resolves to a value, otherwise
        // the design library's light bottom sheet style.
        int themeResId = this.activity.getTheme().resolveAttribute(
            R.attr.bottomSheetDialogTheme,
            themeValue,
            true)
            ? themeValue.resourceId
            : R.style.Theme_Design_Light_BottomSheetDialog;
        BottomSheetDialog dialog = new BottomSheetDialog(this.activity, themeResId);
        LinearLayout content = new LinearLayout(this.activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 12 dp converted to pixels, e.g. 36 px at density 3.0; the cast truncates fractions.
        int padding = (int) (12f * this.activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        for (int index = 0; index < items.length(); ++index) {
            JSONObject item = items.optJSONObject(index);
            // Non-object entries are skipped but still use up an index, so a fallback id such as
            // item-2 and the index given to the listener match the entry's position in the
            // original array.
            if (item == null) {
                continue;
            }
            String id = item.optString("id", "item-" + index);
            String title = item.optString("title", id);
            Button button = new Button(this.activity);
            button.setText(title);
            // Destructive items only get a fixed text color; their click handling is the same as
            // any other item.
            if (item.optBoolean("destructive", false)) {
                button.setTextColor(0xffd32f2f);
            }
            button.setOnClickListener(new SelectionClickListener(dialog, id, index, sender));
            content.addView(button, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The cancel button and the dialog's own cancel listener (back press or outside tap) both
        // carry the sender, so either path can answer.
        String cancelLabel = payload.optString("cancelLabel", this.activity.getString(R.string.cancel));
        Button cancelButton = new Button(this.activity);
        cancelButton.setText(cancelLabel);
        cancelButton.setOnClickListener(new ClickActionListener(dialog, sender, 0));
        content.addView(cancelButton, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(content);
        if (payload.has("title")) {
            dialog.setTitle(payload.optString("title"));
        }
        dialog.setOnCancelListener(new CancelListener(sender, 0));
        dialog.show();
    }

    public final void showLoading(JSONObject payload, ResponseSender sender) throws JSONException {
        // Each call counts a request and dismisses any open loading dialog first, so this method
        // never leaves two open.
        ++this.loadingRequests;
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        this.progressBar = null;
        // Text comes from text, then message; a blank result shows the dialog without a message
        // line.
        String message = payload.optString("text", payload.optString("message", "")).trim();
        FrameLayout content = new FrameLayout(this.activity);
        int padding = (int) (24f * this.activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        this.progressBar =
            new ProgressBar(this.activity, null, android.R.attr.progressBarStyleHorizontal);
        this.progressBar.setIndeterminate(true);
        content.addView(this.progressBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity)
                                          .setView(content)
                                          .setCancelable(false);
        if (!message.isEmpty()) {
            builder.setMessage(message);
        }
        this.progressDialog = builder.create();
        this.progressDialog.show();
        JSONObject result = new JSONObject();
        result.put("shown", true);
        sender.send(ResponseFactory.success(result));
    }

    public final void updateProgress(JSONObject payload, ResponseSender sender) throws JSONException {
        // That fallback replies shown true rather than updated, and the payload's progress is not
        // applied to the new dialog.
        if (this.progressDialog == null || this.progressBar == null) {
            // Without an open loading dialog, only a fresh one is shown.
            this.showLoading(new JSONObject(), sender);
            return;
        }
        // The bar becomes determinate on the first update and stays that way until showLoading
        // builds a new one.
        this.progressBar.setIndeterminate(false);
        // Clamped to 0..100: 150 gives 100, -5 gives 0, and a missing or non-numeric value gives
        // 0.
        int progress = Math.max(0, Math.min(100, payload.optInt("progress", 0)));
        this.progressBar.setProgress(progress);
        String message = payload.optString("text", payload.optString("message", "")).trim();
        // The message is only replaced when non-empty, so an update without text keeps the
        // previous message.
        if (!message.isEmpty()) {
            this.progressDialog.setMessage(message);
        }
        JSONObject result = new JSONObject();
        result.put("updated", true);
        result.put("progress", progress);
        sender.send(ResponseFactory.success(result));
    }

    public final void openUrl(JSONObject payload, ResponseSender sender) throws JSONException {
        String rawUrl = payload.optString("url", "").trim();
        if (rawUrl.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A url is required.", true));
            return;
        }
        Uri uri = Uri.parse(rawUrl);
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if (!"https".equals(scheme)
            && !"http".equals(scheme)
            && !"tel".equals(scheme)
            && !"mailto".equals(scheme)
            && !"sms".equals(scheme)) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "This url scheme is not allowed.", true));
            return;
        }
        // Only http or https in mode inApp loads inside the WebView. tel, mailto and sms always go
        // to an external ACTION_VIEW intent, as do http and https in the default system mode.
        if ("inApp".equals(payload.optString("mode", "system"))
            && ("https".equals(scheme) || "http".equals(scheme))) {
            this.webView.loadUrl(rawUrl);
        } else {
            try {
                this.activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (ActivityNotFoundException exception) {
                sender.send(
                    ResponseFactory.error("CAPABILITY_UNAVAILABLE", "No app can open this url.", true));
                return;
            }
        }
        JSONObject result = new JSONObject();
        result.put("opened", true);
        sender.send(ResponseFactory.success(result));
    }

    public final void navigate(JSONObject payload, ResponseSender sender) throws JSONException {
        String url = payload.optString("url", "").trim();
        if (url.isEmpty()) {
            // url wins over route; whichever is used goes to the WebView exactly as given.
            url = payload.optString("route", "").trim();
        }
        if (url.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A navigation url or route is required.", true));
            return;
        }
        this.webView.loadUrl(url);
        JSONObject result = new JSONObject();
        result.put("navigated", true);
        sender.send(ResponseFactory.success(result));
    }

    public final void announce(JSONObject payload, ResponseSender sender) throws JSONException {
        String message = payload.optString("message", "").trim();
        if (message.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "An announcement message is required.", true));
            return;
        }
        View root = this.activity.findViewById(R.id.app_native_root);
        // Sets the root's accessibility state description to the message and also asks the root to
        // announce it right away.
        ViewCompat.setStateDescription(root, message);
        root.announceForAccessibility(message);
        JSONObject result = new JSONObject();
        result.put("announced", true);
        sender.send(ResponseFactory.success(result));
    }

    public final void getAccessibilitySettings(ResponseSender sender) throws JSONException {
        Configuration configuration = this.activity.getResources().getConfiguration();
        JSONObject result = new JSONObject();
        // When the setting is absent, the default 1 is used, so reduceMotion is true only when the
        // transition animation scale is exactly 0.
        float animationScale = Settings.Global.getFloat(
                this.activity.getContentResolver(),
                Settings.Global.TRANSITION_ANIMATION_SCALE,
                1f);
        result.put("reduceMotion", animationScale == 0f);
        result.put("fontScale", configuration.fontScale);
        result.put("highContrast", false);
        result.put("screenReaderEnabled", false);
        sender.send(ResponseFactory.success(result));
    }

    public final void checkAppUpdate(ResponseSender sender) throws JSONException {
        MainActivity activity = this.activity;
        UpdateManager updateManager = activity.updateManager;
        JSONObject result = new JSONObject();
        // Starts as false, which is the whole reply when the activity has no update manager.
        result.put("updateAvailable", false);
        if (updateManager == null) {
            sender.send(ResponseFactory.success(result));
            return;
        }
        ((ExecutorService) updateManager.executor)
            .execute(
                new BackgroundTask(7, updateManager));
        // True when the stored target_code is greater than 5; a missing entry reads as 0 and gives
        // false.
        result.put(
            "updateAvailable",
            5 < activity.getSharedPreferences("appbuilder_update_v1", 0).getInt(
                    "target_code",
                    0));
        result.put("mandatory", activity.suppressNavigation);
        String target = activity.getSharedPreferences("appbuilder_update_v1", 0).getString(
                "target_name",
                "");
        result.put("versionName", target != null ? target : "");
        // storeUrl comes from the loaded update info's displayName, or the empty string when none
        // is loaded.
        UpdateInfo analytics = activity.loadUpdateInfo();
        result.put("storeUrl", analytics != null ? analytics.displayName() : "");
        sender.send(ResponseFactory.success(result));
    }

    /**
     * Builds analytics metadata with defaults. Null details give store DIRECT and mode ERROR,
     * while details lacking a mode give UNKNOWN. The three boolean flags default to false.
     * fallbackReason is copied only when present, and errorCode only for a non-empty errorKind.
     * Any exception, including one from a null errorKind, is swallowed, so reporting never
     * disturbs the caller. Nothing is tracked without an analytics session.
     */
    public static void reportStoreReview(
        NativeActionHandler handler, String action, JSONObject details, String errorKind) {
        BehaviorTracker analytics = handler.activity.analyticsSession;
        if (analytics != null) {
            try {
                JSONObject metadata =
                    new JSONObject()
                        .put("action", action)
                        .put("store", details == null ? "DIRECT" : details.optString("store", "DIRECT"))
                        .put("mode", details == null ? "ERROR" : details.optString("mode", "UNKNOWN"))
                        .put("requested", details != null && details.optBoolean("requested", false))
                        .put("opened", details != null && details.optBoolean("opened", false))
                        .put("launched", details != null && details.optBoolean("launched", false));
                if (details != null && details.has("fallbackReason")) {
                    metadata.put(
                        "fallbackReason",
                        details.optString("fallbackReason", ""));
                }
                if (!errorKind.isEmpty()) {
                    metadata.put("errorCode", errorKind);
                }
                analytics.track("store.review.result", metadata);
            } catch (Exception ignored) {
            }
        }
    }

    public final void openFile(JSONObject payload, ResponseSender sender) throws JSONException {
        String rawUrl = payload.optString("url", "").trim();
        if (rawUrl.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A file url is required.", true));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An explicit mimeType in the payload wins; otherwise inferMimeType guesses from the url's
        // ending.
        intent.setDataAndType(
            Uri.parse(rawUrl),
            payload.optString("mimeType", this.inferMimeType(rawUrl)));
        // NEW_TASK lets the chosen viewer start as a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            sender.send(
                ResponseFactory.error("VIEWER_UNAVAILABLE", "No app can open this file.", true));
            return;
        }
        JSONObject result = new JSONObject();
        result.put("opened", true);
        sender.send(ResponseFactory.success(result));
    }

    /**
     * Case-insensitive suffix match on the whole url: "scan.PDF" gives application/pdf, but
     * "scan.pdf?x=1" ends with the query and falls back to application/octet-stream.
     */
    private String inferMimeType(String url) {
        String lower = url.toLowerCase(Locale.US);
        if (lower.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    public final void downloadFile(JSONObject payload, ResponseSender sender) throws JSONException {
        String rawUrl = payload.optString("url", "").trim();
        if (rawUrl.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A download url is required.", true));
            return;
        }
        DownloadManager manager =
            (DownloadManager) this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // A null service means the device offers no download manager, and the request is refused
        // before anything is queued.
        if (manager == null) {
            sender.send(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "Download manager is not available.", true));
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(rawUrl));
        // The default name is the url's last path segment, or download when there is none. A
        // fileName in the payload replaces it and must pass isInsideDownloads.
        String defaultName = Uri.parse(rawUrl).getLastPathSegment();
        if (defaultName == null || defaultName.isEmpty()) {
            defaultName = "download";
        }
        String fileName = payload.optString("fileName", defaultName);
        if (!isInsideDownloads(fileName)) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "The download file name is not allowed.", true));
            return;
        }
        request.setTitle(fileName);
        String mimeType = payload.optString("mimeType", "");
        if (!mimeType.isEmpty()) {
            request.setMimeType(mimeType);
        }
        // The system shows a notification during the download and keeps it after completion.
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file lands in the public Downloads directory under the validated fileName.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        long downloadId = manager.enqueue(request);
        JSONObject result = new JSONObject();
        // Sent as a string so the full long id reaches the page without numeric rounding.
        result.put("downloadId", String.valueOf(downloadId));
        sender.send(ResponseFactory.success(result));
    }

    /**
     * Resolves both paths canonically, which collapses .. segments, then requires the target to
     * lie strictly below Downloads. "report.pdf" and "sub/report.pdf" pass, and "../report.pdf"
     * resolves outside and fails. An empty name resolves to the directory itself and fails because
     * the trailing separator is required. An IOException also yields false.
     */
    private static boolean isInsideDownloads(String fileName) {
        try {
            File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            String basePath = base.getCanonicalPath();
            String targetPath = new File(base, fileName).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException exception) {
            return false;
        }
    }

    /**
     * Forwards the action and payload to AppMediaSessionService.sendCommand and sends its result
     * as success. Only IllegalArgumentException becomes INVALID_ARGUMENT carrying the exception's
     * message; other exceptions propagate to the caller.
     */
    public final void handleMediaSessionAction(String action, JSONObject payload, ResponseSender sender)
        throws JSONException {
        try {
            sender.send(ResponseFactory.success(AppMediaSessionService.sendCommand(
                this.activity,
                action,
                payload)));
        } catch (IllegalArgumentException exception) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", exception.getMessage(), true));
        }
    }

    // Bridge actions this handler accepts.
    static {
        // Runs once at class load, before any instance exists. Insertion order carries no meaning
        // because the target is a HashSet.
        Collections.addAll(allowedActions,
                          "navigation.pop",
                          "navigation.close",
                          "navigation.push",
                          "navigation.setTitle");
        Collections.addAll(allowedActions,
                          "navigation.setBackButton",
                          "appBar.configure",
                          "tabs.setSelected",
                          "tabs.setBadge");
        Collections.addAll(allowedActions,
                          "tabs.clearBadge",
                          "picker.date",
                          "picker.time",
                          "picker.dateTime");
        Collections.addAll(allowedActions,
                          "picker.select",
                          "ui.bottomSheet",
                          "ui.snackbar",
                          "ui.alert");
        Collections.addAll(allowedActions,
                          "ui.toast",
                          "ui.confirm",
                          "loading.show",
                          "loading.hide");
        Collections.addAll(allowedActions,
                          "loading.progress",
                          "ui.loading.show",
                          "ui.loading.hide",
                          "refresh.complete");
        Collections.addAll(allowedActions,
                          "splash.hide",
                          "screen.getSafeArea",
                          "screen.setEdgeToEdge",
                          "keyboard.hide");
        Collections.addAll(allowedActions,
                          "keyboard.setResizeMode",
                          "statusBar.configure",
                          "navigationBar.configure",
                          "theme.get");
        Collections.addAll(allowedActions,
                          "offline.getStatus",
                          "offline.retry",
                          "offline.clearCache",
                          "network.getStatus");
        Collections.addAll(allowedActions,
                          "download.start",
                          "viewer.openPdf",
                          "viewer.openFile",
                          "mediaPlayer.open");
        Collections.addAll(allowedActions,
                          "mediaSession.open",
                          "mediaSession.play",
                          "mediaSession.pause",
                          "mediaSession.seek");
        Collections.addAll(allowedActions,
                          "mediaSession.setPlaylist",
                          "mediaSession.next",
                          "mediaSession.previous",
                          "mediaSession.skipTo");
        Collections.addAll(allowedActions,
                          "mediaSession.setRepeatMode",
                          "mediaSession.setShuffle",
                          "mediaSession.stop",
                          "mediaSession.setMetadata");
        Collections.addAll(allowedActions,
        "mediaSession.status",
        "usb.listDevices",
        "usb.connect",
        "usb.disconnect");
        Collections.addAll(allowedActions,
        "usb.write",
        "usb.status",
        "serial.open",
        "serial.close");
        Collections.addAll(allowedActions,
        "serial.write",
        "serial.status",
        "printer.listDevices",
        "printer.connect");
        Collections.addAll(allowedActions,
        "printer.disconnect",
        "printer.print",
        "printer.status",
        "pip.enter");
        Collections.addAll(allowedActions,
        "secureStorage.set",
        "secureStorage.get",
        "secureStorage.remove",
        "secureStorage.clear");
        Collections.addAll(allowedActions,
        "biometric.protectSecret",
        "biometric.unlockSecret",
        "accessibility.getSettings",
        "accessibility.announce");
        Collections.addAll(allowedActions,
        "security.setScreenCaptureAllowed",
        "device.getLocale",
        "store.requestReview",
        "store.openAppPage");
        Collections.addAll(allowedActions,
        "app.checkUpdate",
        "app.startUpdate",
        "openUrl",
        "deepLinks.getInitialUrl");
        Collections.addAll(allowedActions,
        "haptics.selection",
        "haptics.light",
        "haptics.medium",
        "haptics.heavy");
        // The last three names are added one by one instead of through Collections.addAll; the
        // effect on the set is the same.
        allowedActions.add("haptics.success");
        allowedActions.add("haptics.warning");
        allowedActions.add("haptics.error");
    }

    /**
     * Stores the injected collaborators, while the USB transport and the second AppVersionStore
     * are built here from the activity rather than passed in.
     */
    public NativeActionHandler(MainActivity activity,
                               WebView webView,
                               ExperienceProvider experienceConfig,
                               AppNativeShellCoordinator shellCoordinator,
                               UiHandler nativeEvents,
                               SystemInfoModule bridgeService,
                               AppVersionStore dispatcher) {
        this.activity = activity;
        this.webView = webView;
        this.experienceConfig = experienceConfig;
        this.shellCoordinator = shellCoordinator;
        this.nativeEvents = nativeEvents;
        this.bridgeService = bridgeService;
        this.dispatcher = dispatcher;
        this.mediaController = new UsbTransport(activity);
        this.secondaryDispatcher = new AppVersionStore(activity);
    }
}
