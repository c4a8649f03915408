package com.drabenor.checkout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class to handle parsing of errors in Blurb XML responses and
 * any other shared parsing functionality.
 */
public abstract class BlurbResponseParser {

    /**
     * Class to represent an error from Blurb.
     */
    public static class BlurbError {
        /**
         * Name of the parameter the error refers to, if given.
         */
        String parameter;

        /** Message from Blurb */
        String message;

        /**
         * Fields stay null when the matching child tags are absent.
         */
        BlurbError() {
        }

        BlurbError(String parameter, String message) {
            this.parameter = parameter;
            this.message = message;
        }

        public String getParameter() {
            return parameter;
        }

        public String getMessage() {
            return message;
        }
    }

    protected ArrayList<BlurbError> parseErrors = null;

    /**
     * Get the list of returned errors (if any)
     */
    public List<BlurbError> getErrors() {
        // Null until parseErrors has run. Afterwards this is the list being filled, not a copy.
        return parseErrors;
    }

    /**
     * Parse one error from the XML provided.
     * 
     * @param parser XML Parser positioned on an <error>
     * @return BlurbError describing this error
     */
    private static BlurbError parseError(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        BlurbError error = new BlurbError();

        // nextText leaves the parser on the end tag of parameter or message. The next END_TAG seen
        // is then the closing tag of this error.
        boolean loop = true;
        while (loop) {
            switch (parser.nextTag()) {
                case XmlPullParser.END_TAG:
                    loop = false;
                    break;
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    if ("parameter".equals(tag)) {
                        error.parameter = parser.nextText();
                    } else if ("message".equals(tag)) {
                        error.message = parser.nextText();
                    }
                    break;
            }
        }

        return error;
    }

    /**
     * Parse multiple errors from the document supplied
     * 
     * @param parser XML Parser positioned on an <errors>
     * @throws XmlPullParserException
     * @throws IOException
     */
    void parseErrors(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Replaces any list from an earlier call, so errors from separate <errors> blocks are not
        // merged.
        parseErrors = new ArrayList<BlurbError>();
        boolean loop = true;
        while (loop) {
            switch (parser.nextTag()) {
                case XmlPullParser.END_TAG:
                    loop = false;
                    break;
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();
                    // Only <error> children are collected, in document order.
                    if ("error".equals(tag)) {
                        BlurbError error = parseError(parser);
                        parseErrors.add(error);
                    }
                    break;
            }
        }
    }

}
