package com.atlassian.business.insights.confluence.extract;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Converts Confluence content for the export.
 */
public final class ConverterHelper {

    private ConverterHelper() {
    }

    /**
     * Replaces the XHTML character entities of storage-format content with the characters; null stays null.
     */
    public static String unescapeXhtml(String xhtml) {
        return StringEscapeUtils.unescapeHtml4(xhtml);
    }
}
