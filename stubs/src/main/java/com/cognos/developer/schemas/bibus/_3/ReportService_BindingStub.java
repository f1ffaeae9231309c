package com.cognos.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * Stand-in for the report server SDK's generated stub of the report service (the SDK is served by
 * no registry): runs reports of the in-process {@link ReportServerStandIn}.
 */
public class ReportService_BindingStub extends StandInStub implements ReportService_PortType {

    public ReportService_BindingStub(URL endpoint) {
        super(endpoint);
    }

    @Override
    public AsynchReply run(SearchPathSingleObject report, ParameterValue[] parameters, Option[] options)
            throws RemoteException {
        return respond(server.runReport(report.get_value(), parameters, options));
    }

    @Override
    public AsynchReply wait(AsynchRequest request, ParameterValue[] parameters, Option[] options) throws RemoteException {
        return respond(server.next(request));
    }

    @Override
    public AsynchReply getOutput(AsynchRequest request, ParameterValue[] parameters, Option[] options)
            throws RemoteException {
        return respond(server.output(request));
    }
}
