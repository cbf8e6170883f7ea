package com.w2.libraries.chrome.localization;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a .po file: its comments and its translations, the singular form first.
 */
public class wwPOEntry {
    /**
     * Both lists start empty rather than null and are public, so callers fill them in place.
     */
    public List<String> comments = new ArrayList<>();
    public List<String> translations = new ArrayList<>();
}
