/*
 * Tests check that the locale service reports and formats for the JVM's default locale and time
 * zone. Each test runs with Germany and UTC set as defaults and restores the previous ones
 * afterwards.
 */
package com.hp.eos.android.service;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LUA_LocaleServiceTest {

    private final LUA_LocaleService service = new LUA_LocaleService();
    private Locale locale;
    private TimeZone zone;

    @Before
    public void setUp() {
        // These defaults are process-wide, so they are saved here and restored in tearDown to keep
        // other tests unaffected.
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        Locale.setDefault(Locale.GERMANY);
        // UTC makes a timestamp of seconds map to the same calendar day on any host.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    @Test
    public void describesTheCurrentLocale() {
        assertEquals("de", service.getLanguage());
        assertEquals("DE", service.getCountry());
        assertEquals("de_DE", service.getLocale());
        // The preferred language is a hyphenated language tag, unlike the underscore form
        // getLocale returns.
        assertEquals("de-DE", service.getPreferredLanguages().get(0));
    }

    @Test
    public void formatsForTheLocale() {
        // The German format groups thousands with a dot and uses a comma for decimals.
        assertEquals("1.234,5", service.formatNumber(1234.5));
        // 86400 seconds after 1970 is the second of January
        assertEquals("2. Januar 1970", service.formatDate(86400, "d. MMMM yyyy"));
        // Without a pattern the locale's own short date form is used, here with a two-digit day
        // and month.
        assertEquals("02.01.1970", service.formatDate(86400));
    }
}
