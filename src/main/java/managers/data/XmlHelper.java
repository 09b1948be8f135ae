/*
 * Fetches text over HTTP through NetworkHelper and parses it with the JDK DOM parser. Callers
 * chain getXmlFromUrl, getDomElement and getElementValue, and each one turns failure into null or
 * "". No state is kept between calls.
 */
package managers.data;

import android.content.Context;
import android.util.Log;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import managers.background.NetworkHelper;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Fetches an XML answer (Last.fm's album.getinfo / track.getinfo) and reads it through the DOM.
 */
public class XmlHelper {

    private static final String TAG = XmlHelper.class.getName();

    public XmlHelper() {
    }

    /**
     * The body of a GET to url, or null when offline or the request fails.
     */
    public String getXmlFromUrl(Context context, String url) {
        // NetworkHelper's result is read as a status in [0] and the body in [1]; any other shape
        // or status gives null.
        String[] result = NetworkHelper.createGETRequest(context, url, null);
        if (result != null && result.length > 1 && "success".equals(result[0])) {
            return result[1];
        }
        Log.d(TAG, "getXmlFromUrl failed: " + url);
        return null;
    }

    /**
     * The parsed document, or null when xml is not well formed.
     */
    public Document getDomElement(String xml) {
        try {
            // A new builder is made for each call, so parsing keeps no state between calls.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            InputSource inputSource = new InputSource(new StringReader(xml));
            // A null xml makes the StringReader throw, which lands in the catch, so a failed fetch
            // passed straight in gives null.
            return builder.parse(inputSource);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The text of the element (its first text child), "" when it has none.
     */
    public String getElementValue(Node element) {
        if (element != null && element.hasChildNodes()) {
            // Comments and child elements before the text are skipped. When the text is split by a
            // child element, only the first piece comes back.
            for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    return child.getNodeValue();
                }
            }
        }
        return "";
    }
}
