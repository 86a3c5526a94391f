/*
 * Formats the current time in the default time zone as yyyy-MM-dd HH:mm:ss.
 */
package com.iflytek.util.date;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class DateUtils {

    public static String formatCurrentTime() {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                getDefaultLocale());
        return formatter.format(calendar.getTime());
    }
    
    public static  Locale getDefaultLocale(){
        Locale _default=Locale.getDefault();
        // Falls back to Locale.CHINA when no default locale is returned.
        if(_default!=null){
            return  _default;
        }
        
        return Locale.CHINA;
    }
}
