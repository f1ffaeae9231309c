package com.branerix.erpln.c4ws.util;

import com.branerix.erpln.util.ConnectionPoint;
import com.branerix.erpln.util.ConnectionPointActivation;
import com.branerix.erpln.util.ConnectionPointsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 * This class is used to migrate the connectionpoint configuration from
 * 'connectionpoints.xml' to 'c4wsProperties.xml'.
 */
public class MigrationUtil {
    private static final Logger LOG = ESAPI.getLogger(MigrationUtil.class);
    
    /*
     * A password starting with this prefix is converted to a non-anonymous
     * password.
     */
    private static final String PREFIX = new String(new char[] {});
    
    /**
     * Migrates the connectionpoints from 'connectionpoints.xml' to
     * 'c4wsProperties.xml'. Eventually the 'connectionpoints.xml' file will be
     * renamed into 'old_connectionpoints.xml'.
     * 
     * @param propertiesManager
     *            The manager used to read and save the c4wsProperties
     */
    public static void migrateConnectionpoints(C4WSPropertiesManager propertiesManager) {
        // Check whether the connectionpoints.xml exists
        C4WSProperties c4wsProperties = propertiesManager.getProperties();
        String configFolder = c4wsProperties.getConfigFolder();
        File connectionpointsFile = new File(configFolder, "connectionpoints.xml");
        if (!connectionpointsFile.exists()) {
            LOG.debug(Logger.EVENT_SUCCESS, "'connectionpoints.xml' not found; no migration needed");
            return;
        }
        
        ConnectionPointsManager manager = new ConnectionPointsManager();
        manager.setConnectionPointsLocation(connectionpointsFile.getPath());
        manager.load();
        Collection<ConnectionPoint> connectionpoints = manager.getConnectionPoints().values();
        int nrPoints = connectionpoints.size();
        if (nrPoints == 0) {
            LOG.info(Logger.EVENT_SUCCESS,
                    "No migration needed ('connectionpoints.xml' does not contain any connection points)");
        } else {
            LOG.info(Logger.EVENT_UNSPECIFIED, String.format(
                    "Start migration of %d connection point(s) in 'connectionpoints.xml'", nrPoints));
            List<LNEnvironment> toBeCopied = new ArrayList<>();
            
            // Find all connectionpoints defined in connectionpoints.xml and
            // check which ones have to be copied to c4wsProperties.xml
            for (ConnectionPoint cp : connectionpoints) {
                LNEnvironment env = toLNEnvironment(cp);

                if (connectionpointExists(cp.getName(), c4wsProperties)) {
                    if (environmentMatches(env, c4wsProperties)) {
                        LOG.info(Logger.EVENT_SUCCESS, String.format(
                                "Connectionpoint '%s' is already present in the new configuration file", env.getName()));
                    } else {
                        LOG.warning(Logger.EVENT_FAILURE,
                                String.format(
                                        "Connectionpoint '%s' was NOT merged into the new configuration file. It already exists with different settings",
                                        env.getName()));
                    }
                } else {
                    toBeCopied.add(env);
                }
            }
            
            // Add the missing environments and mappings to c4wsProperties.xml
            c4wsProperties = propertiesManager.getEditableProperties();
            for (LNEnvironment env : toBeCopied) {
                String environmentName = env.getName();
                LOG.info(Logger.EVENT_UNSPECIFIED, String.format(
                        "Adding connection point '%s' to the configuration file", environmentName));
                c4wsProperties.setEnvironmentForID(environmentName, env);
                c4wsProperties.addEnvironmentMapping(environmentName, environmentName);
            }
            
            // Save changes to c4wsProperties.xml
            try {
                propertiesManager.saveProperties(c4wsProperties);
            } catch (C4WSProperties.UpdateException e) {
                // Unsuccessful; 'connectionpoints.xml' is left in place
                LOG.error(Logger.EVENT_FAILURE, "Failed to save the 'c4wsProperties.xml' file");
                return;
            }
        }

        // When the migration is succesful: rename 'connectionpoints.xml' to
        // 'old_connectionpoints.xml'
        String fileName = "old_connectionpoints.xml";
        File renamedFile = new File(configFolder, fileName);
        for (int i = 0; renamedFile.exists(); i++) {
            renamedFile = new File(configFolder, fileName + String.valueOf(i + 1));
        }
        boolean success;
        try {
            success = connectionpointsFile.renameTo(renamedFile);
        } catch (Exception e) {
            success = false;
        }
        if (success) {
            LOG.info(Logger.EVENT_SUCCESS, 
                    "Migration completed: 'connectionpoints.xml' has been renamed to '" + renamedFile.getName() + "'");
        } else {
            LOG.error(Logger.EVENT_FAILURE,  
                    "Failed to rename 'connectionpoints.xml'. Please rename the file manually to prevent repeated migration attempts");
        }
    }

    /**
     * Verifies whether or not both the environment and the settings in
     * c4wsProperties match. This method is only called if the connectionpoints
     * already exists in c4wsProperties.xml.
     * 
     * @param env
     *            The LNEnvironment to be compared to its counterpart in
     *            c4wsProperties.xml
     * @param c4wsProperties
     *            An instance of C4WSProperties
     * @return 'true' if the current settings in c4wsProperties.xml match those
     *         of the given environment
     */
    private static boolean environmentMatches(LNEnvironment env, C4WSProperties c4wsProperties) {
        LNEnvironment other = c4wsProperties.getEnvironmentForID(env.getName());
        return env.getActivation().equals(other.getActivation()) && env.getBSE().equals(other.getBSE()) && env.getBshell().equals(other.getBshell()) &&
                env.getCommand().equals(other.getCommand()) && env.getEncryptedPassword().equals(other.getEncryptedPassword()) &&
                env.getHost().equals(other.getHost()) && env.getUser().equals(other.getUser()) && env.isAnonymousAllowed() == other.isAnonymousAllowed()
                && env.getCompany() == other.getCompany() && env.getKeepAlive() == other.getKeepAlive() && env.getMaxConnections() == other.getMaxConnections() &&
                env.getMaxReferences() == other.getMaxReferences() && env.getMaxThreads() == other.getMaxThreads() && env.getPort() == other.getPort() &&
                env.isTraceBackend() == other.isTraceBackend();
    }

    /**
     * Verifies whether the given connectionpoint already exists in
     * c4wsProperties.xml.
     * 
     * @param name
     *            The name of the connectionpoint to verify
     * @param c4wsProperties
     *            An instance of C4WSProperties
     * @return 'true' if the given connectionpoint already exists in
     *         c4wsProperties.xml
     */
    private static boolean connectionpointExists(String name, C4WSProperties c4wsProperties) {
        boolean connectionpointExists = c4wsProperties.getEnvironmentMapping().containsKey(name);
        boolean environmentExists = c4wsProperties.getAllEnvironments().contains(name);

        return connectionpointExists || environmentExists;
    }

    /**
     * Converts a given connectionpoint to an LNEnvironment object.
     * 
     * @param connectionpoint
     *            The connectionpoint to be converted
     * @return The environment representing the given connectionpoint
     */
    private static LNEnvironment toLNEnvironment(ConnectionPoint connectionpoint) {
        LNEnvironment result = new LNEnvironment(connectionpoint.getName());
        ConnectionPointActivation activation = connectionpoint.getActivation();
        result.setActivation(activation.getActivationType());
        result.setPort(connectionpoint.getPort());
        result.setCompany(activation.getActivationCompany());
        result.setMaxConnections(connectionpoint.getMaxConnections());
        result.setMaxReferences(connectionpoint.getMaxReferences());
        result.setMaxThreads(connectionpoint.getMaxThreads());
        result.setKeepAlive(connectionpoint.getTimerDelay());
        result.setTraceBackend("-trace".equals(activation.getActivationDaemonOptions()));
        
        String nonNullValue = connectionpoint.getHostName();
        if (nonNullValue != null) result.setHost(nonNullValue);
        
        nonNullValue = activation.getActivationUser();
        if (nonNullValue != null) result.setUser(nonNullValue);
        
        String cleartextPassword = activation.getActivationPassword();
        if (cleartextPassword != null) {
            if (cleartextPassword.startsWith(PREFIX)) {
                result.setAnonymousAllowed(false);
                cleartextPassword = cleartextPassword.substring(6);
            } else {
                result.setAnonymousAllowed(true);
            }
            result.setCleartextPassword(cleartextPassword);
        }
        
        nonNullValue = activation.getActivationBse();
        if (nonNullValue != null) result.setBSE(nonNullValue);
        
        nonNullValue = activation.getActivationBshell();
        if (nonNullValue != null) result.setBshell(nonNullValue);
        
        nonNullValue = activation.getActivationEnvironment();
        if (nonNullValue != null) result.setCommand(nonNullValue);

        return result;
    }
}
