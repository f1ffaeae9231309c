package com.cognos.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * Stand-in for the report server SDK's generated stub of the content store service (the SDK is
 * served by no registry): hands each call to the in-process {@link ReportServerStandIn}.
 */
public class ContentManagerService_BindingStub extends StandInStub implements ContentManagerService_PortType {

    public ContentManagerService_BindingStub(URL endpoint) {
        super(endpoint);
    }

    @Override
    public void logon(XmlEncodedXML credentials, SearchPathSingleObject[] roles) throws RemoteException {
        server.logon(credentials.get_value());
        respondWith(newSession());
    }

    @Override
    public void logoff() throws RemoteException {
        respondWith(null);
    }

    /**
     * Unlike the SDK stub, which sends them to the server, this stub ignores sortBy and options.
     */
    @Override
    public BaseClass[] query(SearchPathMultipleObject search, PropEnum[] properties, Sort[] sortBy, QueryOptions options)
            throws RemoteException {
        return respond(server.query(search.get_value(), properties));
    }

    @Override
    public BaseClass[] add(SearchPathSingleObject parent, BaseClass[] objects, AddOptions options) throws RemoteException {
        return respond(server.add(parent.get_value(), objects, options.getUpdateAction(), contentLocale()));
    }

    @Override
    public BaseClass[] update(BaseClass[] objects, UpdateOptions options) throws RemoteException {
        return respond(server.update(objects));
    }

    @Override
    public BaseClass[] move(BaseClass[] objects, SearchPathSingleObject target, MoveOptions options)
            throws RemoteException {
        return respond(server.move(objects, target.get_value(), options.getUpdateAction()));
    }

    /**
     * The options argument is ignored here as well.
     */
    @Override
    public Option[] getDeploymentOptions(String archiveName, Option[] options) throws RemoteException {
        return respond(server.getDeploymentOptions(archiveName));
    }
}
