/*
 * Callback interface that receives a time period as two Calendar values, from and to.
 */
package com.selravia.mcu.util;

import java.util.Calendar;

public interface TimePeriodCallback {
	void onTimePeriodFetched(Calendar from, Calendar to);
}
