package com.branerix.erpln.soap.servlet;

import com.sun.xml.ws.transport.http.ResourceLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Set;

import javax.servlet.ServletContext;

/**
 * Gives the deployment descriptor parser the resources of the web application, e.g. the WSDL
 * files that sun-jaxws.xml names ("WEB-INF/wsdl/...").
 */
final class ServletResourceLoader implements ResourceLoader {

	private final ServletContext context;

	public ServletResourceLoader(ServletContext context) {
		this.context = context;
	}

	@Override
	public URL getResource(String resource) throws MalformedURLException {
		return context.getResource(resource);
	}

	@Override
	public URL getCatalogFile() throws MalformedURLException {
		return getResource("/WEB-INF/jax-ws-catalog.xml");
	}

	@SuppressWarnings("unchecked")
	@Override
	public Set<String> getResourcePaths(String path) {
		return context.getResourcePaths(path);
	}
}
