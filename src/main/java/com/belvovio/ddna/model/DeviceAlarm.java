/*
 * Describes one power-on window: a start and an end Time, plus a week-day bit mask that
 * weekDayMaskToString turns into localized short day names. Time is an immutable hour and minute
 * pair, while the alarm lets both of its times be replaced.
 */
package com.belvovio.ddna.model;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * A power-on interval of the DigitalDNA key: start and end time, on the week days of the mask
 * (bit 0 Sunday ... bit 6 Saturday).
 */
public class DeviceAlarm implements Serializable {

    /**
     * 0x7F sets bits 0 to 6, that is all seven days, and new alarms start with it.
     */
    public static final int EVERY_DAY = 0x7F;

    public static class Time implements Serializable {
        private final int hour;
        private final int minute;

        public Time(int hour, int minute) {
            this.hour = hour;
            this.minute = minute;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        @Override
        public String toString() {
            // Both parts are zero-padded in the default locale, e.g. 9 and 5 give "09:05"; hour
            // and minute are not range-checked.
            return String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
        }
    }

    private Time startTime;
    private Time endTime;
    private int weekDayMask = EVERY_DAY;

    public DeviceAlarm(Time startTime, Time endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Time getStartTime() {
        return startTime;
    }

    public void setStartTime(Time startTime) {
        this.startTime = startTime;
    }

    public Time getEndTime() {
        return endTime;
    }

    public void setEndTime(Time endTime) {
        this.endTime = endTime;
    }

    /** The short names of the mask's days, e.g. "Mon, Tue". */
    public String weekDayMaskToString() {
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        StringBuilder sb = new StringBuilder();
        for (int day = 0; day < 7; day++) {
            if ((weekDayMask & (1 << day)) != 0) {
                if (sb.length() > 0) sb.append(", ");
                // getShortWeekdays is indexed by Calendar day constants, which start at 1 for
                // Sunday with element 0 left empty, hence day + 1; e.g. mask 3 sets days 0 and 1
                // and gives "Sun, Mon" in an English locale.
                sb.append(names[day + 1]);
            }
        }
        return sb.toString();
    }
}
