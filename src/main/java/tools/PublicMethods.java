package tools;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ir.smartlab.persiandatepicker.util.PersianCalendar;

public class PublicMethods {

    /** Today's Persian (Solar Hijri) date as yyyy/MM/dd. */
    public static String getDateShamsi() {
        PersianCalendar today = new PersianCalendar();
        return String.format(Locale.US, "%04d/%02d/%02d",
                today.getPersianYear(), today.getPersianMonth(), today.getPersianDay());
    }

    /** The time now as HH:mm:ss. */
    public static String getTime() {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
    }
}
