/*
 * Parses a gettext-style PO stream into a map from msgid to entries holding translations and
 * comments, plus the plural rule used to pick a form. Parsing makes two passes over one reader.
 * Header lines up to the first empty line set language, strings version and plural rule, and the
 * remaining lines build the entries. getPluralId then maps a count to a translation index using
 * the rule taken from the header.
 */
package com.w2.libraries.chrome.localization;

import com.w2.logging.LoggingHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class wwPO {
    private static String TAG = "wwPO";
    /**
     * Keys are msgids after backslash handling and joining of continuation lines.
     */
    public Map<String, wwPOEntry> dict = new HashMap<>();
    private String lang;
    private int version;

    /**
     * Stays single-form when the header has no Plural-Forms line.
     */
    private PluralFormulaType pluralFormulaType = PluralFormulaType.ONLY_ONE_FORM;

    public enum PluralFormulaType {
        ONLY_ONE_FORM,                                  // "nplurals=1; plural=0;"
        TWO_FORMS_SINGULAR_USED_FOR_ONE_ONLY,           // "nplurals=2; plural=n != 1;"
        TWO_FORMS_SINGULAR_USED_FOR_ZERO_AND_ONE,       // "nplurals=2; plural=n==0 || n==1 ? 0: 1;"
        THREE_FORMS_SPECIAL_CASE_FOR_ZERO;              // "nplurals=3; plural=n==0 ? 0 : n==1 ? 1 : 2;"

        /**
         * Only these four exact strings, spacing included, are recognized; "nplurals=2;
         * plural=n!=1;" without spaces logs a warning and gives ONLY_ONE_FORM.
         */
        public static PluralFormulaType FromString(String plural) {
            switch (plural) {
                case "nplurals=1; plural=0;":
                    return ONLY_ONE_FORM;
                case "nplurals=2; plural=n != 1;":
                    return TWO_FORMS_SINGULAR_USED_FOR_ONE_ONLY;
                case "nplurals=2; plural=n==0 || n==1 ? 0: 1;":
                    return TWO_FORMS_SINGULAR_USED_FOR_ZERO_AND_ONE;
                case "nplurals=3; plural=n==0 ? 0 : n==1 ? 1 : 2;":
                    return THREE_FORMS_SPECIAL_CASE_FOR_ZERO;
            }
            LoggingHelper.w(TAG, "Cannot parse valid plural formula from: " + plural);
            return ONLY_ONE_FORM;
        }
    }

    /**
     * Example for the three-form rule: 0 gives 0, 1 gives 1, 5 gives 2. If no Plural-Forms header
     * was parsed, the single-form rule applies.
     */
    public int getPluralId(int amount) {
        switch (pluralFormulaType) {
            case ONLY_ONE_FORM:
                return 0;
            case TWO_FORMS_SINGULAR_USED_FOR_ONE_ONLY:
                return (amount == 1) ? 0 : 1;
            case TWO_FORMS_SINGULAR_USED_FOR_ZERO_AND_ONE:
                return (amount == 0 || amount == 1) ? 0 : 1;
            case THREE_FORMS_SPECIAL_CASE_FOR_ZERO:
                if (amount == 0) {
                    return 0;
                } else if (amount == 1) {
                    return 1;
                } else {
                    return 2;
                }
        }
        return 0;
    }


    private String unQuote(String sng) {
        String result = new String();

        if (sng.startsWith("\"")) {
            result = sng.substring(1);
            sng = result;
        }

        if (sng.endsWith("\"")) {
            result = sng.substring(0, sng.length() - 1);
        }

        return result;
    }

    /**
     * Turns two backslashes followed by n into a newline, then removes any remaining backslash
     * pairs; a single backslash is left as it is.
     */
    private String handleBackSlash(String sng) {
        String result = sng;
        result = result.replaceAll("\\\\\\\\n", "\n");
        result = result.replaceAll("\\\\\\\\", "");
        return result;
    }

    /**
     * Example: msgstr[1] "%d items" gives %d items. A line with fewer than two quotes logs an
     * error and gives null.
     */
    private String everythingInsideTheOutermostQuotes(String sng) {
        String result = null;
        int start = sng.indexOf('\"');
        int end = sng.lastIndexOf('\"');
        if (end >= 0 && start != end) {
            result = sng.substring(start + 1, end);
        } else {
            LoggingHelper.e(TAG, "bad quotes in string: " + sng);
        }
        return result;
    }

    public void Parse(InputStream inputStream) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream));

            String line;
            wwPOEntry entry = new wwPOEntry();
            String msgid = null;

            while ((line = reader.readLine()) != null) {
                // The first empty line ends the header and the same reader continues with entries,
                // so without an empty line no entries are parsed.
                if (line.isEmpty()) {
                    break;
                }

                if (line != null) {
                    if (line.startsWith("#. language=")) {
                        lang = line.substring("#. language=".length(), line.length());
                    }

                    if (line.startsWith("#. strings_version=")) {
                        // A non-numeric value throws NumberFormatException, which the IOException
                        // handler below does not catch.
                        version = Integer.parseInt(line.substring("#. strings_version=".length(), line.length()));
                    }

                    if (line.startsWith("\"Plural-Forms: ")) {
                        // Drops the prefix and the last three characters, the escaped newline and
                        // the closing quote, so "Plural-Forms: nplurals=1; plural=0;\n" leaves
                        // nplurals=1; plural=0;.
                        String plural = line.substring("\"Plural-Forms: ".length(), line.length() - 3);
                        pluralFormulaType = PluralFormulaType.FromString(plural);
                        LoggingHelper.i("wwPO", pluralFormulaType.toString());
                    }
                }
            }

            // Null means no msgstr has been seen yet for the current entry; a new msgid or comment
            // first stores any pending translation.
            String msgstrBuilt = null;

            while ((line = reader.readLine()) != null) {
                // Escapes are rewritten before any prefix checks, so they apply to keys and
                // translations alike.
                line = handleBackSlash(line);

                // msgid_plural lines match no branch below and are skipped, so plural entries are
                // keyed by their singular msgid only.
                if (line.startsWith("msgid") && !line.startsWith("msgid_plural")) {
                    if (msgstrBuilt != null) {
                        entry.translations.add(msgstrBuilt);
                        dict.put(msgid, entry);

                        entry = new wwPOEntry();
                    }

                    msgid = everythingInsideTheOutermostQuotes(line);
                    msgstrBuilt = null;
                } else {
                    if (line.startsWith("#")) {
                        if (msgstrBuilt != null) {
                            entry.translations.add(msgstrBuilt);
                            dict.put(msgid, entry);

                            entry = new wwPOEntry();
                        }

                        // Comments go to the fresh entry, so those written above a msgid belong to
                        // that msgid.
                        entry.comments.add(line);
                        // a comment line starts a new entry
                        msgid = null;
                        msgstrBuilt = null;
                    } else {
                        if (line.startsWith("msgstr \"")) {
                            msgstrBuilt = everythingInsideTheOutermostQuotes(line);
                        } else if (line.startsWith("msgstr[")) {
                            if (msgstrBuilt != null) {
                                entry.translations.add(msgstrBuilt);
                            }
                            msgstrBuilt = everythingInsideTheOutermostQuotes(line);
                        } else if (line.startsWith("\"")) {
                            if (msgstrBuilt != null) {
                                String unquoted = everythingInsideTheOutermostQuotes(line);
                                msgstrBuilt += unquoted;
                            } else if (msgid != null) {
                                String unquoted = everythingInsideTheOutermostQuotes(line);
                                msgid += unquoted;
                            } else {
                                LoggingHelper.e(TAG, "malformed PO file on line: " + line);
                            }
                        }
                    }
                }
            }

            // The last entry has no following msgid or comment to store it, so it is added here.
            if (msgstrBuilt != null) {
                entry.translations.add(msgstrBuilt);
                dict.put(msgid, entry);
            }

            reader.close();
            // The caller's stream is closed here, so it cannot be reused afterwards.
            inputStream.close();
        } catch (IOException ioe) {
            // Entries parsed before the error stay in dict.
            System.out.println(ioe.toString());
        }
    }

    /**
     * Opens the file and delegates, which also closes it; a missing file is only printed, leaving
     * dict unchanged.
     */
    public void Parse(File file) {
        try {
            InputStream in = new FileInputStream(file);
            Parse(in);
        } catch (FileNotFoundException ioe) {
            System.out.println(ioe.toString());
        }
    }
}
