/*
 * Fetches an RDF/XML root services document over HTTP and looks up service URLs in it, each one
 * read as the rdf:resource attribute of the first matching element. The static instance methods
 * share one synchronized map that holds a single object per pair of physical URL and optional
 * logical Host header, and refresh drops matching entries so the next instance call builds a new
 * object. The document is fetched lazily, on the first lookup or through initRootServicesDoc,
 * under a per-object lock. A failure is stored in the shared status and leaves the document null,
 * so lookups return null and each later lookup tries the fetch again.
 */
package com.ibm.team.datawarehouse.service.internal.util;

import com.ibm.team.jfs.app.RequestParams;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.message.BasicHttpRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class RootServicesUtil  {
  
  /**
   * Outcome of fetching the root services document.
   */
  public interface IStatus {
    boolean isOK();
    Throwable getException();
  }
  
  /**
   * One status object per instance, overwritten by every fetch attempt: the exception is set on
   * failure and cleared to null on success, and isOK reports whether it is null.
   */
  private class Status implements IStatus {
    private Throwable exception = null;
    @Override
    public boolean isOK() {
      return exception == null ? true : false;
    }
    public Throwable getException() {
      return exception;
    }
    void setException(Throwable ex) {
      exception = ex;
    }
  }
  
	private static final String COLON_SLASH_SLASH = "://";

	private static final String RESOURCE = "resource";
	
	private static final String HEADER_HOST = "Host";
	
	private static final String XMLNS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; 
	
	private static final String PATH_ROOT_SERVICES = "/rootservices";
	
	private static final String CONTENT_TYPE_RDF_XML = "application/rdf+xml";
	
	
	// Cache instances
	private static final Map<Key, RootServicesUtil> instances = new HashMap<Key, RootServicesUtil>();

	private String rootServicesUriStr = null;
	
	private HttpHost logicalHost = null;
	
	private Document rootServicesDoc = null;
	
	/**
	 * Guards the fetch so that concurrent first lookups on one instance download the document only
	 * once.
	 */
	private final Object docLock = new Object();
	
	private Status status = new Status();
	
	private HttpClient httpClient = null;

	/**
	 * Retrieves the Root Services URL
	 * 
	 * @throws NullPointerException
	 *             if httpRequest is null
	 * @throws IllegalArgumentException
	 *             if the referenced httpRequest does not contain a context path
	 */
	public static RootServicesUtil instance(HttpRequest request) {
		// The nested call locks the same map again, which works because Java monitors are
		// reentrant. A null request fails with a NullPointerException at getParams, and a
		// malformed request URI makes this return null.
		synchronized (instances) {
			RootServicesUtil result = null;
			try {
				String contextPath = RequestParams.getContextPath(request.getParams());
				// An empty context path is rejected because the root services path is appended
				// directly to it.
				if (contextPath.length() == 0) {
					throw new IllegalArgumentException(
							"Referenced httpRequest must contain a context path");
				}
				URI reqUri = new URI(request.getRequestLine().getUri());
				String root = reqUri.getScheme() + COLON_SLASH_SLASH
						+ reqUri.getAuthority() + contextPath;
				result = RootServicesUtil.instance(root + PATH_ROOT_SERVICES);
			} catch (URISyntaxException e) {
				result = null;
			}
			return result;
		}
	}

	/**
	 * Retrieves the Root Services for the given url
	 */
	public static RootServicesUtil instance(String physicalUrl) {
	  return RootServicesUtil.instance(physicalUrl, null);
	}
	
	/**
	 * Retrieves the Root Services for the given url and host header
	 */
  public static RootServicesUtil instance(String physicalUrl, HttpHost logicalHost) {
    synchronized (instances) {
      RootServicesUtil result = null;
      // A null URL returns null and stores nothing, which also keeps Key.physicalUrl non-null for
      // hashCode and equals.
      if (physicalUrl != null) {
        // The key compares both URL and host, so the same URL with two different Host headers
        // yields two separate cached instances.
        Key key = new Key(physicalUrl, logicalHost);
        result = instances.get(key);
        if (result == null) {
          instances.put(key, result = new RootServicesUtil(physicalUrl, logicalHost));
        }
      }
      return result;
    }
  }
  
  /**
   * Clears any cached root services's resources and forces a refetch of in on
   * the next access.
   * 
   * @param rootServicesUrl
   */
  public static void refresh(String rootServicesUrl) {
    synchronized (instances) {
      Iterator<Key> keys = instances.keySet().iterator();
      while (keys.hasNext()) {
        Key curKey = keys.next();
        if (rootServicesUrl.equals(curKey.physicalUrl)
          || (curKey.logicalHost != null && rootServicesUrl.startsWith(curKey.logicalHost
            .toURI()))) {
          // Removing through the iterator avoids a ConcurrentModificationException while the key
          // set is being walked.
          keys.remove();
        }
      }
    }
  }

	private RootServicesUtil(String rootServicesUriStr) {
	  this(rootServicesUriStr, null);
  }
	
	private RootServicesUtil(String rootServicesUriStr, HttpHost logicalHost) {
	  this.rootServicesUriStr = rootServicesUriStr;
    this.logicalHost = logicalHost;
    // Each instance owns its own client, whose connection manager is shut down in finalize.
    this.httpClient = new JazzHttpClient();
	  
  }
	
	protected void finalize() throws Throwable {
	  // Release the connection pool when we go
	  this.httpClient.getConnectionManager().shutdown();	  
	}

	private IStatus validateRootServicesDocument() {
		if (rootServicesDoc == null) {
			synchronized(docLock) {
				// Another thread may have loaded the document while this one waited for the lock.
				if (rootServicesDoc != null) {
					return status;
				}
				HttpClient httpClient = null;

				HttpResponse rootServicesResponse = null;
				
				// A local copy, so substituting the physical host below never changes the cached
				// field.
				HttpHost logicalHost = this.logicalHost;

				try {
					// Initialize the RootServices data
					URI rootServicesUri = new URI(this.rootServicesUriStr);
					// URI.getPort gives -1 when the URL names no port.
					HttpHost physicalHost = new HttpHost(
					  rootServicesUri.getHost(),
					  rootServicesUri.getPort(),
					  rootServicesUri.getScheme());
					// If a logical host is not defined, simply use the host
					// defined in the rootServicesUrl for the Host header
					if (logicalHost == null) {
					  logicalHost = physicalHost;
					}

          httpClient = getHttpClient();

					HttpRequest rootServicesRequest = new BasicHttpRequest(
					  HttpConstants.HttpMethod.GET.toString(), rootServicesUri.toString());
					// The connection goes to the physical host while the Host header names the
					// logical host, so one address can be asked for a differently named site.
					rootServicesRequest.setHeader(HEADER_HOST, logicalHost.toHostString());
					rootServicesRequest.addHeader("Accept",
							CONTENT_TYPE_RDF_XML);

					rootServicesResponse = httpClient.execute(physicalHost, rootServicesRequest);
					// Any status other than 200, redirects included, becomes an HttpException that
					// is stored in the status rather than thrown.
					if (rootServicesResponse.getStatusLine()
							.getStatusCode() != 200) {
						throw new HttpException(
								MessageFormat
										.format("While fetching the root services document from \"{0}\" a \"{1}\" HTTP status code was received",
													new Object[]{this.rootServicesUriStr,
															rootServicesResponse
																	.getStatusLine()
																	.getStatusCode()}));
					}
					rootServicesDoc = XmlUtil.parse(rootServicesResponse
							.getEntity().getContent());
					status.setException(null);
				} catch (Exception e) {
					// The document stays null here, so the next lookup repeats the fetch.
					status.setException(e);
				} finally {
				  // Runs on both success and failure; the response is still null if execute itself
				  // threw.
				  HttpResponseUtil.finalize(rootServicesResponse);
				}
			}
		}
		// On the fast path, when the document is already loaded, this returns the status left by
		// the successful fetch, whose exception is null.
		return status;
	}

  /**
   * Pre-fetches the root-services document at this point in order to reduce
   * latency later.
   * 
   * @return the status of the fetch
   */
  public IStatus initRootServicesDoc() {
    return validateRootServicesDocument();
  }
	
	/**
	 * Returns null when the document could not be fetched or no element with that namespace and
	 * local name exists.
	 */
	public String getService(String namespace, String resourceName) {
		return getRdfResourceUrl(namespace, resourceName);
	}
	
	/**
	 * Matches by the tag name as written in the document, with the same null results as the
	 * namespaced form.
	 */
	public String getService(String resourceName) throws HttpException {
		return getRdfResourceUrl(resourceName);
	}
	
	private NodeList getNodeList(String namespace, String resourceName) {
		initRootServicesDoc();
		NodeList result = null;
		if (rootServicesDoc != null) {
			result = rootServicesDoc.getElementsByTagNameNS(namespace, resourceName);
		}
		return result;
	}
	
	private NodeList getNodeList(String resourceName) {
		initRootServicesDoc();
		NodeList result = null;
		if (rootServicesDoc != null) {
			// With the namespace-aware parser, getElementsByTagName compares the full qualified
			// name including any prefix, while the overload above compares namespace URI and local
			// name.
			result = rootServicesDoc.getElementsByTagName(resourceName);
		}
		return result;
	}

	// Working with multiple namespaces is different than a single namespace 
	// apparently
	private String getRdfResourceUrl(String namespace, String resourceName) {
		NodeList nodeList = getNodeList(namespace, resourceName);

		if (nodeList != null && nodeList.getLength() > 0) {
			// Only the first matching element is used; its attribute is read in the RDF namespace,
			// not by its prefixed name.
			Element resourceElem = (Element) nodeList.item(0);
			return resourceElem.getAttributeNS(XMLNS_RDF,RESOURCE) ;
		}

		return null;
	}
	
	private String getRdfResourceUrl(String resourceName) {
		NodeList nodeList = getNodeList(resourceName);

		if (nodeList != null && nodeList.getLength() > 0) {
			Element resourceElem = (Element) nodeList.item(0);
			return resourceElem.getAttributeNS(XMLNS_RDF,RESOURCE) ;
		}

		return null;
	}
	
	private HttpClient getHttpClient() {
    return this.httpClient;
  }
	
	private static class XmlUtil {
		public static Document parse(InputStream is)
				throws ParserConfigurationException, SAXException, IOException {
			// Namespace awareness is needed for getElementsByTagNameNS and getAttributeNS to match
			// anything. The three features turn off external general entities, external parameter
			// entities and loading of external DTDs.
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
					.newInstance();
			// XXE Protection
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setNamespaceAware(true);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			return docBuilder.parse(is);
		}
	}
	
	/**
	 * The key used to uniquely identify an root services entry.
	 */
	static class Key {
	  /**
	   * The root services URL
	   */
    public final String physicalUrl;
    public final HttpHost logicalHost;

    Key(String physicalUrl, HttpHost logicalHost) {
      this.physicalUrl = physicalUrl;
      this.logicalHost = logicalHost;
    }
    
    public int hashCode() {
      // Mixes in the host hash only when a host is set, matching equals, which treats two null
      // hosts as equal.
      int result = this.physicalUrl.hashCode();
      if (this.logicalHost != null) {
        result ^= this.logicalHost.hashCode();
      }
      return result;
    }
    
    public boolean equals(Object obj) {
      if (obj instanceof Key) {
        Key key = (Key)obj;
        if (! this.physicalUrl.equals(key.physicalUrl)) {
          return false;
        }
        // The identity check also covers both hosts being null; otherwise a null host on either
        // side makes the keys unequal.
        if (this.logicalHost != key.logicalHost) {
          if (this.logicalHost == null
              || ! this.logicalHost.equals(key.logicalHost)) {
            return false;
          }
        }
        return true;
      } else {
        return false;
      }
    }
	}
	
}
