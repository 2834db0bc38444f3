// Stand-in for the Shtrih-M JavaPOS driver class com.shtrih.fiscalprinter.command.FSDateTime: date and time as the fiscal storage reports it.
package com.shtrih.fiscalprinter.command;

import java.util.Calendar;
import java.util.Date;

public class FSDateTime {

    private final int year, month, day, hours, minutes;

    public FSDateTime(int year, int month, int day, int hours, int minutes) {
        this.year = year;
        this.month = month;
        this.day = day;
        this.hours = hours;
        this.minutes = minutes;
    }

    public FSDateTime(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH) + 1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hours = c.get(Calendar.HOUR_OF_DAY);
        minutes = c.get(Calendar.MINUTE);
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHours() {
        return hours;
    }

    public int getMinutes() {
        return minutes;
    }
}
