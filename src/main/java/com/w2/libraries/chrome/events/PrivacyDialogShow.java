/*
 * Builds the privacy policy address by inserting LocaManager's current language code into a fixed
 * address template, so an empty language gives an empty path segment.
 */
package com.w2.libraries.chrome.events;

import com.w2.libraries.chrome.localization.LocaManager;

public class PrivacyDialogShow implements WWEvent {
    private static final String PRIVACY_URL_TEMPLATE = "https://www.appmaker.example/webview/privacy/%s/";

    public static String GetPrivacyPolicyURL() {
        return String.format(PRIVACY_URL_TEMPLATE, LocaManager.currentLang);
    }
}
