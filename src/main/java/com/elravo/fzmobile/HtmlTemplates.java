/*
 * Supplies the fixed pages the SDK shows when it has no server content.
 */
package com.elravo.fzmobile;

/**
 * Pages the SDK shows without its server: the loading page, and the error page whose
 * ERROR_MESSAGE, RETRY and BACK_TO_GAME the caller fills.
 */
public final class HtmlTemplates {

    /**
     * Shared by both pages: a dark page with centred text and green button-like links.
     */
    private static final String STYLE = "<style>body{margin:0;background:#1c1c1c;color:#ffffff;font-family:sans-serif;"
            + "text-align:center}a{display:inline-block;margin:12px;padding:10px 18px;background:#2e7d32;color:#ffffff;"
            + "text-decoration:none;border-radius:4px}p{margin:40px 16px 16px}</style>";

    private HtmlTemplates() {
    }

    public static String defaultHtml() {
        return "<html><head>" + STYLE + "</head><body><p>Loading...</p><a href=\"close://\">&times;</a></body></html>";
    }

    public static String errorHtml() {
        // The placeholders are plain text, so the caller's replacement goes into the markup as
        // given. Each onclick returns false so the "#" address is never followed. Both buttons
        // rely on a FzClient object being in the page.
        return "<html><head>" + STYLE + "</head><body><p>ERROR_MESSAGE</p>"
                + "<a href=\"#\" onclick=\"FzClient.retry();return false;\">RETRY</a>"
                + "<a href=\"#\" onclick=\"FzClient.closeFunzay();return false;\">BACK_TO_GAME</a></body></html>";
    }
}
