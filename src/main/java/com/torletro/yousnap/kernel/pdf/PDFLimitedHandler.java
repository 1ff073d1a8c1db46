/*
 * Keeps a daily PDF output quota in preferences: getLeftTimes resets the count to MAX_LIMIT_TIMES
 * whenever the stored date is missing or not today, and consume decrements it and stamps today's
 * date. Example: last output yesterday with 0 left reads as 1; after consume it is 0 until the
 * next day.
 */
package com.torletro.yousnap.kernel.pdf;

import com.torletro.yousnap.kernel.preference.PreferenceHolder;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PDFLimitedHandler {

    private PDFLimitedHandler() {

    }

    public static void consume() {
        int left = getLeftTimes();
        // At zero nothing is written, so the stored date stays as it was.
        if (left > 0) {
            s_PreferenceHolder.setValue("pref_pdf_output_left_times", Integer.toString(left-1));
            s_PreferenceHolder.setValue("pref_pdf_last_output_date", m_sdf.format(new Date()));
        }
    }

    public static int getLeftTimes() {
        String lastOutputDate = s_PreferenceHolder.getValue("pref_pdf_last_output_date");
        boolean isDifferentDay = false;
        if (lastOutputDate != null) {
            try {
                // Formatting and then parsing drops the time of day, so the comparison is by
                // calendar date only.
                Date nowDate = m_sdf.parse(m_sdf.format(new Date()));
                Date lastDate = m_sdf.parse(lastOutputDate);
                isDifferentDay = (nowDate.compareTo(lastDate) != 0);
            } catch(Exception e) {
                // parse error, keep left times
            }
        } else {
            isDifferentDay = true;
        }

        if (isDifferentDay) {
            // reset left times
            s_PreferenceHolder.setValue("pref_pdf_output_left_times", Integer.toString(MAX_LIMIT_TIMES));
        }
        String leftTimes = s_PreferenceHolder.getValue("pref_pdf_output_left_times");
        return (leftTimes != null)? Integer.parseInt(leftTimes) : MAX_LIMIT_TIMES;
    }

    private static PreferenceHolder s_PreferenceHolder = PreferenceHolder.instance();

    private static SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy/MM/dd");
    private static int MAX_LIMIT_TIMES = 1;
}
