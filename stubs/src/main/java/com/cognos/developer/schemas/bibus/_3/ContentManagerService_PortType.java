package com.cognos.developer.schemas.bibus._3;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Stand-in for the report server SDK type {@code ContentManagerService_PortType} (the SDK is served by
 * no registry): the content store service. Its stand-in is {@link ContentManagerService_BindingStub}.
 */
public interface ContentManagerService_PortType extends Remote {
    void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roles) throws RemoteException;

    void logoff() throws RemoteException;

    BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options)
            throws RemoteException;

    BaseClass[] add(SearchPathSingleObject parent, BaseClass[] objects, AddOptions options) throws RemoteException;

    BaseClass[] update(BaseClass[] objects, UpdateOptions options) throws RemoteException;

    BaseClass[] move(BaseClass[] objects, SearchPathSingleObject target, MoveOptions options) throws RemoteException;

    Option[] getDeploymentOptions(String archiveName, Option[] options) throws RemoteException;
}
