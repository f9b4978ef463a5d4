/*
 * Regex helpers built on java.util.regex: the listener-based replaceAll finds each non-empty
 * match, asks an IReplacerListener for its replacement and rebuilds the string, and the
 * fixed-string replaceAll, url_quote and url_unquote are all listeners over it. match and
 * getMatcher compile a pattern, case-insensitive when asked, and return the first match or a fresh
 * matcher. Failures are not thrown to callers: they go through error and a fallback value is
 * returned. The static debugMode flag, set by main, makes replaceAll print every match.
 */
package com.github.obbelio;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ua.taltetec.common.ExHelper;

public class Rexep {
    /**
     * When true, the listener replaceAll prints found text, start, end and replacement for each
     * match.
     */
    public static boolean debugMode = false;
    // -------------------------------------------
    // Checking for null or empty
    public static boolean isEmpty(String iStr) { return ((iStr == null) || (iStr.length() <= 0)); }
    public static String checkedText(String iInitVal) { return iInitVal != null ? iInitVal : ""; }
    // -------------------------------------------
    protected static void println(String iMsg) { System.out.println(iMsg != null ? ("\"" + iMsg + "\"") : ""); }
    protected static void println() { println(null); }
    /**
     * Ignores null; otherwise hands the throwable to ExHelper.processException and then prints it,
     * so callers can carry on with a fallback value.
     */
    protected static void error(Throwable iEx) {
        if (iEx != null) {
            ExHelper.processException(iEx);
            println("Exception: " + iEx.toString());
        }
    }
    // -------------------------------------------
    public interface IReplacerListener {
        /**
         * Called once per non-empty match; the returned string goes through appendReplacement, so
         * '$' and '\' in it are read as group references and escapes.
         */
        String onReplace(String strFound);
    }
    // -------------------------------------------------
    protected static String replaceAll(String iSrc, String iPattern, boolean iCaseSensitive, IReplacerListener iReplacerListener) {
        // A null source gives "", while a null pattern or listener returns the source untouched;
        // after an exception the same value is returned, since retResult is set only after
        // appendTail.
        String retResult = iSrc != null ? iSrc : "";
        if (iSrc != null && iPattern != null && iReplacerListener != null) {
            try {
                Matcher matcher = (iCaseSensitive ? Pattern.compile(iPattern) : Pattern.compile(iPattern, Pattern.CASE_INSENSITIVE)).matcher(iSrc);
                StringBuffer sb = new StringBuffer();
                sb.setLength(0);
                while (matcher.find()) {
                    // Zero-length matches, such as those of "x*" between characters, are skipped
                    // and left in the text unchanged.
                    if (matcher.group().length() > 0) {
                        String strReplace = iReplacerListener.onReplace(matcher.group());
                        if (Rexep.debugMode)
                            println(String.format("found=%s, start=%d, end=%d, replace=%s", matcher.group(), matcher.start(), matcher.end(), strReplace));
                        // Copies the text since the previous match and then the replacement; e.g.
                        // "a+b" with pattern "[+]" and a listener returning " " appends "a ", and
                        // appendTail later adds "b".
                        matcher.appendReplacement(sb, strReplace);
                    }
                }
                matcher.appendTail(sb);
                retResult = sb.toString();
            } catch (Throwable e) {
                error(e);
            }
        }

        return retResult;
    }

    /**
     * Every non-empty match gets the same string, still in appendReplacement syntax, so "$1"
     * inserts group 1 and "" deletes the match.
     */
    protected static String replaceAll(String iSrc, String iPattern, boolean iCaseSensitive, final String iReplace) {
        String result = iSrc;
        try {
            result = replaceAll(iSrc, iPattern, iCaseSensitive,
                    new IReplacerListener() {
                        @Override
                        public String onReplace(String strFound) {
                            return iReplace;
                        }
                    });
        } catch (Throwable e) {
            error(e);
        }
        return result;
    }
    // -------------------------------------------------
    // Simple Java analog of the JavaScript match method
    public static String match(String iSrc, String iPattern, int iGroupIdx, boolean iCaseSensitive) {
        try {
            Matcher m = (iCaseSensitive ? Pattern.compile(iPattern) : Pattern.compile(iPattern, Pattern.CASE_INSENSITIVE)).matcher(iSrc);
            // Group iGroupIdx is used only when it lies in 1..groupCount, otherwise the whole
            // match; e.g. "id=42;" with "id=(\\d+)" gives "42" for index 1 and "id=42" for 0 or 5.
            if (m.find()) return iGroupIdx > 0 && (iGroupIdx <= m.groupCount()) ? m.group(iGroupIdx) : m.group();
        } catch (Throwable e) {
            error(e);
        }
        return "";
    }
    // -------------------------------------------------
    public static Matcher getMatcher(String iSrc, String iPattern, boolean iCaseSensitive) {
        // Null unless both strings are non-empty and the pattern compiles; the matcher is returned
        // before any find, so the caller must call find or matches.
        Matcher retResult = null;
        if (!isEmpty(iSrc) && !isEmpty(iPattern)) {
            try { retResult = (iCaseSensitive ? Pattern.compile(iPattern) : Pattern.compile(iPattern, Pattern.CASE_INSENSITIVE)).matcher(iSrc); } catch (Throwable e) {
                error(e);
            }
        }
        return retResult;
    }
    // -------------------------------------------------
    public static String url_quote(String iUrl) {
        String result = iUrl;
        try {
            // Each character outside letters, digits, '-', '.', '@', '/', '_', CR and LF is a
            // separate match, so ':' becomes "%3A" while slashes and dots stay.
            result = replaceAll(iUrl, "([^-a-zA-Z0-9.\\@/_\r\n])", true,
                    new IReplacerListener() {
                        @Override
                        public String onReplace(String strFound) {
                            StringBuilder sbHex = new StringBuilder();
                            // Each UTF-8 byte becomes '%' and two upper-case hex digits; b & 0xFF
                            // maps negative bytes into 0..255, so 'é' gives "%C3%A9".
                            for (byte b : strFound.getBytes(StandardCharsets.UTF_8))
                                sbHex.append(String.format("%%%02X", b & 0xFF));
                            return sbHex.toString();
                        }
                    });
        } catch (Throwable e) {
            error(e);
            if (result == null) result = "";
        }
        return result;
    }

    public static String url_unquote(String iUrl) {
        String result = iUrl;
        try {
            // '+' becomes a space first, so a "%2B" decoded in the next pass stays a literal '+';
            // e.g. "a+b%2Bc" ends as "a b+c".
            result = replaceAll(iUrl, "[+]", true,
                    new IReplacerListener() {
                        @Override
                        public String onReplace(String strFound) {
                            return " ";
                        }
                    });
            // Case-insensitive, so "%2f" and "%2F" both match; the class also admits letters
            // beyond 'f'.
            result = replaceAll(result, "%([a-z0-9]{2})", false,
                    new IReplacerListener() {
                        @Override
                        public String onReplace(String strFound) {
                            String strRetVal;
                            // Each pair becomes one char with that code, so "%C3%A9" yields two
                            // chars rather than one 'é'.
                            try {
                                // decoded '$' or '\' must be taken literally by appendReplacement
                                strRetVal = Matcher.quoteReplacement(String.format("%c", Integer.parseInt(strFound.replace("%", ""), 16)));
                            } catch (Throwable e) {
                                error(e);
                                // A pair that is not hex, such as "%zz", fails parseInt and is
                                // kept as found.
                                strRetVal = strFound;
                            }
                            return strRetVal;
                        }
                    });
        } catch (Throwable e) {
            error(e);
            if (result == null) result = "";
        }
        return result;
    }

    // Testing
    public static void main(String[] iArgs) {
        debugMode = true;
        println("--- test 1 ----");
        println("+++The+++test++title+string.++++");
        println(url_unquote("+++The+++test++title+string.++++"));
        println();
        println("http%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3D5GQy9aNxzRg");
        println(url_unquote("http%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3D5GQy9aNxzRg"));
        println();
        println("http://www.youtube.com/watch?v=5GQy9aNxzRg");
        println(url_quote("http://www.youtube.com/watch?v=5GQy9aNxzRg"));
        println();
        println("--- test 2 ----");
        println("http://r5---sn-3c27ln7y.googlevideo.com/videoplayback?signature=7E84F162DDBD28330D395C4856306C6E70B374E6.D3DDFC18DF025A1EC570D2C0C2630E4D1158317A&itag=43&upn=mSew5WGYFsQ&ms=au&ip=203.0.113.163");
        println("http://r5---sn-3c27ln7y.googlevideo.com/videoplayback?signature=7E84F162DDBD28330D395C4856306C6E70B374E6.D3DDFC18DF025A1EC570D2C0C2630E4D1158317A&itag=43&upn=mSew5WGYFsQ&ms=au&ip=203.0.113.163".replaceAll("signature=([^&,]*)([&]*)", "?"));
        // Removes "signature=" with its value and any following '&', beside the String.replaceAll
        // result above it.
        println(replaceAll("http://r5---sn-3c27ln7y.googlevideo.com/videoplayback?signature=7E84F162DDBD28330D395C4856306C6E70B374E6.D3DDFC18DF025A1EC570D2C0C2630E4D1158317A&itag=43&upn=mSew5WGYFsQ&ms=au&ip=203.0.113.163", "signature=([^&,]*)([&]*)", false, ""));
        println();
        println("http://r5---sn-3c27ln7y.googlevideo.com/videoplayback?itag=43&upn=mSew5WGYFsQ&ms=au&ip=203.0.113.163&signature=7E84F162DDBD28330D395C4856306C6E70B374E6.D3DDFC18DF025A1EC570D2C0C2630E4D1158317A");
        println("http://r5---sn-3c27ln7y.googlevideo.com/videoplayback?itag=43&upn=mSew5WGYFsQ&ms=au&ip=203.0.113.163&signature=7E84F162DDBD28330D395C4856306C6E70B374E6.D3DDFC18DF025A1EC570D2C0C2630E4D1158317A".replaceAll("signature=([^&,]*)([&]*)", ""));
        println(replaceAll("http://r5---sn-3c27ln7y.googlevideo.com/videoplayback?itag=43&upn=mSew5WGYFsQ&ms=au&ip=203.0.113.163&signature=7E84F162DDBD28330D395C4856306C6E70B374E6.D3DDFC18DF025A1EC570D2C0C2630E4D1158317A", "signature=([^&,]*)([&]*)", false, ""));
        println();
        println("--- test 3 ----");
        final String STR_PATTERN = "^\\d+\\|";
        final String STR_TEST_URL = "160|http://r5---sn-3c27ln7y.googlevideo.com/videoplayback";
        Matcher m = Pattern.compile(STR_PATTERN).matcher(STR_TEST_URL);
        if (m.find()) {
            println(String.format("match: %s", m.group()));
            // The lazy "(.*?)" stops at the first '|', splitting the test string into the leading
            // digits and everything after.
            if ((m = Pattern.compile("^(.*?)\\|(.*)$").matcher(STR_TEST_URL)).find() && (m.groupCount() > 1)) {
                String itag = m.group(1);
                String url = m.group(2);
                println(String.format("%s|%s", itag, url));
                println();
            }
        }
        println("--- finish testing ----");
    }
}
