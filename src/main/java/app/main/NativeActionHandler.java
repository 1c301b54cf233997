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

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.SnackbarContentLayout;

import ir.sanamgallery.app.R;

import aead.DeterministicCipher;
import aead.PrimitiveRegistry;
import aead.TemplateCatalog;
import aead.ValueCipher;
import geometry.InsetValues;
import inputsupport.KeyboardController;
import keyset.ManagedKeyset;
import keysetconfig.KeysetManagerBuilder;
import primitives.PrimitiveFactory;
import proto.SivKey;
import registry.KeyManagerSpec;
import registry.Registrations;
import runtime.RuntimePolicy;
import securestore.KeyLock;
import securestore.SecurePreferences;
import securestore.SecurePreferencesEditor;
import sheet.SheetDialog;
import sheet.SheetStateCallback;
import signing.SigningConfig;
import signing.SigningRegistry;
import snackbar.ActionClickListener;
import snackbar.BarRecord;
import snackbar.ManagerCallback;
import snackbar.MessageBar;
import support.CryptoKeyset;
import support.PreferencesHolder;
import util.ContextUtil;
import util.StringUtil;
import viewsupport.InsetsControllerApi26;
import viewsupport.InsetsControllerApi30;
import viewsupport.InsetsControllerApi35;
import viewsupport.InsetsControllerBase;
import viewsupport.ViewAccessibility;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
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

public final class NativeActionHandler {
    public static final HashSet allowedActions = new HashSet();
    public AlertDialog progressDialog;
    public ProgressBar progressBar;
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
        boolean visible = payload.has("visible") ? payload.optBoolean("visible") : payload.optBoolean("enabled", true);
        config.put("backButton", visible);
        this.shellCoordinator.configureAppBar(config);
        JSONObject result = new JSONObject();
        result.put("visible", visible);
        sender.send(ResponseFactory.success(result));
    }

    public final void getOfflineStatus(ResponseSender sender) throws JSONException {
        JSONObject result = new JSONObject();
        boolean online = this.activity.isOnline();
        result.put("online", online);
        if (!online || (this.activity.errorView != null && this.activity.errorView.getVisibility() == 0)) {
            result.put("errorType", online ? "page" : "offline");
            result.put("canRetry", true);
        }
        sender.send(ResponseFactory.success(result));
    }

    public final void getSafeAreaInsets(ResponseSender sender) throws JSONException {
        InsetValues insets = this.shellCoordinator.safeAreaInsets();
        float density = this.activity.getResources().getDisplayMetrics().density;
        JSONObject result = new JSONObject();
        result.put("top", insets.top / density);
        result.put("right", insets.right / density);
        result.put("bottom", insets.bottom / density);
        result.put("left", insets.left / density);
        sender.send(ResponseFactory.success(result));
    }

    public final void setKeyboardResizeMode(JSONObject payload, ResponseSender sender) throws JSONException {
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
        int softInputMode = modeIndex != 0 ? modeIndex != 1 ? 16 : 32 : 48;
        this.activity.getWindow().setSoftInputMode(softInputMode | 2);
        JSONObject result = new JSONObject();
        // Unknown modes fall back to resize and are reported as such.
        result.put("mode", modeIndex == 0 || modeIndex == 1 ? mode : "resize");
        sender.send(ResponseFactory.success(result));
    }

    public final void configureStatusBar(JSONObject payload, ResponseSender sender) throws JSONException {
        Window window = this.activity.getWindow();
        View decorView = this.activity.getWindow().getDecorView();
        KeyboardController keyboardController = new KeyboardController(decorView);
        int sdkInt = Build.VERSION.SDK_INT;
        ResponseFactory controller;
        // Picks the insets controller implementation for the running platform level.
        if (sdkInt >= 35) {
            controller = new InsetsControllerApi35(window, keyboardController);
        } else if (sdkInt >= 30) {
            controller = new InsetsControllerApi30(window, keyboardController);
        } else if (sdkInt >= 26) {
            controller = new InsetsControllerApi26(window, keyboardController);
        } else {
            controller = new InsetsControllerBase(window, keyboardController);
        }
        String style = payload.optString("style", "default");
        if ("light".equals(style)) {
            controller.setLightStatusBars(false);
        } else if ("dark".equals(style)) {
            controller.setLightStatusBars(true);
        }
        if (payload.has("background")) {
            try {
                this.activity.getWindow().setStatusBarColor(Color.parseColor(payload.optString("background")));
            } catch (Exception ignored) {
            }
        }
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
        KeyboardController keyboardController = new KeyboardController(decorView);
        int sdkInt = Build.VERSION.SDK_INT;
        ResponseFactory controller;
        if (sdkInt >= 35) {
            controller = new InsetsControllerApi35(window, keyboardController);
        } else if (sdkInt >= 30) {
            controller = new InsetsControllerApi30(window, keyboardController);
        } else if (sdkInt >= 26) {
            controller = new InsetsControllerApi26(window, keyboardController);
        } else {
            controller = new InsetsControllerBase(window, keyboardController);
        }
        String style = payload.optString("style", "default");
        if ("light".equals(style)) {
            controller.setLightNavigationBars(false);
        } else if ("dark".equals(style)) {
            controller.setLightNavigationBars(true);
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
        Locale locale = this.activity.getResources().getConfiguration().getLocales().get(0);
        JSONObject result = new JSONObject();
        result.put("language", locale.getLanguage());
        result.put("region", locale.getCountry());
        result.put("direction", TextUtils.getLayoutDirectionFromLocale(locale) == 1 ? "rtl" : "ltr");
        sender.send(ResponseFactory.success(result));
    }

    public final void protectSecret(JSONObject payload, ResponseSender sender) {
        String secret = payload.optString("secret", "");
        if (secret.isEmpty() || secret.length() > 8192) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A valid secret is required.", true));
            return;
        }
        String key = "biometric_secret_" + UUID.randomUUID();
        this.authenticateBiometric(new SecureStorageRunnable(this, key, secret, sender, 1), sender);
    }

    public final void authenticateBiometric(Runnable onSuccess, ResponseSender sender) {
        Executor executor = ContextUtil.mainExecutor(this.activity);
        androidx.biometric.x_2 prompt = new androidx.biometric.x_2(
            this.activity,
            executor,
            new BiometricAuthCallback(onSuccess, sender));
        androidx.biometric.w_2 info = new androidx.biometric.w_2(0, (byte) 0);
        info.n = this.activity.getString(R.string.native_biometric_reason);
        info.m = 32783;
        prompt.a(info.c());
    }

    public final void enterPictureInPicture(ResponseSender sender) throws JSONException {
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
        if (key.isEmpty() || key.length() > 128) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A valid secure storage key is required.", true));
            return;
        }
        String value = payload.optString("value", "");
        if (value.length() > 8192) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "The secure storage value is too large.", true));
            return;
        }
        if (payload.optBoolean("biometricRequired", false)) {
            this.authenticateBiometric(new SecureStorageRunnable(this, key, value, sender, 0), sender);
            return;
        }
        this.storeSecureValue(key, value, sender);
    }

    public final void storeSecureValue(String key, String value, ResponseSender sender) {
        try {
            SecurePreferencesEditor editor = (SecurePreferencesEditor)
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
            result.put("value", value == null ? JSONObject.NULL : value);
            sender.send(ResponseFactory.success(result));
        } catch (Exception exception) {
            sender.send(
                ResponseFactory.error("NATIVE_ERROR", "Secure storage is not available.", true));
        }
    }

    public final void removeSecureItem(JSONObject payload, ResponseSender sender) {
        String key = payload.optString("key", "").trim();
        if (key.isEmpty()) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "A secure storage key is required.", true));
            return;
        }
        try {
            SecurePreferencesEditor editor = (SecurePreferencesEditor)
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

    public final void clearSecureStorage(ResponseSender sender) {
        try {
            SecurePreferencesEditor editor = (SecurePreferencesEditor)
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

    public final SecurePreferences createSecurePreferences() throws IOException, GeneralSecurityException {
        this.activity.getApplicationContext();
        KeyGenParameterSpec keySpec = new KeyGenParameterSpec.Builder(
            "_androidx_security_master_key_",
            3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .build();
        if (keySpec == null) {
            throw new NullPointerException(
                    "KeyGenParameterSpec was null after build() check");
        }
        Object keyLock = KeyLock.LOCK;
        if (keySpec.getKeySize() != 256) {
            String message = "invalid key size, want 256 bits got " + keySpec.getKeySize() + " bits";
            throw new IllegalArgumentException(message);
        }
        if (!Arrays.equals(keySpec.getBlockModes(), new String[] { "GCM" })) {
            String message = "invalid block mode, want GCM got " + Arrays.toString(keySpec.getBlockModes());
            throw new IllegalArgumentException(message);
        }
        if (keySpec.getPurposes() != 3) {
            String message = "invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got " + keySpec.getPurposes();
            throw new IllegalArgumentException(message);
        }
        if (!Arrays.equals(keySpec.getEncryptionPaddings(), new String[] { "NoPadding" })) {
            String message = "invalid padding mode, want NoPadding got " + Arrays.toString(keySpec.getEncryptionPaddings());
            throw new IllegalArgumentException(message);
        }
        if (keySpec.isUserAuthenticationRequired() && keySpec.getUserAuthenticationValidityDurationSeconds() < 1) {
            throw new IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)");
        }
        // Creates the master key in the Android keystore on first use.
        synchronized (KeyLock.LOCK) {
            String alias = keySpec.getKeystoreAlias();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(alias)) {
                try {
                    KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    generator.init(keySpec);
                    generator.generateKey();
                } catch (ProviderException exception) {
                    String message = exception.getMessage();
                    throw new GeneralSecurityException(message, exception);
                }
            }
        }
        String masterKeyAlias = keySpec.getKeystoreAlias();
        Context secureContext = this.activity;
        int signingVersion = SigningConfig.LATEST;
        PrimitiveRegistry.register(SigningRegistry.DEFAULT);
        if (!RuntimePolicy.restricted()) {
            PrimitiveFactory[] factories = new PrimitiveFactory[] { new PrimitiveFactory(11, DeterministicCipher.class) };
            PrimitiveRegistry.registerManager(
                new KeyManagerSpec(SivKey.class, factories, 8),
                true);
        }
        Registrations.init();
        Context context = secureContext.getApplicationContext();
        KeysetManagerBuilder keyBuilder = new KeysetManagerBuilder();
        keyBuilder.keyTemplate = TemplateCatalog.byName("AES256_SIV");
        if (context == null) {
            throw new IllegalArgumentException("need an Android context");
        }
        keyBuilder.context = context;
        keyBuilder.keysetName = "__androidx_security_crypto_encrypted_prefs_key_keyset__";
        keyBuilder.prefFileName = "appnative_secure_storage";
        String keyUri = "android-keystore://" + masterKeyAlias;
        if (!keyUri.startsWith("android-keystore://")) {
            throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        keyBuilder.masterKeyUri = keyUri;
        ManagedKeyset encryptedKeyset = keyBuilder.build();
        CryptoKeyset registry;
        synchronized (encryptedKeyset) {
            registry = encryptedKeyset.manager.getKeysetHandle();
        }
        KeysetManagerBuilder valueBuilder = new KeysetManagerBuilder();
        valueBuilder.keyTemplate = TemplateCatalog.byName("AES256_GCM");
        valueBuilder.context = context;
        valueBuilder.keysetName = "__androidx_security_crypto_encrypted_prefs_value_keyset__";
        valueBuilder.prefFileName = "appnative_secure_storage";
        String valueUri = "android-keystore://" + masterKeyAlias;
        if (!valueUri.startsWith("android-keystore://")) {
            throw new IllegalArgumentException("key URI must start with android-keystore://");
        }
        valueBuilder.masterKeyUri = valueUri;
        ManagedKeyset encryptedValueset = valueBuilder.build();
        CryptoKeyset handler;
        synchronized (encryptedValueset) {
            handler = encryptedValueset.manager.getKeysetHandle();
        }
        DeterministicCipher keyAead = (DeterministicCipher) registry.getPrimitive(DeterministicCipher.class);
        ValueCipher valueAead = (ValueCipher) handler.getPrimitive(ValueCipher.class);
        SharedPreferences preferences = context.getSharedPreferences("appnative_secure_storage", 0);
        return new SecurePreferences(preferences, valueAead, keyAead);
    }

    public final void setSelectedTab(JSONObject payload, ResponseSender sender) throws JSONException {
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
        CharSequence[] labels = new CharSequence[items.length()];
        String[] values = new String[items.length()];
        String selectedValue = payload.optString("value", "");
        int selectedIndex = -1;
        for (int index = 0; index < items.length(); ++index) {
            JSONObject item = items.optJSONObject(index);
            values[index] = item == null ? "" : item.optString("value", "");
            labels[index] = item == null ? values[index] : item.optString("label", values[index]);
            if (!selectedValue.isEmpty() && selectedValue.equals(values[index])) {
                selectedIndex = index;
            }
        }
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
        long selectedDate = System.currentTimeMillis();
        Long parsedDate = parseUtcDateMillis(selected);
        if (parsedDate != null) {
            selectedDate = parsedDate;
        }
        com.google.android.material.datepicker.r_2 builder =
            new com.google.android.material.datepicker.r_2(new com.google.android.material.datepicker.c0_2());
        builder.o = selectedDate;
        parseUtcDateMillis(payload.optString("min"));
        parseUtcDateMillis(payload.optString("max"));
        com.google.android.material.datepicker.s_2 dialog = builder.a();
        DatePickedListener acceptListener = new DatePickedListener(sender);
        dialog.v0.add(acceptListener);
        PickerCancelListener cancelListener = new PickerCancelListener(sender, 3);
        dialog.w0.add(cancelListener);
        dialog.O(this.activity.m(), "appnative-date");
    }

    public final void showTimePicker(JSONObject payload, ResponseSender sender) {
        Calendar calendar = Calendar.getInstance();
        applyTimeToCalendar(payload.optString("value"), calendar);
        MainActivity activity = this.activity;
        boolean is24Hour = payload.optBoolean(
                "is24Hour",
                android.text.format.DateFormat.is24HourFormat(activity));
        com.google.android.material.timepicker.l_2 timeModel =
            new com.google.android.material.timepicker.l_2(is24Hour ? 1 : 0);
        timeModel.e(0);
        timeModel.d(0);
        timeModel.d(calendar.get(Calendar.HOUR_OF_DAY));
        timeModel.e(calendar.get(Calendar.MINUTE));

        com.google.android.material.timepicker.i_2 dialog =
            new com.google.android.material.timepicker.i_2();
        Bundle args = new Bundle();
        args.putParcelable("TIME_PICKER_TIME_MODEL", timeModel);
        args.putInt("TIME_PICKER_TITLE_RES", 0);
        args.putInt("TIME_PICKER_POSITIVE_BUTTON_TEXT_RES", 0);
        args.putInt("TIME_PICKER_NEGATIVE_BUTTON_TEXT_RES", 0);
        args.putInt("TIME_PICKER_OVERRIDE_THEME_RES_ID", 0);
        dialog.L(args);

        ClickActionListener timeAcceptListener = new ClickActionListener(dialog, sender, 1);
        dialog.v0.add(timeAcceptListener);
        PickerCancelListener timeCancelListener = new PickerCancelListener(sender, 2);
        dialog.w0.add(timeCancelListener);
        dialog.O(activity.m(), "appnative-time");
    }

    public final void showDateTimePicker(JSONObject payload, ResponseSender sender) {
        Calendar calendar = Calendar.getInstance();
        String selected = payload.optString("value");
        if (selected != null && !selected.trim().isEmpty()) {
            String trimmed = selected.trim();
            int separator = trimmed.indexOf('T');
            if (separator > 0) {
                Long timestamp = parseUtcDateMillis(trimmed.substring(0, separator));
                if (timestamp != null) {
                    calendar.setTimeInMillis(timestamp);
                }
                applyTimeToCalendar(trimmed.substring(separator + 1), calendar);
            }
        }

        com.google.android.material.datepicker.r_2 dateBuilder =
            new com.google.android.material.datepicker.r_2(new com.google.android.material.datepicker.c0_2());
        dateBuilder.o = calendar.getTimeInMillis();
        com.google.android.material.datepicker.s_2 datePicker = dateBuilder.a();

        DateTimeDateListener dateAcceptListener = new DateTimeDateListener(this, calendar, sender);
        datePicker.v0.add(dateAcceptListener);
        PickerCancelListener dateCancelListener = new PickerCancelListener(sender, 0);
        datePicker.w0.add(dateCancelListener);
        datePicker.O(this.activity.m(), "appnative-datetime-date");
    }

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
        int duration = payload.optInt("durationMs", 0);
        int[] themeAttrs = MessageBar.THEME_ATTRS;
        // Walks up from the root to the closest coordinator or content frame.
        ViewGroup parent = null;
        do {
            if (view instanceof CoordinatorLayout) {
                parent = (ViewGroup) view;
                break;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    parent = (ViewGroup) view;
                    break;
                }
                parent = (ViewGroup) view;
            }
            if (view != null) {
                ViewParent viewParent = view.getParent();
                if (viewParent instanceof View) {
                    view = (View) viewParent;
                } else {
                    view = null;
                }
            }
        } while (view != null);
        if (parent == null) {
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        TypedArray attributes = context.obtainStyledAttributes(themeAttrs);
        int backgroundRes = attributes.getResourceId(0, -1);
        int textRes = attributes.getResourceId(1, -1);
        attributes.recycle();
        SnackbarContentLayout content = (SnackbarContentLayout) inflater.inflate(backgroundRes != -1 && textRes != -1
                ? R.layout.mtrl_layout_snackbar_include : R.layout.design_layout_snackbar_include, parent, false);
        MessageBar bar = new MessageBar(context, parent, content, content);
        ((SnackbarContentLayout) bar.view.getChildAt(0)).getMessageView().setText(message);
        bar.duration = duration;
        JSONObject action = payload.optJSONObject("action");
        if (action != null && action.has("title")) {
            String actionTitle = action.optString("title");
            ClickActionListener actionListener = new ClickActionListener(action, sender, 2);
            Button actionView = ((SnackbarContentLayout) bar.view.getChildAt(0)).getActionView();
            if (!TextUtils.isEmpty(actionTitle)) {
                bar.hasAction = true;
                actionView.setVisibility(View.VISIBLE);
                actionView.setText(actionTitle);
                actionView.setOnClickListener(new ActionClickListener(bar, actionListener));
            } else {
                actionView.setVisibility(View.GONE);
                actionView.setOnClickListener(null);
                bar.hasAction = false;
            }
        }
        // Hands the bar to the shared manager, updating its record when it is already shown or queued.
        PreferencesHolder manager = PreferencesHolder.getInstance();
        int barDuration = bar.getDuration();
        ManagerCallback callback = bar.managerCallback;
        Object lock = manager.lock;
        synchronized (lock) {
            if (manager.isCurrent(callback)) {
                BarRecord current = (BarRecord) manager.primary;
                current.duration = barDuration;
                ((Handler) manager.handler).removeCallbacksAndMessages(current);
                manager.scheduleTimeout((BarRecord) manager.primary);
            } else {
                BarRecord next = (BarRecord) manager.secondary;
                if (next != null && next.callback.get() == callback) {
                    ((BarRecord) manager.secondary).duration = barDuration;
                } else {
                    manager.secondary = new BarRecord(barDuration, callback);
                }
                BarRecord current = (BarRecord) manager.primary;
                if (current == null || !manager.cancel(current, 4)) {
                    manager.primary = null;
                    manager.showNext();
                }
            }
        }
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
        if (items == null) {
            items = payload.optJSONArray("actions");
        }
        if (items == null || items.length() == 0) {
            sender.send(ResponseFactory.error("INVALID_ARGUMENT", "At least one bottom sheet item is required.", true));
            return;
        }
        TypedValue themeValue = new TypedValue();
        int themeResId = this.activity.getTheme().resolveAttribute(
            R.attr.bottomSheetDialogTheme,
            themeValue,
            true)
            ? themeValue.resourceId
            : R.style.Theme_Design_Light_BottomSheetDialog;
        SheetDialog dialog = new SheetDialog(this.activity, themeResId);
        dialog.cancelable = true;
        dialog.canceledOnTouchOutside = true;
        dialog.sheetCallback = new SheetStateCallback(dialog);
        dialog.delegate().requestFeature(1);
        TypedArray edgeToEdge =
            dialog.getContext()
                .getTheme()
                .obtainStyledAttributes(new int[] { R.attr.enableEdgeToEdge });
        boolean enableEdgeToEdge = edgeToEdge.getBoolean(0, false);
        dialog.edgeToEdgeEnabled = enableEdgeToEdge;
        edgeToEdge.recycle();
        TypedArray developerEdgeToEdge =
            dialog.getContext()
                .getTheme()
                .obtainStyledAttributes(new int[] { R.attr.enableEdgeToEdge });
        boolean developerEnabledEdgeToEdge =
            developerEdgeToEdge.getBoolean(0, false);
        dialog.edgeToEdgeEnabled = developerEnabledEdgeToEdge;
        developerEdgeToEdge.recycle();
        LinearLayout content = new LinearLayout(this.activity);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (12f * this.activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        for (int index = 0; index < items.length(); ++index) {
            JSONObject item = items.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String id = item.optString("id", "item-" + index);
            String title = item.optString("title", id);
            Button button = new Button(this.activity);
            button.setText(title);
            if (item.optBoolean("destructive", false)) {
                button.setTextColor(0xffd32f2f);
            }
            button.setOnClickListener(new SelectionClickListener(dialog, id, index, sender));
            content.addView(button, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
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
        ++this.loadingRequests;
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
        this.progressBar = null;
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
        if (this.progressDialog == null || this.progressBar == null) {
            // Without an open loading dialog, only a fresh one is shown.
            this.showLoading(new JSONObject(), sender);
            return;
        }
        this.progressBar.setIndeterminate(false);
        int progress = Math.max(0, Math.min(100, payload.optInt("progress", 0)));
        this.progressBar.setProgress(progress);
        String message = payload.optString("text", payload.optString("message", "")).trim();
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
        ViewAccessibility.setAccessibilityText(root, message);
        root.announceForAccessibility(message);
        JSONObject result = new JSONObject();
        result.put("announced", true);
        sender.send(ResponseFactory.success(result));
    }

    public final void getAccessibilitySettings(ResponseSender sender) throws JSONException {
        Configuration configuration = this.activity.getResources().getConfiguration();
        JSONObject result = new JSONObject();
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
        PreferencesHolder updateManager = activity.updateManager;
        JSONObject result = new JSONObject();
        result.put("updateAvailable", false);
        if (updateManager == null) {
            sender.send(ResponseFactory.success(result));
            return;
        }
        ((ExecutorService) updateManager.executor)
            .execute(
                new BackgroundTask(7, updateManager));
        result.put(
            "updateAvailable",
            5 < activity.getSharedPreferences("appbuilder_update_v1", 0).getInt(
                    "target_code",
                    0));
        result.put("mandatory", activity.mandatoryUpdate);
        String target = activity.getSharedPreferences("appbuilder_update_v1", 0).getString(
                "target_name",
                "");
        result.put("versionName", target != null ? target : "");
        SessionConfig analytics = activity.storeConfig();
        result.put("storeUrl", analytics != null ? analytics.getStoreUrl() : "");
        sender.send(ResponseFactory.success(result));
    }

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
        intent.setDataAndType(
            Uri.parse(rawUrl),
            payload.optString("mimeType", this.inferMimeType(rawUrl)));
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
        if (manager == null) {
            sender.send(ResponseFactory.error("CAPABILITY_UNAVAILABLE", "Download manager is not available.", true));
            return;
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(rawUrl));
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
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        long downloadId = manager.enqueue(request);
        JSONObject result = new JSONObject();
        result.put("downloadId", String.valueOf(downloadId));
        sender.send(ResponseFactory.success(result));
    }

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
        allowedActions.add("haptics.success");
        allowedActions.add("haptics.warning");
        allowedActions.add("haptics.error");
    }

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
