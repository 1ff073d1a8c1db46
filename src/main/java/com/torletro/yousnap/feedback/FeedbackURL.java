/*
 * Holds an HTTP request target as a base URL plus an ordered list of text name-value pairs and a
 * separate list of binary file parameters. The constructor parses an existing URL string into the
 * base and text pairs. Callers can then add, remove or read pairs, and either render the text
 * pairs as a query string through getRequestURL or stream everything as a multipart/form-data body
 * through appendParametersInMultipart. Both lists keep insertion order and allow duplicate names,
 * so output follows the order in which parameters were added.
 */
package com.torletro.yousnap.feedback;

import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

class FeedbackURL {
    public static final String X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
    private static final String CRLF = "\r\n";                  // Line separator required by multipart/form-data style
    private static final String UTF8 = "UTF-8";

    /**
     * Host part of the base URL. It is set only when java.net.URL can parse the base, and stays
     * empty otherwise.
     */
    private String mDomain = "";
    String mContentType = "";
    private String mURL = "";
    /**
     * Text parameters in insertion order. Duplicate names are kept, and getParameterValue returns
     * the first match.
     */
    private ArrayList<Pair<String, String>> mParams = new ArrayList<>();
    /**
     * File parameters. Only appendParametersInMultipart writes these; they never go into the query
     * string.
     */
    private ArrayList<Pair<String, ByteData>> mByteParams = new ArrayList<>();

    /**
     * One file part: the Content-Type, the filename sent in Content-Disposition, and the raw
     * bytes.
     */
    private class ByteData {
        String mime;
        String name;
        byte[] values;
        ByteData(String mime, String name, byte[] values) {
            this.mime = mime;
            this.name = name;
            this.values = values;
        }
    }

    FeedbackURL(String origURL) {
        if (!TextUtils.isEmpty(origURL)) {
            String[] temp;
            String[] cookedURL = origURL.split("\\?");      // cook the input URL with symbol "?"
            if (0 == cookedURL.length) {
                return ;
            }
            mURL = cookedURL[0];                            // get base URL
            if (cookedURL.length > 1) {
                temp = cookedURL[1].split("&");             // parameter name-value pairs
                for (String str : temp) {
                    // A piece with no '=' or with more than one '=' keeps only its name and gets
                    // an empty value. Values are stored as given, not URL-decoded.
                    String[] keyValue = str.split("=");     // name and value
                    String key = keyValue[0];
                    String keyValue1 = "";
                    if (keyValue.length == 2) {
                        keyValue1 = keyValue[1];
                    }
                    mParams.add(new Pair<>(key, keyValue1)); // put into arraylist
                }
            }
            // If the base can't be parsed as a URL, mDomain stays empty, but the base and pairs
            // parsed above are kept.
            try {
                URL url = new URL(cookedURL[0]);
                mDomain = url.getHost();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one multipart file part: boundary line, Content-Disposition with field name and
     * filename, Content-Type, a blank line, then the raw bytes and CRLF. The writer is flushed
     * before the bytes go to outputStream, so when both lead to the same stream the headers arrive
     * first. A write failure is only printed, and the body continues.
     */
    private void addFilePart(PrintWriter writer, String name, ByteData byteData, OutputStream outputStream, String boundary) {
        writer.append("--").append(boundary).append(CRLF);
        writer.append("Content-Disposition: form-data; ").append("name=\"").append(name).append("\"; ")
                .append("filename=\"").append(byteData.name).append("\"").append(CRLF);
        writer.append("Content-Type: ").append(byteData.mime).append(CRLF);
        writer.append(CRLF);
        writer.flush();
        try {
            outputStream.write(byteData.values);
            outputStream.write(CRLF.getBytes());
            outputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one text part: boundary line, Content-Disposition with the field name, a blank line,
     * then the value and CRLF.
     */
    private void addFormField(PrintWriter writer, String name, String value, String boundary) {
        writer.append("--").append(boundary).append(CRLF);
        writer.append("Content-Disposition: form-data; ").append("name=\"").append(name).append("\"").append(CRLF);
        writer.append(CRLF);
        writer.append(value).append(CRLF);
        writer.flush();
    }

    /**
     * Joins pairs as name=value separated by '&', skipping pairs with an empty name. With encode
     * set, each value (not the name) is UTF-8 URL-encoded and the '+' used for spaces becomes
     * '%20'. So 'a b' becomes 'a%20b', while a literal '+' is already encoded as '%2B' and stays
     * that way.
     */
    String getParameters(boolean encode) {
        String origParams, params = "";
        if (mParams.size() > 0) {
            for (int loop = 0; loop < mParams.size(); loop++) {
                @SuppressWarnings("unchecked")
                Pair<String, String> pair = mParams.get(loop);
                if (pair.first.length() > 0) {
                    origParams = params;
                    // PS. Default parameters separator in URL is "&"
                    String separator = loop == 0 ? "" : "&";
                    String value =  pair.second;
                    if (encode) {
                        try {
                            value = URLEncoder.encode(value, UTF8).replaceAll("\\+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                    params = origParams + separator + pair.first + "=" + value;
                }
            }
        }
        return params;
    }

    /**
     * A null name or null bytes are ignored.
     */
    void addByteParameter(String name, byte[] value, String mime, String fileName) {
        if (null != name && null != value) {
            ByteData byteData = new ByteData(mime, fileName, value);
            mByteParams.add(new Pair<>(name, byteData));
        }
    }

    <T> void addParameter(String name, T value) {
        // Any non-null value is stored through toString(), so an Integer 5 becomes '5'. Null names
        // and null values are dropped.
        if (name != null && value != null) {
            mParams.add(new Pair<>(name, value.toString()));
        }
    }

    /**
     * Writes the text parts, then the file parts, then the closing '--boundary--' line, and closes
     * the writer. When there are no text parameters, nothing is written at all and the writer
     * stays open.
     */
    void appendParametersInMultipart(PrintWriter writer, OutputStream outputStream, String boundary) {
        if (mParams.size() > 0) {
            for (Pair<String, String> pair : mParams) {
                String name = pair.first;
                String value = pair.second;
                if (name.length() > 0) {
                    addFormField(writer, name, value, boundary);
                }
            }
            for (Pair<String, ByteData> pair : mByteParams) {
                String name = pair.first;
                ByteData value = pair.second;
                if (name.length() > 0 && null != value) {
                    addFilePart(writer, name, value, outputStream, boundary);
                }
            }
            writer.append("--").append(boundary).append("--").append(CRLF).flush();
            writer.close();
        }
    }

    String getBaseURL() {
        return mURL;
    }

    /**
     * Returns the raw, unencoded value of the first pair whose name matches, or null if no pair
     * matches.
     */
    String getParameterValue(String key) {
        for (Pair<String, String> pair : mParams) {
            if (pair.first.equals(key)) {
                return pair.second;
            }
        }
        return null;
    }
    
    String getParameters() {
        return getParameters(false);
    }

    /**
     * Appends '?' and the encoded query only when pairs exist. If every name is empty, the result
     * ends with a bare '?'.
     */
    String getRequestURL() {
        String requestURL = mURL;
        if (mParams.size() > 0) {
            String params = getParameters(true);
            requestURL = requestURL + "?" + params;
        }
        return requestURL;
    }

    /**
     * Removes every pair with the given name, not just the first.
     */
    void removeParameter(String key) {
        // parameters are stored as name-value pairs, so match on the name
        Iterator<Pair<String, String>> iterator = mParams.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().first.equals(key)) {
                iterator.remove();
            }
        }
    }
}
