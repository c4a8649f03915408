package com.drabenor.checkout;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends requests to the Blurb API and reads its XML answers. Failures without an HTTP answer get
 * statuses below zero.
 */
public class WebService {

    /**
     * Every status below zero is not an HTTP code, so getMessageForStatus can tell these apart
     * from real answers.
     */
    static final int STATUS_FAILED = -1;
    static final int STATUS_IO_ERROR = -2;
    static final int STATUS_PROTOCOL_ERROR = -3;
    static final int STATUS_XML_ERROR = -4;
    /** The image to upload can't be read, so the upload can never succeed. */
    public static final int STATUS_IMAGE_UNREADABLE = -100;

    /**
     * The status of one request, the fields of its answer and the errors it listed.
     */
    public static class HttpResult extends BlurbResponseParser {
        /**
         * A result that never got an answer reports STATUS_FAILED.
         */
        private int httpStatus = STATUS_FAILED;

        /** Text of each element under the answer's root, by element name. */
        final HashMap<String, String> fields = new HashMap<String, String>();

        public int getHttpStatus() {
            return httpStatus;
        }

        public void setHttpStatus(int httpStatus) {
            this.httpStatus = httpStatus;
        }

        public String getMessageForStatus(Context context) {
            switch (httpStatus) {
                case STATUS_IO_ERROR:
                    return context.getString(R.string.http_error_message_io);
                case STATUS_PROTOCOL_ERROR:
                    return context.getString(R.string.http_error_message_protocol);
                case STATUS_XML_ERROR:
                    return context.getString(R.string.http_error_message_xml);
                case 401:
                    return context.getString(R.string.http_error_auth);
                case 500:
                    return context.getString(R.string.internal_server_error);
                case 502:
                    return context.getString(R.string.invalid_upstream_response);
                case 503:
                    return context.getString(R.string.service_unavailable);
                case 504:
                    return context.getString(R.string.gateway_timeout);
            }
            // Negative statuses without a message of their own, such as STATUS_FAILED or
            // STATUS_IMAGE_UNREADABLE, get the general failure text.
            if (httpStatus < 0) {
                return context.getString(R.string.http_error_message_failed);
            }
            // Any other HTTP code, for example 404, is shown with its number.
            return context.getString(R.string.http_error_message_code, httpStatus);
        }
    }

    /**
     * Sends the request and reads the answer into result. A failed connection or protocol gives
     * STATUS_IO_ERROR or STATUS_PROTOCOL_ERROR.
     */
    static <T extends HttpResult> T execute(HttpUriRequest request, T result) {
        try {
            send(request, result);
        } catch (ClientProtocolException e) {
            result.setHttpStatus(STATUS_PROTOCOL_ERROR);
        } catch (IOException e) {
            result.setHttpStatus(STATUS_IO_ERROR);
        }
        return result;
    }

    /**
     * Like execute, but lets the exceptions of the connection through to the caller.
     */
    static <T extends HttpResult> T send(HttpUriRequest request, T result)
            throws ClientProtocolException, IOException {
        // A new client for each request. Its connection manager is shut down in the finally block,
        // so the connection is closed on exceptions too.
        HttpClient client = new DefaultHttpClient();
        try {
            HttpResponse response = client.execute(request);
            // Set before parsing, so the XML catch below can still see whether the answer was 200.
            result.setHttpStatus(response.getStatusLine().getStatusCode());
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(entity.getContent(), "UTF-8");
                // nextTag reaches the root element. A root named "errors" holds the error list;
                // any other root holds the fields.
                if (parser.nextTag() == XmlPullParser.START_TAG
                        && "errors".equals(parser.getName())) {
                    result.parseErrors(parser);
                } else {
                    // Reads only the root's direct children. nextText throws when a child has
                    // elements of its own, and that goes to the XML catch. The loop ends at the
                    // root's end tag.
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        result.fields.put(parser.getName(), parser.nextText());
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // an error page that is not XML keeps its HTTP status
            if (result.getHttpStatus() == HttpURLConnection.HTTP_OK) {
                result.setHttpStatus(STATUS_XML_ERROR);
            }
        } finally {
            client.getConnectionManager().shutdown();
        }
        return result;
    }
}
