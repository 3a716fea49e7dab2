/*
 * Turns an error code into display text by scanning the raw display_filter resource for the first
 * line that begins with "<code>=". If no line matches or the read fails, it returns "Error
 * <code>".
 */
package com.selravia.mcu.util;

import android.content.Context;

import com.selravia.mcu.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 错误码转为可读的文字，对照表在 res/raw/display_filter（每行：错误码=文字）。
 */
public class DisplayFilter {
	public static String translate(Context context, int errorCode) {
		// The "=" in the prefix keeps code 1 from matching a line for 12, because "12=…" does not
		// start with "1=".
		String prefix = errorCode + "=";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(R.raw.display_filter), "UTF-8"));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					if (line.startsWith(prefix))
						return line.substring(prefix.length());
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			// A read error falls through to the generic "Error <code>" text.
			e.printStackTrace();
		}
		return "Error " + errorCode;
	}
}
