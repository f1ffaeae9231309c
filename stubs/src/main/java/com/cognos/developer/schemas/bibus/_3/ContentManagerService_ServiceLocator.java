package com.cognos.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Stand-in for the report server SDK type {@code ContentManagerService_ServiceLocator} (the SDK is served by no
 * registry): hands out the service for the content store of the in-process report server stand-in
 * ({@link ReportServerStandIn}) that the endpoint names.
 */
public class ContentManagerService_ServiceLocator {
    public ContentManagerService_PortType getcontentManagerService(URL endpoint) throws ServiceException {
        return new ContentManagerService_BindingStub(endpoint);
    }
}
