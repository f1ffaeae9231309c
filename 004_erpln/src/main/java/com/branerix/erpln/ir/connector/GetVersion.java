package com.branerix.erpln.ir.connector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GetVersion extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final String PROPERTIES_FILE = "com/branerix/erpln/soap/version.properties";
       
    public GetVersion() {
        super();
    }

	/**
	 * Fetches the version.properties data file and reads the version info.
	 * The version info is returned to the originating client as plain text.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		response.setContentType("text/plain");
	    String versionInfo = "";
	    
	    try {
	    	versionInfo = getVersionInfo();
	    } catch (IRException e) {
	    	// The client gets the user message only; the technical reason is not written.
	    	versionInfo = e.getUserMessage();
	    }
		PrintWriter out = response.getWriter();
		out.write(versionInfo);
		out.close();
	}

	/**
	 * Retrieve the version info from the classes directory of this web service
	 */
	private String getVersionInfo() throws IRException {
		String version = "";
		try {
			// Any failure lands in the catch and becomes UNABLE_TO_GET_VERSIONINFO. This includes
			// a missing resource (null URL) and a resource that is not a plain file, which
			// File(URI) rejects.
			URL url = getClass().getClassLoader().getResource(PROPERTIES_FILE);
			File file = new File(url.toURI());
			FileInputStream fileInput = new FileInputStream(file);
			Properties properties = new Properties();
			properties.load(fileInput);
			fileInput.close();
			version = properties.getProperty("version");
		} catch (Exception e) {
			throw new IRException(IRMessage.UNABLE_TO_GET_VERSIONINFO, e.getMessage());
		}
		// If the "version" key is absent, this returns "Version:null".
		return "Version:" + version;
	}
	
}
