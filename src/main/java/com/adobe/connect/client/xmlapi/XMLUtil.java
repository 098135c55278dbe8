package com.adobe.connect.client.xmlapi;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XML helpers for the conferencing server XML API.
 */
public class XMLUtil {

    /**
     * Masks parameter values of a request before it is logged.
     *
     * @param paramNames names of the &lt;param&gt; elements whose text is replaced by ****
     * @param requestXml the &lt;actions&gt; request
     * @return the request, pretty-printed, with those values masked
     * @throws IllegalArgumentException when requestXml cannot be parsed
     */
    public static String obfuscateConnectRequest(String[] paramNames, String requestXml) {
        Document doc;
        try {
            // The parser does not validate. The two features below stop external entities from
            // being resolved while the request is parsed.
            SAXBuilder builder = new SAXBuilder(false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            doc = builder.build(new StringReader(requestXml));
        } catch (JDOMException | IOException e) {
            throw new IllegalArgumentException("Cannot parse request XML", e);
        }
        // Names match exactly and case-sensitively. A param without a name attribute is masked
        // only if paramNames holds null. A null paramNames throws here.
        List<String> names = Arrays.asList(paramNames);
        // Matches are collected first and changed afterwards, so the tree is not edited while the
        // descendant iterator walks it.
        List<Element> masked = new ArrayList<>();
        for (Iterator<?> it = doc.getDescendants(new ElementFilter("param")); it.hasNext();) {
            Element param = (Element) it.next();
            if (names.contains(param.getAttributeValue("name"))) {
                masked.add(param);
            }
        }
        for (Element param : masked) {
            param.setText("****");
        }
        // Only the root element is written, so the output has no XML declaration.
        return new XMLOutputter(Format.getPrettyFormat()).outputString(doc.getRootElement());
    }
}
