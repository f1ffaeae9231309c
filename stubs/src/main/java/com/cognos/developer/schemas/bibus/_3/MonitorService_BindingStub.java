package com.cognos.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * Stand-in for the report server SDK's generated stub of the monitor service (the SDK is served by
 * no registry): runs the export and import deployments of the in-process {@link ReportServerStandIn}.
 */
public class MonitorService_BindingStub extends StandInStub implements MonitorService_PortType {

    public MonitorService_BindingStub(URL endpoint) {
        super(endpoint);
    }

    @Override
    public AsynchReply run(SearchPathSingleObject object, ParameterValue[] parameters, Option[] options)
            throws RemoteException {
        return respond(server.runDeployment(object.get_value(), contentLocale()));
    }

    @Override
    public AsynchReply wait(AsynchRequest request, ParameterValue[] parameters, Option[] options) throws RemoteException {
        return respond(server.next(request));
    }
}
