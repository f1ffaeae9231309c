package com.cognos.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Stand-in for the report server SDK type {@code MonitorService_ServiceLocator} (the SDK is served by no
 * registry): hands out the service for the deployment runs of the in-process report server stand-in
 * ({@link ReportServerStandIn}) that the endpoint names.
 */
public class MonitorService_ServiceLocator {
    public MonitorService_PortType getmonitorService(URL endpoint) throws ServiceException {
        return new MonitorService_BindingStub(endpoint);
    }
}
