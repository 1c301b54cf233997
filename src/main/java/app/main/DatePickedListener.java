/*
 * Turns the Material date picker's confirmed selection, epoch milliseconds at UTC midnight, into a
 * yyyy-MM-dd string and sends it to the page through the ResponseSender. Any failure sends a
 * retryable NATIVE_ERROR instead.
 */
package app.main;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * OK of picker.date: the picked day (UTC midnight, as the Material picker gives it) as
 * {value:"yyyy-MM-dd"}.
 */
public final class DatePickedListener implements MaterialPickerOnPositiveButtonClickListener<Long> {
    public final ResponseSender sender;

    public DatePickedListener(ResponseSender sender) {
        this.sender = sender;
    }

    @Override
    public void onPositiveButtonClick(Long selection) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Formatting in UTC keeps the picked day. In a zone west of UTC, that UTC midnight
            // would print as the previous date.
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            sender.send(ResponseFactory.success(new JSONObject().put("value", format.format(new Date(selection)))));
        } catch (Exception e) {
            sender.send(ResponseFactory.error("NATIVE_ERROR", "Could not read the selected date.", true));
        }
    }
}
