/*
 * Builds a RoutingConfig from the C4WS properties only when cloud mode is enabled, AZ routes are
 * configured and a cloud environment ID is set; in every other case it returns null. The common
 * host comes from the environment for that ID, and each AZ route becomes a Route of host and az
 * name.
 */
package com.branerix.erpln.c4ws.util;

import com.branerix.ln.azrouting.Route;
import com.branerix.ln.azrouting.RoutingConfig;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * This class is responsible for creating a routing configuration
 */
public class RoutingConfigCreator {
    
	private static final Logger LOG = ESAPI.getLogger(RoutingConfigCreator.class);
	
	public static RoutingConfig createRoutingConfig(C4WSProperties properties) {
		
		RoutingConfig config = null;

		if (properties.isCloudEnabled() && properties.hasAzRouting()) {
			
			AzRoutingConfig azRoutingConfig = properties.getAzRoutingConfig();
			
			String cloudEnvironmentID = properties.getCloudEnvironmentID();
			if (cloudEnvironmentID == null) {
				LOG.error(Logger.EVENT_FAILURE, "Configuration error: no \"cloud environmentID\" has been specified");
			}
			else {
				config = new RoutingConfig(); 
				
				LNEnvironment env = properties.getEnvironmentForID(cloudEnvironmentID);
				config.setCommonHost(env.getHost());
				
				// Zero, which is also the value when the attribute is missing, is not copied, so
				// the RoutingConfig keeps whatever it already held.
				if (azRoutingConfig.getTimeToLive() > 0)
					config.setTimeToLive(azRoutingConfig.getTimeToLive());
				
				if (azRoutingConfig.getHealthCheckInterval() > 0)
					config.setHealthCheckInterval(azRoutingConfig.getHealthCheckInterval());
				
				for (AzRoutingConfig.AZRoute azRoute : azRoutingConfig.getRoutes()) {
					config.addRoute(new Route(azRoute.getHost(), azRoute.getName()));
				}

				LOG.info(Logger.EVENT_SUCCESS, "Successfully created a RoutingConfig");
			}
		}
		return config;
	}
}
