/*
 * Converts between plain seconds and day, hour, minute, second and millisecond parts. The part
 * getters place the seconds on a zero-offset calendar counted from the epoch and read its fields,
 * so days come from the day of the year and wrap after 365 days. getTimeText joins the parts,
 * leaving out day, hour and minute when they are zero.
 */
package ua.taltetec.viewutils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeHelper {
    public static Calendar getCalendar(double iSec){
        TimeZone tz = TimeZone.getTimeZone("GMT+00");
        Calendar c = Calendar.getInstance(tz);
        // Rounds to the nearest millisecond: 0.0625 seconds gives 62.5 + 0.5 = 63 ms.
        c.setTime(new Date((long)(iSec * 1000 + 0.5)));
        return c;
    }

    public static double milliseconds(int d,
                                      int h,
                                      int m,
                                      int s,
                                      int ms){
        double Result = 1000.0 * seconds(d, h, m, s, ms);
        return Result;
    }

    public static double seconds(int d,
                                 int h,
                                 int m,
                                 int s,
                                 int ms){
        double Result = 0.0;

        // Example: (1, 2, 3, 4, 500) gives 86400 + 7200 + 180 + 4 + 0.5 = 93784.5 seconds, which
        // milliseconds() scales to 93784500.
        Result += d * 86400.0;
        Result += h * 3600.0;
        Result += m * 60.0;
        Result += s * 1.0;
        Result += ms / 1000.0;

        return Result;
    }

    public static int days(double iSec){
        Calendar c = getCalendar(iSec);
        // Day of year is 1-based, so subtracting 1 gives 0 on the first day; 1970 has 365 days, so
        // an input of exactly 365 days reads back as 0.
        int Result = c.get(Calendar.DAY_OF_YEAR) - 1;
        return Result;
    }

    public static int hours(double iSec){
        Calendar c = getCalendar(iSec);
        int Result = c.get(Calendar.HOUR_OF_DAY);
        return Result;
    }

    public static int minutes(double iSec){
        Calendar c = getCalendar(iSec);
        int Result = c.get(Calendar.MINUTE);
        return Result;
    }

    public static int seconds(double iSec){
        Calendar c = getCalendar(iSec);
        int Result = c.get(Calendar.SECOND);
        return Result;
    }

    public static int milliseconds(double iSec){
        Calendar c = getCalendar(iSec);
        int Result = c.get(Calendar.MILLISECOND);
        return Result;
    }

    /**
     * Example: 3725.5 seconds gives 0 days, 1 hour, 2 minutes, 5 seconds and 500 ms, printed as
     * "01h 02m 05s 500ms".
     */
    public static String getTimeText(double iTime){
        int Day = days(iTime);
        String DayText = "";
        if(Day > 0){
            DayText = String.format("%dd ", Day);
        }
        int Hour = hours(iTime);
        String HourText = "";
        if(Hour > 0){
            HourText = String.format("%02dh ", Hour);
        }
        int Min = minutes(iTime);
        String MinText = "";
        if(Min > 0){
            MinText = String.format("%02dm ", Min);
        }
        int Sec = seconds(iTime);
        String SecText = String.format("%02ds", Sec);
        int Msec = milliseconds(iTime);
        String MsecText = String.format(" %03dms", Msec);
        return String.format("%s%s%s%s%s", DayText, HourText, MinText, SecText, MsecText);
    }
}
