package be.jalrovan.audiointerface.util;

import org.unbescape.html.HtmlEscape;

/**
 * One pass of HTML entity decoding over a whole text, so escaped XML becomes markup.
 */
public class EscapeCharacterDecoder {

    public static String replaceHtmlEntities(String text) {
        return HtmlEscape.unescapeHtml(text);
    }
}
