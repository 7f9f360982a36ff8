/*
 * Checks that LocalizedStrings.get picks text by the default Locale's language, falling back to
 * English and giving an empty string for an unknown key. The default locale is JVM-wide, so each
 * test's change is undone from the value captured when its test instance was built.
 */
package com.elravo.fzmobile;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest {

    /**
     * JUnit makes a new instance per test, so this holds the locale from just before that test.
     */
    private final Locale before = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(before);
    }

    @Test
    public void russianHasItsOwnText() {
        Locale.setDefault(new Locale("ru", "RU"));
        assertEquals("повторить", LocalizedStrings.get(LocalizedStrings.FUNZAY_RETRY_BUTTON));
    }

    @Test
    public void unknownLanguageFallsBackToEnglish() {
        Locale.setDefault(new Locale("xx"));
        assertEquals("retry", LocalizedStrings.get(LocalizedStrings.FUNZAY_RETRY_BUTTON));
        // 99 has no text, so the result is empty rather than an exception.
        assertEquals("", LocalizedStrings.get(99));
    }
}
