/*
 * Collects a begin time and then an end time from a date/time picker dialog into two Calendar
 * objects that the whole flow shares. The first click copies the picker's date and minute into
 * begin and posts a call to Common.initPicker for the end step. The second click fills end and
 * dismisses the dialog. It passes both Calendars to the callback only if end is after begin;
 * otherwise it shows a message whose button restarts the selection through Common.getBeginEndTime.
 */
package com.selravia.mcu.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.selravia.mcu.R;

import java.util.Calendar;

class CommonClosure implements android.view.View.OnClickListener {

	private TimePicker timePicker;
	/**
	 * Selects which Calendar this click fills and whether the flow continues to the end step or
	 * finishes.
	 */
	private boolean isBegin;
	private DatePicker datePicker;
	private Calendar begin;
	private View pickerView;
	private Calendar end;
	private AlertDialog dlg;
	private TimePeriodCallback callback;
	private Context context;

	CommonClosure(TimePicker picker, boolean isBegin,
			DatePicker date, Calendar begin, View view, Calendar end,
			AlertDialog dialog, TimePeriodCallback callback,Context context) {
		this.timePicker = picker;
		this.isBegin = isBegin;
		this.datePicker = date;
		this.begin = begin;
		this.pickerView = view;
		this.end = end;
		this.dlg = dialog;
		this.callback = callback;
		this.context = context;
	}
	
	@Override
	public void onClick(View v) {
		if(isBegin){
			// Clearing focus first lets a value still being edited in a picker's text field be
			// applied before the getters read it.
			datePicker.clearFocus();
			timePicker.clearFocus();
			begin.set(Calendar.YEAR,datePicker.getYear());
			begin.set(Calendar.MONTH,datePicker.getMonth());
			begin.set(Calendar.DATE,datePicker.getDayOfMonth());
			begin.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			begin.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			// Seconds are zeroed, so the later comparison depends on the chosen date, hour and
			// minute.
			begin.set(Calendar.SECOND, 0);
			// The begin time is set; reopen the picker for the end time.
			pickerView.post(new Runnable() {
				@Override
				public void run() {
					Common.initPicker(context, dlg, pickerView, false, begin, end,
							callback);
				}
			});
		}else{
			datePicker.clearFocus();
			timePicker.clearFocus();
			end.set(Calendar.YEAR,datePicker.getYear());
			end.set(Calendar.MONTH,datePicker.getMonth());
			end.set(Calendar.DATE,datePicker.getDayOfMonth());
			end.set(Calendar.HOUR_OF_DAY,timePicker.getCurrentHour());
			end.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			end.set(Calendar.SECOND,0);
			// The dialog is closed before validation, so it is gone in both the accepted and the
			// rejected branch.
			dlg.dismiss();
			// after() is strict, so an end equal to begin, e.g. both set to the same day at 10:30,
			// takes the reset branch.
			if (end.after(begin)) {

				// With no callback a valid period is simply dropped.
				if (callback != null) {
					callback.onTimePeriodFetched(begin, end);
				}
			} else {
				new AlertDialog.Builder(context).setMessage(
						R.string._resettingTime).setPositiveButton(
						R.string._setting,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Restarts the whole selection with the same Calendar objects and
								// callback, so the values just picked are overwritten.
								Common.getBeginEndTime(context, begin, end, callback);
							}
						}).show();
			}
		}
	}

}
