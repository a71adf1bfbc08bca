/*
 * Checks FormatHelper's conversions under Robolectric: duration wording, phone-number validation
 * against a locale, and the round trip of the date string format the server uses.
 */
package com.melnevex.melnevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FormatHelperTest {

    @Test
    public void approximationShowsMinutesThenWholeHours() {
        Context context = RuntimeEnvironment.getApplication();
        // 45 stays in minutes, while 135 minutes (2 h 15) is shown in whole hours only, so the
        // remaining 15 minutes are dropped.
        assertEquals("45 min", FormatHelper.formatAppro(context, 45));
        assertEquals("2 h", FormatHelper.formatAppro(context, 135));
    }

    @Test
    public void onlyMobileNumbersOfTheLocaleAreValid() {
        FormatHelper.PhoneNumberISO mobile = FormatHelper.formatPhoneNumberToE164("06 12 34 56 78", Locale.FRANCE);
        assertTrue(mobile.isValid());
        assertEquals("FR", mobile.country_iso);
        // A fixed-line number and a truncated mobile number both fail for France. With a null
        // locale the result still exists, but its country_iso stays null.
        assertFalse(FormatHelper.formatPhoneNumberToE164("01 42 34 56 78", Locale.FRANCE).isValid());
        assertFalse(FormatHelper.formatPhoneNumberToE164("06 12", Locale.FRANCE).isValid());
        assertNull(FormatHelper.formatPhoneNumberToE164("06 12 34 56 78", null).country_iso);
    }

    @Test
    public void datesReadBothServerFormats() {
        Calendar sent = Calendar.getInstance();
        sent.set(2026, Calendar.DECEMBER, 21, 8, 30, 0);
        Calendar read = FormatHelper.formatStringToCal(FormatHelper.formatCalToString(sent));
        // Both sides are divided by 1000, so only whole seconds are compared. Calendar.getInstance
        // leaves the current milliseconds in sent, because set() does not clear that field.
        assertEquals(sent.getTimeInMillis() / 1000, read.getTimeInMillis() / 1000);

        // A string with milliseconds and a +0100 offset must give the same instant java.time
        // parses. A form with spaces instead of T and milliseconds makes formatDate return null.
        assertEquals(java.time.OffsetDateTime.parse("2026-12-21T08:30:00+01:00").toInstant().toEpochMilli(),
                FormatHelper.formatStringToCal("2026-12-21T08:30:00.000+0100").getTimeInMillis());
        assertNull(FormatHelper.formatDate("2026-12-21 08:30:00 +0100"));
    }
}
