/*
 * Device admin receiver that overrides nothing and keeps every default DeviceAdminReceiver
 * behavior.
 */
package app.main;

import android.app.admin.DeviceAdminReceiver;

public final class AppDeviceAdminReceiver extends DeviceAdminReceiver {
}
