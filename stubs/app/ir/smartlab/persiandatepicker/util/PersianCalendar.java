package ir.smartlab.persiandatepicker.util;

import java.time.LocalDate;

/**
 * Stand-in for the Persian date picker library's PersianCalendar, which no registry serves:
 * today's date on construction, converted from the Gregorian calendar to the Solar Hijri one
 * (years leap by the 33-year rule, counted from 1 Farvardin 1358 = 21 March 1979).
 */
public class PersianCalendar {

    private static final long FARVARDIN_1_1358 = LocalDate.of(1979, 3, 21).toEpochDay();

    private int persianYear;
    private int persianMonth;
    private int persianDay;

    public PersianCalendar() {
        long days = LocalDate.now().toEpochDay() - FARVARDIN_1_1358;
        int year = 1358;
        while (days < 0) {
            year--;
            days += yearLength(year);
        }
        while (days >= yearLength(year)) {
            days -= yearLength(year);
            year++;
        }
        int month = 1;
        while (days >= monthLength(year, month)) {
            days -= monthLength(year, month);
            month++;
        }
        persianYear = year;
        persianMonth = month;
        persianDay = (int) days + 1;
    }

    private static boolean isLeap(int year) {
        return Math.floorMod(25 * year + 11, 33) < 8;
    }

    private static int yearLength(int year) {
        return isLeap(year) ? 366 : 365;
    }

    private static int monthLength(int year, int month) {
        if (month <= 6) return 31;
        if (month <= 11) return 30;
        return isLeap(year) ? 30 : 29;
    }

    public int getPersianYear() {
        return persianYear;
    }

    public int getPersianMonth() {
        return persianMonth;
    }

    public int getPersianDay() {
        return persianDay;
    }
}
