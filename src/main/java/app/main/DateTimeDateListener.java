/*
 * First step of a two-step date and time pick. When the date is confirmed, it copies the picked
 * year, month and day into the shared calendar, then opens a Material time picker seeded from it.
 * The same calendar object goes to the time step's LicenseCloseListener, which reads the date set
 * here. Cancelling the time step goes to PickerCancelListener instead.
 */
package app.main;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.timepicker.MaterialTimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date step of picker.dateTime: keeps the picked day in the calendar, then asks for the time; the
 * time step's OK (LicenseCloseListener kind 0) answers the page.
 */
public final class DateTimeDateListener implements MaterialPickerOnPositiveButtonClickListener<Long> {
    public final NativeActionHandler handler;
    public final Calendar calendar;
    public final ResponseSender sender;

    public DateTimeDateListener(NativeActionHandler handler, Calendar calendar, ResponseSender sender) {
        this.handler = handler;
        this.calendar = calendar;
        this.sender = sender;
    }

    @Override
    public void onPositiveButtonClick(Long selection) {
        // The picker gives the day as UTC midnight.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.setTimeInMillis(selection);
        // Only year, month and day are replaced, and the calendar keeps its own zone and time of
        // day. A selection that decodes to day 5 in UTC sets day 5, even where local time at that
        // instant is still day 4.
        calendar.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        MainActivity activity = handler.activity;
        // The 12 or 24 hour clock follows the device setting.
        MaterialTimePicker picker = NativeActionHandler.timePicker(
                android.text.format.DateFormat.is24HourFormat(activity), calendar);
        picker.addOnPositiveButtonClickListener(new LicenseCloseListener(calendar, picker, sender, 0));
        picker.addOnNegativeButtonClickListener(new PickerCancelListener(sender, 1));
        picker.show(activity.getSupportFragmentManager(), "appnative-datetime-time");
    }
}
