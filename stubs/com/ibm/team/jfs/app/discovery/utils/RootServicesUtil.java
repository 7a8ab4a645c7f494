// Stand-in for the team server's API: reads a server's rootservices document.
package com.ibm.team.jfs.app.discovery.utils;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

/**
 * Fetches a rootservices document (RDF/XML) and answers the resources it names.
 */
public class RootServicesUtil {

    /**
     * The outcome of fetching the document.
     */
    public interface IStatus {

        boolean isOK();
    }

    private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

    private static final Map<String, RootServicesUtil> INSTANCES = new HashMap<String, RootServicesUtil>();

    private final String rootServicesUrl;

    private Document document;

    private Exception failure;

    private RootServicesUtil(String rootServicesUrl) {
        this.rootServicesUrl = rootServicesUrl;
    }

    /**
     * @return the (shared) reader of the document at that URL
     */
    public static RootServicesUtil instance(String rootServicesUrl) {
        synchronized (INSTANCES) {
            RootServicesUtil result = INSTANCES.get(rootServicesUrl);
            if (result == null) {
                result = new RootServicesUtil(rootServicesUrl);
                INSTANCES.put(rootServicesUrl, result);
            }
            return result;
        }
    }

    /**
     * Fetches the document unless it was fetched already.
     */
    public synchronized IStatus initRootServicesDoc() {
        if (document == null) {
            JazzHttpClient client = new JazzHttpClient();
            HttpResponse response = null;
            try {
                HttpGet get = new HttpGet(rootServicesUrl);
                get.setHeader("Accept", "application/rdf+xml");
                response = client.execute(get);
                int code = response.getStatusLine().getStatusCode();
                if (code != 200) {
                    throw new IllegalStateException("HTTP " + code + " from " + rootServicesUrl);
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                try (InputStream in = response.getEntity().getContent()) {
                    document = factory.newDocumentBuilder().parse(in);
                }
                failure = null;
            } catch (Exception e) {
                failure = e;
            } finally {
                HttpResponseUtil.finalize(response);
                client.getConnectionManager().shutdown();
            }
        }
        final Exception exception = failure;
        return new IStatus() {
            public boolean isOK() {
                return exception == null;
            }
        };
    }

    /**
     * @return the rdf:resource (or else the text) of the first element with that namespace and
     *         local name, or null when the document is not loaded or has no such element
     */
    public synchronized String getService(String namespace, String name) {
        if (document == null && !initRootServicesDoc().isOK()) {
            return null;
        }
        NodeList nodes = document.getElementsByTagNameNS(namespace, name);
        if (nodes.getLength() == 0) {
            return null;
        }
        Element element = (Element) nodes.item(0);
        if (element.hasAttributeNS(RDF, "resource")) {
            return element.getAttributeNS(RDF, "resource");
        }
        return element.getTextContent().trim();
    }
}
