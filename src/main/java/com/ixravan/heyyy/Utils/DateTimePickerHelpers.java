/*
 * Constructing an instance immediately shows a dialog with a time picker and a date picker, both
 * set to now, and seeds the public fields with the same values. The picker listeners keep the
 * fields current as the user changes them. Tapping the footer copies the pickers' final values
 * into the fields, runs onDateTimeSet and closes the dialog. The callback can then read getDate or
 * the fields; cancelling the dialog never runs it.
 */
package com.ixravan.heyyy.Utils;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.ixravan.heyyy.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerHelpers {

    private String TAG = "DateTimePickerHelpers";

    /**
     * mMonth is zero-based like Calendar.MONTH and DatePicker's month, and mHour runs from 0 to
     * 23.
     */
    public int mYear, mMonth, mDay, mHour, mMinute;

    private final Runnable onDateTimeSet;
    private Context mContext;

    public DateTimePickerHelpers(Context mContext, Runnable onDateTimeSet) {
        this.mContext = mContext;
        this.onDateTimeSet = onDateTimeSet;
        // The dialog is shown from the constructor, so mContext must be able to host a Dialog.
        launchDateTime();
    }

    public Date getDate() {
        Calendar cal = Calendar.getInstance();
        // set fills in only these five fields, so the seconds and milliseconds come from the
        // moment getDate is called.
        cal.set(mYear, mMonth, mDay, mHour, mMinute);
        Log.d(TAG, "getDate "+mYear+", "+mMonth+", "+mDay+", "+mHour+", "+mMinute);
        return cal.getTime();
    }

    public void launchDateTime() {
        final Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.datetimepicker_layout);
        dialog.setTitle(R.string.meetup_edit_dialog_title);
        final TimePicker tp = (TimePicker) dialog.findViewById(R.id.timePicker1);
        final DatePicker dp = (DatePicker) dialog.findViewById(R.id.datePicker1);

        final Calendar cal = Calendar.getInstance();
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDay = cal.get(Calendar.DAY_OF_MONTH);
        mHour = cal.get(Calendar.HOUR_OF_DAY);
        mMinute = cal.get(Calendar.MINUTE);

        tp.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        tp.setCurrentMinute(cal.get(Calendar.MINUTE));
        tp.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Log.d(TAG, "onTimeChanged : " + hourOfDay + ":" + minute);
                mHour = hourOfDay;
                mMinute = minute;
            }
        });

        dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year,
                                              int monthOfYear, int dayOfMonth) {
                        Log.d(TAG, "onDateChanged : " + mYear + "/" + mMonth + "/" + mDay);
                        mYear = year;
                        mMonth = monthOfYear;
                        mDay = dayOfMonth;
                    }
                });

        // Back cancels the dialog without running onDateTimeSet, and the fields keep whatever the
        // listeners last wrote.
        dialog.setCancelable(true);
        dialog.findViewById(R.id.datetimepicker_footer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pickers are read directly on confirm, so the fields match what the dialog
                // shows whether or not the listeners fired.
                mHour = tp.getCurrentHour();
                mMinute = tp.getCurrentMinute();
                mYear = dp.getYear();
                mMonth = dp.getMonth();
                mDay = dp.getDayOfMonth();
                // The callback runs while the dialog is still open, after all five fields are
                // final.
                onDateTimeSet.run();
                dialog.cancel();
            }
        });
        dialog.show();
    }
}
