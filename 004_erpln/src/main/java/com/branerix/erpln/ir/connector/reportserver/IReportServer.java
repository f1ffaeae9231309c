package com.branerix.erpln.ir.connector.reportserver;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.caching.Datafile;

/**
 * Abstract report server logic.
 *
 */
public interface IReportServer {

    /**
     * Connects to a report server.
     *
     * @param reportServerConnectionClassName The fully qualified name of the connection class.
     * @return Whether the logon succeeded.
     * @throws IRException
     */
    boolean logon(String reportServerConnectionClassName) throws IRException;

    /**
     * Renders a report on a remote server and returns the result as byte array.
     *
     * @param cachedFile The {@link Datafile} that represents the report.
     * @param productName The LN product name.
     * @param exportAs The exporty type.
     * @return The rendered report as byte array.
     * @throws IRException
     */
    byte[] renderReport(Datafile cachedFile, String productName, String exportAs) throws IRException;

    /**
     * Installs the required report server roles.
     * 
     * @throws IRException In case of a failure.
     */
    void installRoles() throws IRException;

    /**
     * Installs some base folder structures on a report server.
     * 
     * @throws IRException In case of a failure.
     */
    void installInitialFolders() throws IRException;

    /**
     * Exports reports from a report server.
     * 
     * @param reportFolder Folder to export the reports to.
     * @param productName The LN product or '*'.
     * @param overwrite Indicates if files that already exist must be overwritten.
     * @throws IRException In case of a failure.
     */
    void exportReport(String productName, String reportFolder, boolean overwrite) throws IRException;

    /**
     * Importing (uploading) reports to a report server.
     * 
     * @param folder The folder to import the reports in (i.e. /BaaN/LN/ERPLN).
     * @param productName The LN product or '*'.
     * @throws IRException In case of a failure.
     */
    void importReport(String folder, String productName) throws IRException;
    
    /**
     * Imports (uploads) reports to a report server.
     * 
     * @param rootFolder The optional root folder to import the reports in.
     * @param folder The folder to import the reports in (i.e. /BaaN/LN/ERPLN).
     * @param productName The LN product or '*'.
     * @throws IRException In case of a failure.
     */
    void importReport(final String folder, String productName, String rootFolder) throws IRException;

    /**
     * Disconnects from a report server.
     * 
     * @throws IRException In case of a failure.
     */
    void logoff() throws IRException;
}
