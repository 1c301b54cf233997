/*
 * Robolectric tests that drive the app's native UI actions through Bridge and check both what the
 * user sees and the JSON answer. Actions that answer only after the user acts go through
 * Bridge.open, whose returned handle is later passed to Bridge.reply once a button, list item or
 * picker has been clicked. Actions that answer at once go through Bridge.call. Each interaction is
 * followed by idling the main looper, so work the click posts has run before the answer or a view
 * is read; dialogs are reached through ShadowDialog or by their fragment tag.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.datepicker.CalendarConstraints;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ir.sanamgallery.app.R;

@RunWith(RobolectricTestRunner.class)
public class UiTest {
    private MainActivity activity;

    @Before
    public void start() {
        // Runs before every test, so each test works on an activity of its own.
        activity = Bridge.start();
    }



    /**
     * performClick runs the listener at once, but anything it posts to the main looper waits until
     * the looper is idled, so idling here lets that work finish before the caller reads an answer.
     */
    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * DialogFragment.show only commits a transaction, so pending ones are run first; otherwise
     * findFragmentByTag finds nothing yet and the cast result is null. requireDialog throws when
     * the fragment has no dialog.
     */
    private Dialog fragmentDialog(String tag) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).requireDialog();
    }

    @Test
    public void alertAndConfirmAnswerWithTheButtonPressed() throws Exception {
        String alert = Bridge.open(activity, "ui.alert", "{\"message\":\"Saved\"}");
        // The alert is a framework AlertDialog, and its positive button answers acknowledged true.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(Bridge.reply(alert).getJSONObject("data").getBoolean("acknowledged"));

        String yes = Bridge.open(activity, "ui.confirm", "{\"message\":\"Delete?\"}");
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(Bridge.reply(yes).getJSONObject("data").getBoolean("confirmed"));

        String no = Bridge.open(activity, "ui.confirm", "{\"message\":\"Delete?\"}");
        // Answering a confirm with the negative button gives confirmed false in data, not the
        // USER_CANCELLED code that the bottom sheet and pickers give when cancelled.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(Bridge.reply(no).getJSONObject("data").getBoolean("confirmed"));

        String sheet = Bridge.open(activity, "ui.actionSheet", "{\"options\":[\"Copy\",\"Share\"]}");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Positions count from zero, so 1 is "Share", and that position comes back as index; the
        // looper is idled by hand because this is not a click through click().
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, Bridge.reply(sheet).getJSONObject("data").getInt("index"));
    }

    @Test
    public void toastAndSnackbarShowTheirMessage() throws Exception {
        Bridge.tap(activity);
        // ui.toast answers ok at the top level with nothing under data to check, so the shown text
        // is read from Robolectric's toast record instead.
        assertTrue(Bridge.call(activity, "ui.toast", "{\"message\":\"Hello\"}").getBoolean("ok"));
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        Bridge.tap(activity);
        assertTrue(Bridge.call(activity, "ui.snackbar", "{\"message\":\"Plain\"}").getJSONObject("data").getBoolean("shown"));

        // With an action the snackbar waits for a tap, so it goes through open; the answer carries
        // the action's id "undo", not its title.
        String withAction = Bridge.open(activity, "ui.snackbar", "{\"message\":\"Undo?\",\"action\":{\"id\":\"undo\",\"title\":\"Undo\"}}");
        Button action = activity.findViewById(com.google.android.material.R.id.snackbar_action);
        click(action);
        assertEquals("undo", Bridge.reply(withAction).getJSONObject("data").getString("actionId"));
    }

    @Test
    public void bottomSheetAnswersTheChosenItemOrCancelled() throws Exception {
        String pick = Bridge.open(activity, "ui.bottomSheet", "{\"items\":[{\"id\":\"a\",\"title\":\"A\"},{\"id\":\"b\",\"title\":\"B\"}]}");
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        // The item is found by its title "B"; its answer gives the id "b" and its position 1 in
        // items. The parent is kept only for the later non-null check.
        ViewGroup buttons = (ViewGroup) ((Button) findButton(sheet, "B")).getParent();
        click(findButton(sheet, "B"));
        JSONObject chosen = Bridge.reply(pick).getJSONObject("data");
        assertEquals("b", chosen.getString("id"));
        assertEquals(1, chosen.getInt("index"));
        assertNotNull(buttons);

        String cancel = Bridge.open(activity, "ui.bottomSheet", "{\"items\":[{\"id\":\"a\",\"title\":\"A\"}]}");
        // The cancel button is matched by the app's own cancel string, and cancelling answers with
        // the USER_CANCELLED code instead of data.
        click(findButton((Dialog) ShadowDialog.getLatestDialog(), activity.getString(R.string.cancel)));
        assertEquals("USER_CANCELLED", Bridge.code(Bridge.reply(cancel)));
    }

    private static View findButton(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search in child order that returns the first Button whose text matches, or null
     * when none does, after which click fails on the null. contentEquals is used because getText
     * gives a CharSequence, which may be styled text that String.equals would never match.
     */
    private static View find(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loadingShowsUpdatesAndHidesWithTheLastRequest() throws Exception {
        Bridge.tap(activity);
        // Two shows, one under each action name, then two hides: the first hide leaves the dialog
        // up and only the second takes it down, so it hides with the last request.
        Bridge.call(activity, "ui.loading.show", "{\"message\":\"Wait\"}");
        Bridge.call(activity, "loading.show", "{}");
        // The progress sent, 40, is echoed back under data.
        assertEquals(40, Bridge.call(activity, "loading.progress", "{\"progress\":40}").getJSONObject("data").getInt("progress"));
        Bridge.call(activity, "loading.hide", "{}");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Bridge.call(activity, "loading.hide", "{}");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickersAnswerTheChosenValueOrCancelled() throws Exception {
        String date = Bridge.open(activity, "picker.date", "{\"value\":\"2026-03-04\"}");
        // Confirming without changing the day answers the starting value unchanged.
        click(fragmentDialog("appnative-date").findViewById(com.google.android.material.R.id.confirm_button));
        assertEquals("2026-03-04", Bridge.reply(date).getJSONObject("data").getString("value"));

        String time = Bridge.open(activity, "picker.time", "{\"value\":\"09:05\",\"is24Hour\":true}");
        click(fragmentDialog("appnative-time").findViewById(com.google.android.material.R.id.material_timepicker_ok_button));
        assertEquals("09:05", Bridge.reply(time).getJSONObject("data").getString("value"));

        String dateTime = Bridge.open(activity, "picker.dateTime", "{\"value\":\"2026-03-04T10:30\"}");
        // The date picker is confirmed first and then the time picker, each found by its own tag,
        // and the answer joins both parts as "2026-03-04T10:30".
        click(fragmentDialog("appnative-datetime-date").findViewById(com.google.android.material.R.id.confirm_button));
        click(fragmentDialog("appnative-datetime-time").findViewById(com.google.android.material.R.id.material_timepicker_ok_button));
        assertEquals("2026-03-04T10:30", Bridge.reply(dateTime).getJSONObject("data").getString("value"));

        // With min and max, only the days between them can be picked.
        String cancelled = Bridge.open(activity, "picker.date", "{\"min\":\"2026-03-02\",\"max\":\"2026-03-30\"}");
        // Called only to run pending transactions, so the lookup below finds the picker fragment.
        fragmentDialog("appnative-date");
        CalendarConstraints bounds = activity.getSupportFragmentManager().findFragmentByTag("appnative-date")
                .requireArguments().getParcelable("CALENDAR_CONSTRAINTS_KEY");
        // Worked bounds: 2026-03-01 is a day before min and is refused, 2026-03-30 equals max and
        // is allowed, so max is inclusive, and 2026-03-31 lies past it.
        assertFalse(bounds.getDateValidator().isValid(NativeActionHandler.parseUtcDateMillis("2026-03-01")));
        assertTrue(bounds.getDateValidator().isValid(NativeActionHandler.parseUtcDateMillis("2026-03-30")));
        assertFalse(bounds.getDateValidator().isValid(NativeActionHandler.parseUtcDateMillis("2026-03-31")));
        click(fragmentDialog("appnative-date").findViewById(com.google.android.material.R.id.cancel_button));
        assertEquals("USER_CANCELLED", Bridge.code(Bridge.reply(cancelled)));

        String select = Bridge.open(activity, "picker.select", "{\"items\":[{\"label\":\"Red\",\"value\":\"r\"},{\"label\":\"Blue\",\"value\":\"b\"}]}");
        // The second item is picked, and its value "b" is answered rather than its label "Blue".
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals("b", Bridge.reply(select).getJSONObject("data").getString("value"));
    }

    @Test
    public void hapticsVibrate() throws Exception {
        Bridge.tap(activity);
        assertTrue(Bridge.call(activity, "haptics.success", "{}").getJSONObject("data").getBoolean("played"));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Robolectric's vibrator shadow records the vibration, so this shows the action really
        // asked the device to vibrate.
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void shellPartsFollowThePage() throws Exception {
        Bridge.call(activity, "navigation.setTitle", "{\"title\":\"Orders\"}");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.app_native_toolbar).getVisibility());

        BottomNavigationView tabs = activity.findViewById(R.id.app_native_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        Bridge.call(activity, "tabs.setBadge", "{\"tabId\":\"search\",\"count\":3}");
        // tabId "search" is the menu item at position 1, as these lookups assume, and its badge
        // shows the count 3.
        assertEquals(3, tabs.getBadge(tabs.getMenu().getItem(1).getItemId()).getNumber());
        Bridge.call(activity, "tabs.clearBadge", "{\"tabId\":\"search\"}");
        // Clearing removes the badge itself, so getBadge gives null rather than a badge showing
        // zero.
        assertEquals(null, tabs.getBadge(tabs.getMenu().getItem(1).getItemId()));

        // Selecting the tab in code fires the navigation's listener, which must both emit
        // tabSelected with the tab's id and load that tab's address in the web view.
        tabs.setSelectedItemId(tabs.getMenu().getItem(1).getItemId());
        assertTrue(Bridge.emitted("tabSelected", "\"id\":\"search\""));
        assertEquals("https://app-home.example/search", shadowOf(activity.webView).getLastLoadedUrl());

        Bridge.call(activity, "splash.hide", "{}");
        // The splash is set to GONE, so it no longer takes up layout space.
        assertEquals(View.GONE, activity.splashView.getVisibility());
    }
}
