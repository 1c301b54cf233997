package app.compat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.app.job.JobParameters;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Icon;
import android.icu.text.DecimalFormatSymbols;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.PrecomputedText;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.TextView;

import app.main.AppDeviceAdminReceiver;
import app.main.ResponseFactory;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import androidx.work.Logger;

public abstract class ApiCompat {

    public static Handler createAsyncHandler(Looper looper) {
        return Handler.createAsync(looper);
    }

    public static Handler createAsyncHandlerAlt(Looper looper) {
        return Handler.createAsync(looper);
    }

    /**
     * 以輸入的 capabilities / transport types 建立 NetworkRequest。
     * 無法加入的 capability 會記錄警告後略過。
     */
    public static NetworkRequest buildNetworkRequest(
        int[] caps,
        int[] transports
        ) {
        NetworkRequest.Builder b = new NetworkRequest.Builder();
        for (int cap : caps) {
            try {
                b.addCapability(cap);
            } catch (IllegalArgumentException e) {
                Logger logger = Logger.get();
                String message = "Ignoring adding capability '" + cap + "'";
                // A capability the builder rejects is only logged, at WARN level. Transport types are
                // not guarded, so a rejected transport propagates.
                logger.warning("NetworkRequestCompat", message, e);
            }
        }
        for (int trans : transports) {
            b.addTransportType(trans);
        }
        NetworkRequest networkRequest = b.build();
        return networkRequest;
    }

    /**
     * 最小 Kiosk Lock Task 執行。
     *
     * 僅在以下條件全部成立時，才設定 Lock Task packages（含本 App 自身 package）
     * 並呼叫 Activity.startLockTask()：
     *   1) App 為 Device Owner
     *   2) policy kiosk 區塊 mode = lock_task 且 ownerApproval = true
     *   3) 非 debug build
     * 任一不滿足 → 不設定 packages、不強鎖、回傳結構化錯誤。
     *
     * @param activity 目前 Activity（用於取 DevicePolicyManager 與 startLockTask）
     * @param policyJson 已解析的 kiosk policy JSON
     * @param debug 為 true 時拒絕進入 Lock Task
     * @return 結構化結果 JSONObject
     * @throws JSONException 組裝回傳 JSON 時的型別例外
     */
    public static JSONObject enterKioskMode(
            Activity activity,
            JSONObject policyJson,
            boolean debug
    ) throws JSONException {
        // 1) 先取診斷 policy（device-owner / lockTask 狀態 + allow 判定）
        JSONObject policy = buildKioskPolicy(activity, policyJson, debug);
        // A policy without an "allowed" key is treated as not allowed.
        boolean allowed = policy.optBoolean("allowed", false);

        // 2) 拒絕路徑：allowed=false 時不觸碰 DevicePolicyManager、不強鎖
        if (!allowed) {
            String message = policy.optString("reason", "Kiosk is not allowed.");
            return ResponseFactory.error("KIOSK_NOT_ALLOWED", message, false);
        }

        // 3) 取得 DevicePolicyManager 與 admin ComponentName
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        // Without a DevicePolicyManager, Lock Task packages cannot be set, so this is reported as
        // missing Device Owner.
        if (dpm == null) {
            return ResponseFactory.error("DEVICE_OWNER_REQUIRED", "Device Owner is unavailable.", false);
        }
        ComponentName adminComponent = new ComponentName(activity, AppDeviceAdminReceiver.class);

        // 4) 組 Lock Task package 集合：本 App 自身 + policy allow-list 之合法 package。
        Set<String> lockTaskPackages = new LinkedHashSet<>();
        // This app's package goes in first. The LinkedHashSet keeps insertion order and drops
        // duplicates, so it stays first even if the allow-list repeats it.
        lockTaskPackages.add(activity.getPackageName());
        // The allow-list comes from the resolved kiosk block. When the caller gave no kiosk
        // object, the default block has an empty packages array and only this app gets locked.
        JSONArray pkgs = policy.optJSONObject("kiosk").optJSONArray("packages");
        if (pkgs != null) {
            for (int i = 0; i < pkgs.length(); i++) {
                String pkg = pkgs.optString(i, "");
                // package 名僅允許 [a-z0-9_] 與點分段，防注入
                if (pkg.matches("^[a-z][a-z0-9_]*(?:\\.[a-z][a-z0-9_]*)+$")) {
                    lockTaskPackages.add(pkg);
                }
            }
        }
        // The packages must be whitelisted before startLockTask, because the lock applies only to
        // packages on this list.
        dpm.setLockTaskPackages(
                adminComponent,
                lockTaskPackages.toArray(new String[0])
        );

        // Lock Task features only exist from API 28. A value of 0 turns off every optional
        // feature, and below 28 the system defaults stay unchanged.
        if (Build.VERSION.SDK_INT >= 28) {
            // Lock Task feature 旗標：僅在 controls.allowNotifications 時開啟通知（系統要求同時開啟 Home），其餘全關。
            JSONObject controls = policy.optJSONObject("controls");
            boolean allowNotif = controls != null && controls.optBoolean("allowNotifications", false);
            int features = allowNotif
                    ? DevicePolicyManager.LOCK_TASK_FEATURE_HOME | DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS
                    : 0;
            dpm.setLockTaskFeatures(adminComponent, features);
        }

        // 5) 真正進入 Lock Task Mode，並回報實際授權的 packages
        activity.startLockTask();
        // The reported packages are the exact set passed to setLockTaskPackages, including this
        // app.
        return ResponseFactory.success(new JSONObject().put("entered", true).put("packages", new JSONArray(lockTaskPackages)));
    }

    /**
     * Build policy helper：
     * 1) 補齊 kiosk / controls / integrity / managedConfig / rollback 區塊的預設值。
     * 2) 附上 deviceOwner、lockTaskActive、allowed 與 reason。
     * 3) 僅在 mode=lock_task、ownerApproval、Device Owner 且非 debug 時 allowed=true。
     */
    public static JSONObject buildKioskPolicy( Activity activity, JSONObject userPolicy, boolean isDebug) throws JSONException {
        // A null policy is treated as an empty one, which resolves to every default and
        // allowed=false.
        JSONObject resolvedPolicy = userPolicy;
        if (resolvedPolicy == null) {
            resolvedPolicy = new JSONObject();
        }

        JSONObject policy = new JSONObject();
        try {
            JSONObject kioskObj = resolvedPolicy.optJSONObject("kiosk");
            JSONObject controlsObj = resolvedPolicy.optJSONObject("controls");
            JSONObject integrityObj = resolvedPolicy.optJSONObject("integrity");

            // The version is at least 1, so 0 or -3 becomes 1. The flat keys kioskMode,
            // ownerApproval and integrityMode are read only when the matching nested block is
            // absent.
            policy.put("version", Math.max(1, resolvedPolicy.optInt("version", 1)))
                    .put("kiosk", kioskObj != null ? kioskObj
                            : new JSONObject().put("mode", resolvedPolicy.optString("kioskMode", "disabled"))
                            .put("ownerApproval", resolvedPolicy.optBoolean("ownerApproval", false))
                            .put("packages", new JSONArray())
                    )
                    .put("controls", controlsObj != null ? controlsObj
                            : new JSONObject().put("allowStatusBar", false)
                            .put("allowNotifications", false)
                            .put("allowExternalLinks", false)
                            .put("allowScreenshot", false)
                            .put("allowAppExit", false)
                    )
                    .put("integrity", integrityObj != null ? integrityObj
                            : new JSONObject().put("mode", resolvedPolicy.optString("integrityMode", "disabled"))
                            .put("cloudProjectNumber", JSONObject.NULL)
                    )
                    .put("managedConfig", resolvedPolicy.optJSONObject("managedConfig") != null
                            ? resolvedPolicy.optJSONObject("managedConfig")
                            : new JSONObject()
                    )
                    .put("rollback", resolvedPolicy.optJSONObject("rollback") != null
                            ? resolvedPolicy.optJSONObject("rollback")
                            : new JSONObject().put("enabled", true)
                    );
        } catch (Exception ignored) {
            // 保留已組好的部分，繼續回傳結構化物件
        }

        // If building the policy threw partway, some blocks may be missing, so a missing kiosk
        // block reads as mode "disabled" without approval.
        JSONObject kiosk = policy.optJSONObject("kiosk");
        String mode = kiosk != null ? kiosk.optString("mode", "disabled") : "disabled";
        boolean ownerApproval = kiosk != null && kiosk.optBoolean("ownerApproval", false);

        boolean isDeviceOwn = false;
        DevicePolicyManager dpm = activity.getSystemService(DevicePolicyManager.class);
        if (dpm != null) {
            isDeviceOwn = dpm.isDeviceOwnerApp(activity.getPackageName());
        }

        boolean isLockTaskActive = false;
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            isLockTaskActive = am.isInLockTaskMode();
        }

        // allowed=true 僅限 lock_task + ownerApproval + deviceOwn 條件時；於 debug 一律為 false。
        boolean wouldLock = "lock_task".equals(mode)
                && ownerApproval
                && isDeviceOwn;
        // Debug forces allowed to false even when mode, approval and Device Owner all hold.
        boolean allowed = wouldLock && !isDebug;

        // Copying through toString detaches the result from the caller's nested objects, so adding
        // deviceOwner, lockTaskActive, allowed and reason never changes the policy that was passed
        // in.
        JSONObject result = new JSONObject(policy.toString());
        result.put("deviceOwner", isDeviceOwn)
                .put("lockTaskActive", isLockTaskActive)
                .put("allowed", allowed);
        // The reasons are checked in a fixed order: a debug build without Device Owner reports
        // DEVICE_OWNER_REQUIRED, and KIOSK_POLICY_DISABLED is reported only when Device Owner
        // holds and the build is not debug.
        String reason = allowed
                ? "OK"
                : (!isDeviceOwn ? "DEVICE_OWNER_REQUIRED"
                : isDebug ? "KIOSK_DISABLED_IN_DEBUG"
                : "KIOSK_POLICY_DISABLED");
        result.put("reason", reason);
        return result;
    }

    // isIsolatedProcess() 的結果快取
    public static Boolean cachedIsolated;

    /**
     * 判斷目前 process 是否為 isolated process (API 28+ 用公開 API；
     * 低於 28 走反射)。
     */
    public static boolean isIsolatedProcess() {
        // The answer is computed once and then reused. Setting cachedIsolated back to null forces
        // a new check.
        if (cachedIsolated == null) {
            if (Build.VERSION.SDK_INT >= 28) {
                cachedIsolated = Process.isIsolated();
            } else {
                try {
                    // Below API 28 the method is looked up by reflection, and any reflective
                    // failure caches false.
                    Method m = Process.class.getDeclaredMethod("isIsolated");
                    Object value = m.invoke(null);
                    // A null result throws instead of being cached, so the next call tries again.
                    if (value == null) {
                        throw new NullPointerException("Process.isIsolated returned null");
                    }
                    cachedIsolated = (Boolean) value;
                } catch (ReflectiveOperationException e) {
                    cachedIsolated = false;
                }
            }
        }
        return cachedIsolated;
    }

    /**
     * 取得 NetworkRequest 是否包含指定 capability。
     */
    public static boolean hasCapability(NetworkRequest request, int capability) {
        return request.hasCapability(capability);
    }

    /**
     * 取得 NetworkRequest 是否包含指定 transport type。
     */
    public static boolean hasTransport(NetworkRequest request, int transport) {
        return request.hasTransport(transport);
    }

    /**
     * TextView：first baseline 距 top 的高度 (API 28)。
     */
    public static void setFirstBaselineToTopHeight(TextView tv, int topHeightPx) {
        tv.setFirstBaselineToTopHeight(topHeightPx);
    }

    /**
     * 取得 TextView 的文字量測參數。
     */
    public static PrecomputedText.Params getTextMetricsParams(TextView textView) {
        return textView.getTextMetricsParams();
    }

    /**
     * 取得 ViewConfiguration 的 scaledHoverSlop。
     */
    public static int getScaledHoverSlop(ViewConfiguration item) {
        return item.getScaledHoverSlop();
    }

    /**
     * 有實體鍵盤時是否顯示選單快捷鍵。
     */
    public static boolean shouldShowMenuShortcuts(ViewConfiguration item) {
        return item.shouldShowMenuShortcutsWhenKeyboardPresent();
    }

    /**
     * Returns the safe inset top of the cutout.
     */
    public static int getSafeInsetTop(DisplayCutout cutout) {
        return cutout.getSafeInsetTop();
    }

    /**
     * Returns the safe inset bottom of the cutout.
     */
    public static int getSafeInsetBottom(DisplayCutout cutout) {
        return cutout.getSafeInsetBottom();
    }

    /**
     * Returns the safe inset left of the cutout.
     */
    public static int getSafeInsetLeft(DisplayCutout cutout) {
        return cutout.getSafeInsetLeft();
    }

    /**
     * Returns the safe inset right of the cutout.
     */
    public static int getSafeInsetRight(DisplayCutout cutout) {
        return cutout.getSafeInsetRight();
    }

    /**
     * Returns the resource ID of a TYPE_RESOURCE icon.
     */
    public static int getIconResId(Object icon) {
        // The argument must be an Icon, otherwise the cast throws ClassCastException. This also
        // applies to the three icon helpers below.
        return ((Icon) icon).getResId();
    }

    // Returns the package name for a TYPE_RESOURCE icon.
    public static String getIconResPackage(Object icon) {
        return ((Icon) icon).getResPackage();
    }

    // Returns the uri representing an TYPE_URI icon.
    public static Uri getIconUri(Object icon) {
        return ((Icon) icon).getUri();
    }

    // Returns this icon's data type.
    public static int getIconType(Object icon) {
        return ((Icon) icon).getType();
    }

    /**
     * Package version number including the major version in the upper 32 bits
     * and minor version in the lower bits.
     */
    public static final long getLongVersionCode(PackageInfo pkgInfo){
        // Example: major 2 and minor 5 give (2 << 32) | 5 = 8589934597.
        return pkgInfo.getLongVersionCode();
    }

    /**
     * Returns the class loader of the currently loaded WebView implementation.
     */
    public static ClassLoader getWebViewClassLoader() {
        return WebView.getWebViewClassLoader();
    }

    //Get the digit strings for the symbols.
    public static String[] getDigitStrings(DecimalFormatSymbols symbol){
        return symbol.getDigitStrings();
    }

    public static Executor  getMainExecutor(final Context context)
    { return context.getMainExecutor();}

    public static void  accessJobNetwork(JobParameters job) // 存取工作網路。
    { job.getNetwork(); }

    public static String getProcessName(){ return Application.getProcessName(); }
}
