package com.branerix.erpln.soap.servlet;

import com.branerix.erpln.c4ws.util.C4WSPropertiesManager;
import com.branerix.erpln.utils.oauth10.BaseUriUtil;
import com.branerix.erpln.jca.ConnectionSpecImpl;
import com.branerix.erpln.soap.ProviderImpl;
import com.branerix.erpln.soap.WSDLImporter;
import com.sun.istack.NotNull;
import com.sun.xml.ws.api.model.wsdl.WSDLPort;
import com.sun.xml.ws.api.server.BoundEndpoint;
import com.sun.xml.ws.api.server.DocumentAddressResolver;
import com.sun.xml.ws.api.server.Module;
import com.sun.xml.ws.api.server.PortAddressResolver;
import com.sun.xml.ws.api.server.SDDocument;
import com.sun.xml.ws.api.server.WSEndpoint;
import com.sun.xml.ws.api.server.WebModule;
import com.sun.xml.ws.resources.WsservletMessages;
import com.sun.xml.ws.transport.http.HttpAdapter;
import com.sun.xml.ws.transport.http.WSHTTPConnection;
import com.sun.xml.ws.util.ByteArrayBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.WebServiceException;

/**
 * SOAP/HTTP Endpoint with support for authentication.
 */
public final class ServletAdapter extends HttpAdapter implements BoundEndpoint {
    final String name;
    final String urlPattern;
    private long m_count = 0;
    
    /** XSL Transformer Factory */
    private static TransformerFactory factory = null;
    
    /** static initializer */
    static {    
      try {
          // A configuration error leaves the factory null, and replaceEndpointInWSDL then returns
          // WSDLs unchanged.
          factory = TransformerFactory.newInstance();
          
      } catch(TransformerFactoryConfigurationError e) {
      }
    }
    
    /** The logger */
    private static final Logger LOGGER = Logger.getLogger(ServletAdapter.class.getName());

    protected ServletAdapter(String name, String urlPattern, WSEndpoint endpoint, ServletAdapterList owner) {
        super(endpoint, owner);
        this.name = name;
        this.urlPattern = urlPattern;
        /*
            * Gives a scope to the Container about the Endpoints.
            */
        Module module = endpoint.getContainer().getSPI(Module.class);
        // Without a Module SPI the endpoint is not registered as bound, and only a warning is
        // logged.
        if (module == null) {
            LOGGER.warning("Container " + endpoint.getContainer() + " doesn't support " + Module.class);
        } else {
            module.getBoundEndpoints().add(this);
        }
    }

    /**
     * Tests if a given query string is for a metadata reference.
     * This method checks if a query string looks like
     * {@code ?WSDL}, {@code ?wsdl} or {@code ?xsd=123}.
     */
    public boolean isMetadataQuery(String queryString) {
        // any query that starts with 'wsdl' or 'xsd=' is accepted
        return queryString != null && (queryString.equals("WSDL") || queryString.startsWith("wsdl") ||
            queryString.startsWith("xsd="));
    }

    /**
     * Gets the name of this {@link ServletAdapter}.
     */
    public String getName() {
        return name;
    }

    /**
     * Address of the service at the deployment time.
     */
    public
    @NotNull
    URI getAddress() {
        WebModule webModule = endpoint.getContainer().getSPI(WebModule.class);
        if (webModule == null) {
            throw new WebServiceException("Container " + endpoint.getContainer() + " doesn't support " + WebModule.class);
        }
        String address = webModule.getContextPath() + getValidPath();
        try {
            return new URI(address);
        } catch (URISyntaxException e) {
            throw new WebServiceException("Unable to compute address for " + endpoint, e);
        }
    }

    /**
     * Gets the urlPattern without a trailing "/*".
     */
    public String getValidPath() {
        if (urlPattern.endsWith("/*")) {
            return urlPattern.substring(0,urlPattern.length() - 2);
        } else {
            return urlPattern;
        }
    }

    public QName getPortName() {
        // port can be null
        WSDLPort port = getEndpoint().getPort();
        if (port == null) {
            return null;
        }
        return port.getName();
    }
    
    /**
     * Get the number of requests since creation of this adapter.
     * @return the number of requests
     */
    public long getCount() {
    	synchronized (this) {
    	    return m_count;
    	}
    }

    /**
     * Handler for the service. This method is called when a service endpoint
     * is requested.
     */
    public void handle(ServletContext context, HttpServletRequest request, HttpServletResponse response)
       throws IOException {
    	
       // Only requests passed to handle are counted. WSDL requests through publishWSDL are not.
       synchronized (this) {
           m_count++;
       }
        
       super.handle(new ServletConnectionImpl(this, context, request, response));
    }

    /**
     * Handler for WSDL. This method is called when a WSDL is requested.
     *
     * <p>
     * When the cloud is enabled, the WSDL is downloaded from the LN server and
     * its endpoint address is replaced. Otherwise the pregenerated WSDLs are served.
     *
     * @param context
     *        The <code>ServletContext</code> of the web application to
     *        which this <code>ServletAdapter</code> is deployed.
     * @param request
     *        The {@link HttpServletRequest} that represents the request.
     * @param response
     *        The {@link HttpServletResponse} that represents the response.
     * @throws IOException when I/O fails
     */
    public void publishWSDL(ServletContext context, HttpServletRequest request, HttpServletResponse response)
          throws IOException {
    	
    	ServletConnectionImpl connection = new ServletConnectionImpl(this, context, request, response);
    	
        // Dynamically generate the WSDL from the LN server 
        C4WSPropertiesManager ln4cPropertiesManager = (C4WSPropertiesManager)
                context.getAttribute("com.branerix.erpln.c4ws.util.C4WSPropertiesManager");
    	// The download path is used only when the properties manager exists and cloud is enabled.
    	// Otherwise the pregenerated documents are served by query string.
    	if(ln4cPropertiesManager != null && ln4cPropertiesManager.getProperties().isCloudEnabled()) {
    		
            try {
            	ConnectionSpecImpl symbolicSpec = ln4cPropertiesManager.getProperties().getConnectionSpec();
            	
                // The OAuth1 check and header setup run before the download. An exception from
                // either ends in the 404 page without contacting LN.
                ProviderImpl.validateOAuth1(connection);
                ProviderImpl.applyHttpHeaders(symbolicSpec, connection);
            	
                final String wsdlDocument = downloadWSDLFromLN(symbolicSpec, connection);   
                
                final String newWsdlDocument = replaceEndpointInWSDL(wsdlDocument, connection);
                
                publishWSDL(newWsdlDocument, connection);

            } catch (Exception ex) {
                // Every failure, including a service without WSDL data, is reported as a 404 page
                // carrying the escaped message.
                this.writeNotFoundErrorPage(connection, "WSDL could not be obtained: " + ex.getMessage());
            }
    	}
    	else
            publishWSDL(connection);
    }

    /**
     * Replaces the endpoint in the WSDL with the actual endpoint depending in the server on which the WSDL will be hosted.
     */
    private static String replaceEndpointInWSDL(String wsdlDocument, ServletConnectionImpl connection) {
        try {
            String endpoint = BaseUriUtil.getBaseUri(connection.getRequest());
        
            InputStream templateXSL = ServletAdapter.class.getResourceAsStream("changeAddress.xsl");       
            Source xsltSource = new StreamSource(templateXSL);
            
            Source xmlSource = new StreamSource(new StringReader(wsdlDocument));
            
            StringWriter resultWriter = new StringWriter();
            StreamResult result = new StreamResult(resultWriter);
            
            Transformer xslt;
            try (InputStream in = templateXSL) {
                xslt = factory.newTransformer(xsltSource);
            }
            xslt.setParameter("NewAddress", endpoint);
            
            xslt.transform(xmlSource, result);
            
            return resultWriter.toString();
        } catch (Exception ignored) {}

        // Any failure in the transformation falls back to the downloaded WSDL with its original
        // address. This includes a missing stylesheet or a factory left null by the static
        // initializer.
        return wsdlDocument;
    }

    /**
     * Downloads the WSDL for the specified service from a LN server installation using the Business Interface Definition methods. 
     */
    private String downloadWSDLFromLN(ConnectionSpecImpl connectionSpec, ServletConnectionImpl connection) throws Exception {
        // the service name is the first path segment
        String service = connection.getPathInfo();
        // The service name is the first path segment. For example, "/MyService/x" and
        // "/MyService/" both give "MyService", and a path with no slash is used unchanged.
        int idx = service.indexOf('/');
        if (idx >= 0) {
            service = service.substring(idx + 1);
            idx = service.indexOf('/');
            if (idx > 0) {
            	service = service.substring(0, idx);
            }
        }
        
        // A new importer is made per request and closed in finally even when getWSDL throws, so no
        // importer is shared between requests.
        WSDLImporter wsdl = new WSDLImporter(connection.getContext());
        
        wsdl.initialize(connectionSpec);

        String wsdlDocument = null;
        
        try {
        	wsdlDocument = wsdl.getWSDL(service);
        } finally {
        	wsdl.close();
        }
        
        return wsdlDocument;
    }
    
    /**
     * Write the WSDL Document on the OutputStream
     */
    private void publishWSDL(String wsdlDocument, ServletConnectionImpl connection) throws IOException {
        connection.setStatus(WSHTTPConnection.OK);
        connection.setContentTypeResponseHeader("text/xml;charset=\"utf-8\"");
        // HTTP/1.0 clients get a buffered stream so that Content-Length is known when it is
        // closed. Protocols containing "1.1" are written directly.
        OutputStream os = connection.getProtocol().contains("1.1") ? connection.getOutput() : new Http10OutputStream(connection);

        // Closing is required. For Http10OutputStream it is the close that actually sends the
        // body.
        try (final OutputStream out = os) {
            out.write(wsdlDocument.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String getBaseAddress(HttpServletRequest request) {
        StringBuilder buf = new StringBuilder();
        buf.append(request.getScheme()).append("://").append(request.getServerName()).append(':').append(
            request.getServerPort()).append(request.getContextPath());
        return buf.toString();
    }

    /**
     * uriStr is ignored, and the result is the same as getAddress().
     */
    public URI getAddress(String uriStr) {
        return getAddress();
    }

    public void publishWSDL(@NotNull WSHTTPConnection connection) throws IOException {
        // The whole query string is the lookup key, for example "wsdl" or "xsd=1". Unknown keys
        // get the 404 page.
        SDDocument doc = wsdls.get(connection.getQueryString());
        if (doc == null) {
            this.writeNotFoundErrorPage(connection, "Invalid Request");
            return;
        }

        connection.setStatus(WSHTTPConnection.OK);
        connection.setContentTypeResponseHeader("text/xml;charset=\"utf-8\"");
        OutputStream os = connection.getProtocol().contains("1.1") ? connection.getOutput() : new Http10OutputStream(
            connection);

        // Every port in the document resolves to this one address.
        final String address = connection.getBaseAddress() + getValidPath();
        PortAddressResolver portAddressResolver = new PortAddressResolver() {
            public String getAddressFor(@NotNull QName serviceName, @NotNull String portName) {
                return address;
            }
        };
        DocumentAddressResolver resolver = new DocumentAddressResolver() {
            public String getRelativeAddressFor(@NotNull SDDocument current, @NotNull SDDocument referenced) {
                assert revWsdls.containsKey(referenced);
                // A referenced document is linked as the address, a question mark, and its query
                // key.
                return address + '?' + revWsdls.get(referenced);
            }
        };
        doc.writeTo(portAddressResolver, resolver, os);
        os.close();
        
    }

    /**
     * Write a error page
     */
    private void writeNotFoundErrorPage(WSHTTPConnection con, String message) throws IOException {
        con.setStatus(404);
        con.setContentTypeResponseHeader("text/html; charset=\"utf-8\"");
        // The writer encodes in UTF-8 to match the charset declared in the header.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(con.getOutput(), "UTF-8"));
        out.println("<html>");
        out.println("<head><title>");
        out.println(WsservletMessages.SERVLET_HTML_TITLE());
        out.println("</title></head>");
        out.println("<body>");
        // The message can carry exception text, so it is escaped before being placed in HTML.
        out.println(WsservletMessages.SERVLET_HTML_NOT_FOUND(escapeHtml(message)));
        out.println("</body>");
        out.println("</html>");
        out.close();
    }

    /**
     * Escapes HTML special characters.
     */
    private static String escapeHtml(String text) {
        // null passes through as null rather than becoming an empty string.
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static final class Http10OutputStream extends ByteArrayBuffer {
        private final WSHTTPConnection con;

        Http10OutputStream(WSHTTPConnection con) {
            this.con = con;
        }

        @Override
        public void close() throws IOException {
            // Order matters here. The buffer is closed, the Content-Length header is set from its
            // byte size, and only then is the body written, so the header goes out before any body
            // bytes.
            super.close();
            con.setContentLengthResponseHeader(size());
            OutputStream os = con.getOutput();
            writeTo(os);
            os.close();
        }
    }
}
