/*
 * Holds a date and time in separate public int fields, filled from the device's current local time
 * at construction and again on each setNow call.
 */
package com.ixdatix;

import java.util.Calendar;

public final class DateTimeFE
{
    public DateTimeFE()
    {
        setNow();
    }

    public void setNow()
    {
        Calendar cal = Calendar.getInstance();
        Day = cal.get(Calendar.DAY_OF_MONTH);
        Hour = cal.get(Calendar.HOUR_OF_DAY);
        Min = cal.get(Calendar.MINUTE);
        // Calendar months run from 0 to 11, so adding 1 stores January as 1 and December as 12.
        Month = cal.get(Calendar.MONTH) + 1;
        Sec = cal.get(Calendar.SECOND);
        Year = cal.get(Calendar.YEAR);
    }

    public int Day = 0;
    public int Hour = 0;
    public int Min = 0;
    public int Month = 0;
    public int Sec = 0;
    public int Year = 0;
};
