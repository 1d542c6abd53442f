package com.hp.eos.android.service;

import android.os.Build;
import android.os.LocaleList;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The "locale" service: the user's language and region, and dates and numbers written the way
 * they expect. Times are seconds since 1970, as Lua's os.time() gives them.
 */
public class LUA_LocaleService implements IService {

    /** The language code, such as "zh". */
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /** The region code, such as "CN"; empty when the locale has none. */
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    /** The locale as language_REGION, such as "zh_CN". */
    public String getLocale() {
        Locale locale = Locale.getDefault();
        // An underscore here, unlike the hyphen of getPreferredLanguages. A locale without a
        // region gives just "zh".
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }

    /** The user's languages, most preferred first, as language-REGION, such as "zh-CN". */
    public List<String> getPreferredLanguages() {
        List<String> languages = new ArrayList<String>();
        // LocaleList exists from API 24; earlier versions report only the default locale.
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList locales = LocaleList.getDefault();
            for (int i = 0; i < locales.size(); i++) {
                languages.add(tag(locales.get(i)));
            }
        } else {
            languages.add(tag(Locale.getDefault()));
        }
        return languages;
    }

    /** The date of {@code seconds} in the locale's medium style, such as "Mar 5, 2024". */
    public String formatDate(double seconds) {
        // Uses the device's default time zone.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date(seconds));
    }

    /** The time {@code seconds} after {@link SimpleDateFormat} {@code pattern}, with the locale's names. */
    public String formatDate(double seconds, String pattern) {
        // SimpleDateFormat is not thread safe, so a fresh one is made for each call. An invalid
        // pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date(seconds));
    }

    /** {@code number} with the locale's separators, such as "1,234.5" or "1.234,5". */
    public String formatNumber(double number) {
        return NumberFormat.getInstance(Locale.getDefault()).format(number);
    }

    private static Date date(double seconds) {
        // Fractions of a second are kept to the millisecond: 1.5 gives 1500 ms.
        return new Date((long) (seconds * 1000));
    }

    private static String tag(Locale locale) {
        // Only language and region are kept; a script or variant is dropped.
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
    }
}
