/*
 * Serves the "camera." native methods by starting either the app's own camera activity or a system
 * capture intent, and lets only one camera operation run at a time. The one active operation is
 * kept in pendingCall; it is set by beginOperation and cleared here when a launch or file setup
 * fails. Results come back through the launcher registered in the constructor. Direct camera modes
 * first check a config flag and the camera permission.
 */
package app.main;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

public final class CameraCapabilityHandler implements NativeCapability {
    /**
     * The single active camera operation, or null when idle; a second request is refused while it
     * is set.
     */
    public StoreReviewHandler pendingCall;
    public final MainActivity activity;
    public final AppNativeConfig config;
    public final PermissionHandler permissionManager;
    public final NativeFileBridge fileBridge;
    public final ActivityResultLauncher<Intent> launcher;

    public CameraCapabilityHandler(MainActivity activity, AppNativeConfig config, PermissionHandler permissionManager, NativeFileBridge fileBridge) {
        this.activity = activity; this.config = config; this.permissionManager = permissionManager; this.fileBridge = fileBridge;
        // registerForActivityResult must be called before the activity is started, so this handler
        // has to be built early in the activity's lifecycle.
        this.launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new JsCallback(0,this));
    }
    /**
     * Claims every method with the prefix, so unknown camera methods reach the default branch and
     * get CAPABILITY_UNAVAILABLE instead of going to another handler.
     */
    @Override public final boolean supports(String method) { return method.startsWith("camera."); }
    @Override public final void handle(NativeRequest request, JsCallback callback) {
        switch(request.method) {
            case "camera.open":
            case "camera.capturePhoto": launchCamera("photo", request.method, callback); break;
            // With direct camera enabled, video goes through the app's camera activity; otherwise
            // it falls back to the system video intent, which skips the permission check that
            // launchCamera does.
            case "camera.captureVideo": if(config.isCapabilityEnabled("camera.direct")) launchCamera("video", request.method, callback); else if(beginOperation(new StoreReviewHandler(request.method, callback),callback)) launchIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), "No video camera is available."); break;
            case "camera.scanQr": launchCamera("analyzeQr", request.method, callback); break;
            case "camera.scanBarcode": launchCamera("analyzeBarcode", request.method, callback); break;
            case "camera.scanDocument": launchCamera("document", request.method, callback); break;
            case "camera.preview": launchCamera("preview", request.method, callback); break;
            case "camera.analyze": launchCamera("analyze", request.method, callback); break;
            case "camera.capture": {
                if(!beginOperation(new StoreReviewHandler(request.method, callback), callback)) return;
                // A failed mkdirs clears pendingCall before replying, so the failed attempt does
                // not block later camera calls.
                File directory = new File(activity.getCacheDir(), "native"); if(!directory.exists()&&!directory.mkdirs()){ pendingCall=null; callback.onResult(ResponseFactory.error("NATIVE_ERROR","Could not prepare a capture file.",true)); return; }
                File output = new File(directory, "capture-"+System.currentTimeMillis()+".jpg");
                // The content Uri is stored on the pending call so it is still available when the
                // result arrives; the authority has to match a FileProvider declared for the app.
                pendingCall.target = FileProvider.getUriForFile(activity, activity.getPackageName()+".update.fileprovider", output);
                launchIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, (Uri) pendingCall.target).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION), "No camera app is available."); break;
            } default: callback.onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE","This native method is not available.",true));
        }
    }
    /**
     * Returns false after sending OPERATION_IN_PROGRESS itself, so callers only need to return.
     */
    public final boolean beginOperation(StoreReviewHandler call,JsCallback callback){ if(pendingCall!=null){callback.onResult(ResponseFactory.error("OPERATION_IN_PROGRESS","Another camera operation is already active.",true));return false;} pendingCall=call;return true; }
    /**
     * If the permission is missing, the request is handed to the permission handler as a deferred
     * task before any operation is begun, so nothing stays pending while the permission prompt is
     * open.
     */
    public final void launchCamera(String mode,String method,JsCallback callback){ if(!config.isCapabilityEnabled("camera.direct")){callback.onResult(ResponseFactory.error("CAPABILITY_DISABLED","Direct camera access is not enabled.",true));return;} if(!"granted".equals(permissionManager.getStatus("camera"))){permissionManager.ensureGranted("camera",new DeferredTask(this,mode,method,callback,3),callback);return;} if(!beginOperation(new StoreReviewHandler(method,callback),callback))return; launchIntent(new Intent(activity, AppNativeCameraActivity.class).putExtra("mode",mode), "The direct camera is unavailable in this build."); }
    /**
     * If no activity can handle the intent, the pending call is cleared first and then its stored
     * callback gets the given message, which leaves the handler free for the next request.
     */
    public final void launchIntent(Intent intent,String unavailable){ try{launcher.launch(intent);}catch(Exception unavailableCamera){StoreReviewHandler call=pendingCall;pendingCall=null;if(call!=null)((JsCallback) call.request).onResult(ResponseFactory.error("CAPABILITY_UNAVAILABLE",unavailable,true));} }
}
