/*
 * Triggers the rate prompt at chosen save counts. The constructor loads the counts from a
 * comma-separated remote-config string and falls back to 25, 50, 75, 100 and 125 only when that
 * string is empty. moveToNextState increments a stored counter, and isRuleSatisfied reports
 * whether the current count is in the list.
 */
package com.torletro.yousnap.feedbacker;

import android.text.TextUtils;

import com.torletro.yousnap.firebase.RcParameters;
import com.torletro.yousnap.firebase.RemoteConfig;
import com.torletro.yousnap.util.BasePreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RuleEditorSave implements Rule {
    private FeedbackPref pref = new FeedbackPref();
    /**
     * Counts that satisfy the rule; duplicates do no harm because the check stops at the first
     * match.
     */
    private final List<Integer> valid = new ArrayList<>();
    public RuleEditorSave() {
        final List<Integer> defaultValue = Arrays.asList(25, 50, 75, 100, 125);
        final boolean success = parseTimes();
        if (!success) {
            valid.clear();
            valid.addAll(defaultValue);
        }
    }

    /**
     * Entries that fail to parse are skipped, so "10, x, 30" yields 10 and 30. Success depends
     * only on the string being non-empty, so a list with no valid numbers leaves valid empty and
     * nothing ever matches.
     */
    private boolean parseTimes() {
        boolean success = false;
        final String timesStr = RemoteConfig.getString(RcParameters.RATE_US_AT_TIMES);
        if (!TextUtils.isEmpty(timesStr)) {
            String[] timesArray = timesStr.split(",");
            for (String str : timesArray) {
                str = str.trim();
                try {
                    valid.add(Integer.parseInt(str));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            success = true;
        }

        return success;
    }

    @Override
    public boolean isRuleSatisfied() {
        boolean match = false;
        final int times = pref.getSaveTimes();
        for (Integer v : valid) {
            // v is unboxed here, so the numeric values are compared rather than object identity.
            if (v == times) {
                match = true;
                break;
            }
        }

        return match;
    }

    @Override
    public void moveToNextState() {
        // Read, increment, write; the next isRuleSatisfied call sees the new value.
        int times = pref.getSaveTimes();
        pref.setSaveTimes(++times);
    }

    /**
     * Stores the save counter under a single key through BasePreference's getInt and putInt.
     */
    private class FeedbackPref extends BasePreference {
        private static final String KEY_SAVE_TIMES = "saveTimes";

        int getSaveTimes() {
            return getInt(KEY_SAVE_TIMES);
        }

        void setSaveTimes(final int times) {
            putInt(KEY_SAVE_TIMES, times);
        }
    }
}
