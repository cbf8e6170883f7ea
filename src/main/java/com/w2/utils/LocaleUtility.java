package com.w2.utils;

import java.util.Locale;

/**
 * The languages the app's texts and the robots' sounds come in, chosen from the device's locale.
 * A language the app has no texts for falls back to English.
 */
public final class LocaleUtility {

    /** A language, with the code of the texts and of the robot sounds used for it. */
    public static class LanguageInfo {
        /**
         * For every language handled here, text and audio get the same code.
         */
        public final String text;
        public final String audio;

        LanguageInfo(String text, String audio) {
            this.text = text;
            this.audio = audio;
        }
    }

    private static final String DEFAULT_LANGUAGE = "en";
    private static final String[] SUPPORTED_LANGUAGES = {"en", "fr"};
    private static final String UNKNOWN_LANGUAGE = "unknown";

    /**
     * Null means follow the device locale, and setting null again restores that. Only the audio
     * language reads it.
     */
    private static String forceLang;

    private LocaleUtility() {
    }

    /** The language the robot sounds are to be in from now on, whatever the device's locale. */
    public static void setForceLang(String lang) {
        forceLang = lang;
    }

    public static LanguageInfo getCanonicalLanguageInfoForLang(String lang) {
        // A null code is treated as matching nothing, so it falls back to English.
        String code = lang == null ? "" : lang.toLowerCase(Locale.US);
        for (String supported : SUPPORTED_LANGUAGES) {
            // Matches the bare code or the code with a region suffix, after lower-casing: "fr",
            // "fr_CA" and "FR-ca" all give "fr"; "fra" gives "en".
            if (code.equals(supported) || code.startsWith(supported + "_") || code.startsWith(supported + "-")) {
                return new LanguageInfo(supported, supported);
            }
        }
        return new LanguageInfo(DEFAULT_LANGUAGE, DEFAULT_LANGUAGE);
    }

    public static String getCanonicalTextLanguage() {
        return getCanonicalLanguageInfoForLang(Locale.getDefault().getLanguage()).text;
    }

    public static String getCanonicalAudioLanguage() {
        // The forced language affects sounds only; getCanonicalTextLanguage still follows the
        // device locale.
        String lang = forceLang != null ? forceLang : Locale.getDefault().getLanguage();
        return getCanonicalLanguageInfoForLang(lang).audio;
    }

    /** What a robot reports as its locale when it does not know it. */
    public static String getUnknownLanguageString() {
        return UNKNOWN_LANGUAGE;
    }
}
