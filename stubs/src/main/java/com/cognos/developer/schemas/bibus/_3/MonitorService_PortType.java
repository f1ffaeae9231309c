package com.cognos.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the report server SDK type {@code MonitorService_PortType} (the SDK is served by no
 * registry): the service that runs deployments. Its stand-in is {@link MonitorService_BindingStub}.
 */
public interface MonitorService_PortType extends Remote {
    AsynchReply run(SearchPathSingleObject object, ParameterValue[] parameters, Option[] options) throws RemoteException;

    AsynchReply wait(AsynchRequest request, ParameterValue[] parameters, Option[] options) throws RemoteException;
}
