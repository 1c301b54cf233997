/*
 * Handles two unrelated clicks and reads its three Object fields as different types for each kind.
 * Kind 0 confirms a time picker: it merges the chosen hour and minute into the given calendar and
 * sends the result as local date-time text, or a NATIVE_ERROR if that fails. Any other kind
 * dismisses a license banner by storing a dismissal deadline in the update checker's preferences
 * and hiding the view.
 */
package app.main;

import android.content.SharedPreferences;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.android.material.timepicker.MaterialTimePicker;

import org.json.JSONObject;


public final class LicenseCloseListener implements View.OnClickListener {
    public final int kind; public final Object calendar; public final Object picker; public final Object callback;
    public LicenseCloseListener(Object calendar,Object picker,Object callback,int kind){this.kind=kind;this.calendar=calendar;this.picker=picker;this.callback=callback;}
    @Override public final void onClick(View view){
        switch(kind){
            case 0 -> {
                Calendar calendar = (Calendar) this.calendar;
                MaterialTimePicker picker = (MaterialTimePicker) this.picker;
                ResponseSender callback = (ResponseSender) this.callback;
                try {
                    // Only hour and minute are replaced; the date already in the calendar stays,
                    // and seconds are dropped by the format.
                    calendar.set(Calendar.HOUR_OF_DAY,picker.getHour()); calendar.set(Calendar.MINUTE,picker.getMinute());
                    JSONObject out = new JSONObject();
                    // Hour 14 and minute 5 give a value ending in "T14:05"; Locale.US keeps the
                    // digits ASCII on any device locale.
                    SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm",Locale.US);
                    formatter.setTimeZone(TimeZone.getDefault());
                    out.put("value", formatter.format(new Date(calendar.getTimeInMillis())));
                    callback.send(ResponseFactory.success(out));
                } catch (Exception e) { callback.send(ResponseFactory.error("NATIVE_ERROR", "Could not read the selected date and time.", true)); }
            } default -> {
                // In this branch the fields hold the activity, the license status and the banner,
                // not a calendar, picker and sender.
                MainActivity activity = (MainActivity) calendar;
                // With dismissHours of 24 the deadline is now plus 86,400,000 ms; the long literal
                // keeps the product in long arithmetic.
                LicenseStatus status = (LicenseStatus) this.picker;
                View banner = (View) callback;
                // Hide the banner for the configured number of hours.
                ((SharedPreferences) activity.updateChecker.prefs).edit()
                        .putLong("dismiss_until", status.dismissHours * 3600000L + System.currentTimeMillis()).apply();
                banner.setVisibility(View.GONE);
            }
        }
    }
}
