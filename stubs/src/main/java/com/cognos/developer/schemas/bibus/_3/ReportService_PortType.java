package com.cognos.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the report server SDK type {@code ReportService_PortType} (the SDK is served by no
 * registry): the service that runs reports. Its stand-in is {@link ReportService_BindingStub}.
 */
public interface ReportService_PortType extends Remote {
    AsynchReply run(SearchPathSingleObject report, ParameterValue[] parameters, Option[] options) throws RemoteException;

    AsynchReply wait(AsynchRequest request, ParameterValue[] parameters, Option[] options) throws RemoteException;

    AsynchReply getOutput(AsynchRequest request, ParameterValue[] parameters, Option[] options) throws RemoteException;
}
