package com.ipotensic.baselib.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FormatUtil {

    /** e.g. name.surname@mail.example.com */
    public static boolean isEmail(String text) {
        return text.matches("[\\w.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
    }

    /** 6 to 16 letters and digits, at least one of each. */
    public static boolean isTruePassword(String text) {
        return text.matches("(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d]{6,16}");
    }

    /** The current time for file names, e.g. "20261217_153012_123" (with milliseconds). */
    public static String formatCurTime() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    /** Seconds as "HH:mm:ss", e.g. 3725 -> "01:02:05". */
    public static String getFormatTime(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
