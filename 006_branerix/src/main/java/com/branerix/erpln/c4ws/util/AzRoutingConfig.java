/*
 * Reads routing settings from the azrouting element of a hierarchical configuration: two integer
 * attributes, each defaulting to 0 when absent, and the list of route child nodes. Each route node
 * is wrapped in an AZRoute that reads and writes its az attribute and reads its host from its own
 * sub-configuration. getRoutes builds a fresh list on every call, and hasAzRouting relies on it.
 */
package com.branerix.erpln.c4ws.util;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.HierarchicalConfiguration;

/**
 * This class provides access to the routing configuration
 */
public class AzRoutingConfig {
	
    private static final String KEY_ROUTEACCESSOR = "azrouting/route";
	private static final String KEY_HEALTH_CHECK = "azrouting/@HealthCheckInterval";
	private static final String KEY_TIME_TO_LIVE = "azrouting/@TimeToLive";

    /**
     * Configuration node that holds the azrouting element; every key above is resolved against it.
     */
    private final HierarchicalConfiguration m_config;

    /*
     * Nested class representing an AZ route
     */
    public static class AZRoute {
    	
        public static final String KEY_NAME = "@az";
    	
        private final HierarchicalConfiguration m_config;

        public AZRoute(HierarchicalConfiguration hc) {
        	m_config = hc;
    	}
        
        public String getName() {
        	return m_config.getString(KEY_NAME);
        }
        
        public void setName(String name) {
        	m_config.setProperty(KEY_NAME, name);
        }
        
        public String getHost() {
        	// Reads the empty key of the route's own sub-configuration rather than an attribute.
        	return m_config.getString("");
        }
    }
    
    /**
     * Create an instance of the routing configuration
     * 
     * @param config The configuration from which to extract the setting
     */
    public AzRoutingConfig(HierarchicalConfiguration config)
    {
        m_config = config;
    }

    public int getHealthCheckInterval() {
    	return m_config.getInt(KEY_HEALTH_CHECK, 0);
    }
    
    public int getTimeToLive() {
    	return m_config.getInt(KEY_TIME_TO_LIVE, 0);
    }
    
    public List<AZRoute> getRoutes() {
    	
    	List<AZRoute> routes = new ArrayList<>();
    	
        // One sub-configuration per route element in document order; with none the list is empty,
        // so hasAzRouting returns false.
        List<HierarchicalConfiguration> nodeList = m_config.configurationsAt(KEY_ROUTEACCESSOR);
        for (HierarchicalConfiguration node : nodeList) {
        	
        	AZRoute route = new AZRoute(node);
        	routes.add(route);
        }
        
    	return routes;
    }
    
    public boolean hasAzRouting() {
    	return !getRoutes().isEmpty();
    }
}
