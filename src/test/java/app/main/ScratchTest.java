package app.main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void scratch() throws Exception {
        MainActivity a = Bridge.start();
        String[][] calls = {
            {"core.initialize", "{}"}, {"core.supports", "{\"method\":\"ui.toast\"}"}, {"core.hasExperience", "{\"key\":\"forms.automaticEnhancement\"}"},
            {"app.getInfo", "{}"}, {"device.getInfo", "{}"}, {"network.getStatus", "{}"}, {"permissions.getAll", "{}"},
            {"theme.get", "{}"}, {"device.getLocale", "{}"}, {"screen.getSafeArea", "{}"}, {"deepLinks.getInitialUrl", "{}"},
            {"offline.getStatus", "{}"}, {"localDatabase.status", "{}"}, {"offlineSync.status", "{}"},
            {"notifications.listPending", "{}"}, {"enterprise.getPolicy", "{}"}, {"analytics.getState", "{}"},
            {"voice.start", "{}"}, {"debug.getBridgeInfo", "{}"}, {"secureStorage.set", "{\"key\":\"a\",\"value\":\"b\"}"},
            {"secureStorage.get", "{\"key\":\"a\"}"}, {"biometric.isAvailable", "{}"}, {"googleAuth.isAvailable", "{}"},
            {"mediaSession.status", "{}"}, {"usb.listDevices", "{}"}, {"nfc.isAvailable", "{}"}, {"bluetooth.isAvailable", "{}"},
            {"share.getReceived", "{}"}, {"files.getMetadata", "{\"handle\":\"x\"}"}, {"transfers.status", "{\"id\":1}"},
            {"background.status", "{\"id\":\"x\"}"}, {"store.openAppPage", "{}"}, {"app.checkUpdate", "{}"},
        };
        for (String[] c : calls) {
            Bridge.tap(a);
            try {
                System.out.println(c[0] + " -> " + Bridge.call(a, c[0], c[1]));
            } catch (Throwable t) {
                System.out.println(c[0] + " !! " + t);
            }
        }
    }
}
