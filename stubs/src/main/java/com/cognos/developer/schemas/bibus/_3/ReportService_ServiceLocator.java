package com.cognos.developer.schemas.bibus._3;

import java.net.URL;

import javax.xml.rpc.ServiceException;

/**
 * Stand-in for the report server SDK type {@code ReportService_ServiceLocator} (the SDK is served by no
 * registry): hands out the service for the report runs of the in-process report server stand-in
 * ({@link ReportServerStandIn}) that the endpoint names.
 */
public class ReportService_ServiceLocator {
    public ReportService_PortType getreportService(URL endpoint) throws ServiceException {
        return new ReportService_BindingStub(endpoint);
    }
}
