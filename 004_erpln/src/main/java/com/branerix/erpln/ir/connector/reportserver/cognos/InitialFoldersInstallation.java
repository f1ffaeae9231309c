/*
 * Creates the folder tree /content/i10r/infor.ln/rep in the Cognos content store through the
 * Content Manager service passed to the constructor, and grants the three LN roles permissions on
 * the infor.ln folder. createLNFolders does the work from the top down. Each level is looked up
 * with getFolder on a path built by createFolderSearchPath, and createFolder adds it under its
 * parent only when it is absent; otherwise the level is just logged as present. Permissions are
 * set only when infor.ln has just been created and returned. Its local policy list is emptied,
 * then setRWPermission adds and sends one role policy per update, for each role that getRole
 * finds. Parents must exist before their children, so the three steps must run in this order.
 */
package com.branerix.erpln.ir.connector.reportserver.cognos;

import com.cognos.developer.schemas.bibus._3.AccessEnum;
import com.cognos.developer.schemas.bibus._3.AddOptions;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.Folder;
import com.cognos.developer.schemas.bibus._3.MultilingualToken;
import com.cognos.developer.schemas.bibus._3.MultilingualTokenProp;
import com.cognos.developer.schemas.bibus._3.Permission;
import com.cognos.developer.schemas.bibus._3.Policy;
import com.cognos.developer.schemas.bibus._3.PolicyArrayProp;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.Role;
import com.cognos.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.Sort;
import com.cognos.developer.schemas.bibus._3.UpdateOptions;
import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

/**
 *
 * This class creates initial ERPLN folders on a Cognos system.
 *
 */
public class InitialFoldersInstallation {


    protected static final String COGNOS_NAMESPACE = "CAMID(\":\")";

    /**
     * Locale keys of the multilingual folder names: en-zw gets element 0 of a folder pair and
     * en-us gets element 1.
     */
    private static final String LOCALE_EN_ZW = "en-zw";
    private static final String LOCALE_EN    = "en-us";

    private static final String LN_BUS_AUTHOR           = "infor.ln.businessauthor";
    private static final String LN_ADMIN                = "infor.ln.administrator";
    private static final String LN_CONSUMER             = "infor.ln.consumer";
    private static final String[] FOLDER_I10R           = {"i10r", "Infor Reporting"};
    private static final String[] FOLDER_LN             = {"infor.ln", "Infor LN"};
    private static final String[] FOLDER_REP            = {"rep", "SessionReports"};
    private static final String MSG_FOLDER_PRESENT      = "Folder '%s' will not be created (already present)";
    private static final String SETTING_PERMISSIONS     = "Setting permissions for '%s' on %s '%s'";
    private static final String PERMISSIONS_SET         = "Permissions on %s '%s' have been set";

    private static Logger logger = ESAPI.getLogger(InitialFoldersInstallation.class);

    /**
     * Grants for the administrator role: read, write and traverse, but no execute.
     */
    private static final Permission[] LA_PERMISSIONS = {
            new Permission (AccessEnum.grant,"read" ),
            new Permission (AccessEnum.grant,"write"),
            new Permission (AccessEnum.grant,"traverse")
        };
    /**
     * Grants for the business author role: the administrator's three plus execute.
     */
    private static final Permission[] LB_PERMISSIONS = {
        new Permission(AccessEnum.grant,"read"),
        new Permission(AccessEnum.grant,"write"),
        new Permission(AccessEnum.grant,"execute"),
        new Permission(AccessEnum.grant,"traverse")
    };

    /**
     * Grants for the consumer role: read, execute and traverse, with no write.
     */
    private static final Permission[] LC_PERMISSIONS = {new Permission(AccessEnum.grant,"read" ), new Permission(AccessEnum.grant,"execute"), new Permission(AccessEnum.grant,"traverse")};

    /**
     * Content Manager port used by every query, add and update in this class; the constructor sets
     * it and nothing here changes it.
     */
    protected ContentManagerService_PortType mCMService;

    /**
     * Returns the first object matching the role path, or null when nothing matches or the first
     * hit is not a Role. A RemoteException is logged and rethrown as IRException. The search path
     * is requested because setRWPermission reads it from the role to match existing policies.
     */
    protected Role getRole(String rolename) throws IRException {
        PropEnum[] properties = {PropEnum.searchPath, PropEnum.defaultName, PropEnum.members};
        String pathString = String.format("%s//role[@name='%s']",
            InitialFoldersInstallation.COGNOS_NAMESPACE, rolename);
        SearchPathMultipleObject searchPath = new SearchPathMultipleObject(
            pathString);
        Role matchingRole = null;
        try {
            BaseClass result[] = mCMService.query(searchPath, properties,
                    new Sort[]{}, new QueryOptions());
            if (result != null && result.length > 0
                    && (result[0] instanceof Role)) {
                matchingRole = (Role) result[0];
            }
        } catch (RemoteException e) {
            logger.error(Logger.EVENT_FAILURE,
                    IRMessage.ERROR_QUERYING_LN_ROLE.getLogMessage(rolename), e);
            throw new IRException(IRMessage.ERROR_QUERYING_LN_ROLE, rolename);
        }
        return matchingRole;
    }

    /**
     * Only stores the service; no remote call is made until createLNFolders.
     */
    public InitialFoldersInstallation( ContentManagerService_PortType cmService) throws IRException {
       mCMService = cmService;
    }

    /** Creates Infor LN folders. */
    protected void createLNFolders() throws IRException {
        // LinkedHashMap keeps en-zw first, so its name becomes token 0, which createFolder uses in
        // its error message.
        Map<String, String> translations = new LinkedHashMap<String, String>();
        translations.put(LOCALE_EN_ZW, FOLDER_I10R[0] );
        translations.put(LOCALE_EN, FOLDER_I10R[1] );
        // Checks /content/folder[@name='i10r']. If it is missing, the folder is added under
        // /content; the returned Folder is not used.
        if(getFolder(createFolderSearchPath(FOLDER_I10R[0]))==null){
            createFolder("/content", translations);
        }
        else{
            if (logger.isInfoEnabled()) {
                logger.info(Logger.EVENT_UNSPECIFIED, String.format(MSG_FOLDER_PRESENT, FOLDER_I10R[0]));
            }
        }

        // The map is reused for each level, so it is cleared before the infor.ln names go in.
        translations.clear();
        translations.put(LOCALE_EN_ZW, FOLDER_LN[0] );
        translations.put(LOCALE_EN, FOLDER_LN[1] );
        Folder folder;
        // Existence is checked on the full child path. The parent path is rebuilt on the next line
        // for the add.
        if( getFolder(createFolderSearchPath(FOLDER_I10R[0], FOLDER_LN[0])) == null) {
            folder = createFolder(createFolderSearchPath(FOLDER_I10R[0]), translations);
            // Null when the i10r parent was not found or the add returned no Folder; then no
            // permissions are set.
            if (folder != null) {
                // Clears the policies only on the local object. The first setRWPermission update
                // sends the cleared list together with the first role policy found. Each later call
                // adds to the same object, so after the last update the folder holds exactly
                // the policies of the roles found.
                removePolicies(folder);
                String name = LN_ADMIN;
                // A role missing from the namespace is skipped, so the folder gets policies only
                // for the roles that exist.
                BaseClass role = getRole(name);
                if (role != null) setRWPermission(role, folder, LA_PERMISSIONS );
                name = LN_BUS_AUTHOR;
                role = getRole(name);
                if (role != null) setRWPermission(role, folder, LB_PERMISSIONS);
                name = LN_CONSUMER;
                role = getRole(name);
                if (role != null) setRWPermission(role, folder, LC_PERMISSIONS);
            }
        }
        else{
            if (logger.isInfoEnabled()) {
                logger.info(Logger.EVENT_UNSPECIFIED, String.format(MSG_FOLDER_PRESENT, FOLDER_LN[0]));
            }
        }

        // No clear is needed here: put replaces the values of both existing keys, so the map holds
        // only the rep names.
        translations.put(LOCALE_EN_ZW, FOLDER_REP[0] );
        translations.put(LOCALE_EN, FOLDER_REP[1] );
        // Added under /content/folder[@name='i10r']/folder[@name='infor.ln'], whether or not that
        // folder was created in this run.
        if( getFolder(createFolderSearchPath(FOLDER_I10R[0], FOLDER_LN[0], FOLDER_REP[0])) == null) {
            createFolder(createFolderSearchPath(FOLDER_I10R[0], FOLDER_LN[0]), translations);
        }
        else{
            if (logger.isInfoEnabled()) {
                logger.info(Logger.EVENT_UNSPECIFIED, String.format(MSG_FOLDER_PRESENT, FOLDER_REP[0]));
            }
        }


    }



    /**
     * Returns the folder specified by the search path; null if no matching
     * object is found.
     *
     */
    private BaseClass getFolder(String folderPath) throws IRException {

        // Policies are requested along with the path and name, so a found object carries its
        // current permissions.
        PropEnum[] properties = { PropEnum.searchPath, PropEnum.defaultName, PropEnum.policies };

        SearchPathMultipleObject searchPath = new SearchPathMultipleObject(folderPath);
        BaseClass folder = null;
        try {
            // Returns the first match of any type. No hit, or a null result, gives null, which
            // callers read as "folder absent".
            BaseClass[] result = mCMService.query(searchPath, properties, new Sort[] {}, new QueryOptions());
            if (result != null && result.length > 0) {
                folder = result[0];
            }
        } catch (RemoteException e) {
            logger.error(Logger.EVENT_FAILURE, IRMessage.ERROR_QUERYING_FOLDER.getLogMessage(folderPath), e);
            throw new IRException(IRMessage.ERROR_QUERYING_FOLDER, folderPath);
        }

        return folder;

    }



    private static String createFolderSearchPath(String... aFolders) {
        StringBuilder searchPath = new StringBuilder("/content");
        if (aFolders != null) {
            for (String folder : aFolders) {
                searchPath.append("/folder[@name='").append(folder).append("']");
            }
        }
        return searchPath.toString();
    }

    /**
     * Adds one folder named by the locale map under parentPath. Returns the created Folder, or
     * null when the parent is missing or the reply holds no Folder.
     */
    private Folder createFolder(String parentPath, Map<String, String> localizedNames) throws IRException {

        Folder folder = null;
        // The parent is looked up first; if it does not exist, no add is tried and null is
        // returned without an error.
        BaseClass parent = getFolder(parentPath);
        if (parent != null) {
            StringBuilder logMessage = new StringBuilder("Creating folder with localized names:");
            List<MultilingualToken> tokens = new ArrayList<MultilingualToken>();
            for (Map.Entry<String, String> localeNamePair : localizedNames.entrySet()) {
                String locale = localeNamePair.getKey();
                String name = localeNamePair.getValue();
                tokens.add(new MultilingualToken(locale, name));
                logMessage.append(" (").append(locale).append(": ").append(name).append(")");
            }
            if (logger.isInfoEnabled()) {
                logger.info(Logger.EVENT_UNSPECIFIED, logMessage.toString());
            }
            MultilingualTokenProp nameProp = new MultilingualTokenProp();
            nameProp.setValue(tokens.toArray(new MultilingualToken[tokens.size()]));

            Folder newFolder = new Folder();
            newFolder.setName(nameProp);

            SearchPathSingleObject parentSearchPath = new SearchPathSingleObject(parentPath);

            try {
                AddOptions options = new AddOptions();
                // The search path, name and policies are asked back so that setRWPermission can
                // merge into the returned folder and find its path in the update.
                options.setReturnProperties(new PropEnum[] { PropEnum.searchPath,
                        PropEnum.defaultName, PropEnum.policies
                });
                BaseClass result[] = mCMService.add(parentSearchPath,
                        new BaseClass[] { newFolder }, options);
                if (result != null && result.length > 0 && (result[0] instanceof Folder)) {
                    folder = (Folder) result[0];
                }
            } catch (RemoteException e) {
                // Reports the first token's name, the en-zw one given the map order
                // createLNFolders uses.
                String name = nameProp.getValue()[0].getValue();
                logger.error(Logger.EVENT_FAILURE, IRMessage.CREATE_FOLDER_EXCEPTION.getLogMessage(name), e);
                throw new IRException(IRMessage.CREATE_FOLDER_EXCEPTION, name);
            }

        }

        return folder;

    }

    /**
     * Replaces or adds the policy of one account on the object, then sends the whole policy list
     * in one update. For existing [A,B], account B gives [A,new] and account C gives [A,B,new];
     * order is kept. Both account and existing policy subjects need search paths to be compared.
     */
    private void setRWPermission(BaseClass account, BaseClass object, Permission[] permissions) throws IRException {


        Policy newPolicy = new Policy();
        newPolicy.setPermissions(permissions);
        newPolicy.setSecurityObject(account);


        ArrayList<Policy> newPolicies = new ArrayList<Policy>();
        // A missing policy property or a missing value both count as no policies, which covers the
        // empty property set by removePolicies.
        PolicyArrayProp existingPoliciesProp = object.getPolicies();
        Policy[] existingPolicies = null;
        if( existingPoliciesProp != null) {
            existingPolicies = existingPoliciesProp.getValue();
        }
        if(existingPolicies == null) {
            existingPolicies = new Policy[0];
        }
        String searchPath = account.getSearchPath().getValue();
        boolean found = false;
        // Policies match by the security object's search path, so each duplicate entry for the
        // account is replaced by the new policy.
        for(Policy existingPolicy : existingPolicies) {
            if( searchPath.equals(existingPolicy.getSecurityObject().getSearchPath().getValue())) {
                found = true;
                newPolicies.add(newPolicy);
            }
            else {
                newPolicies.add(existingPolicy);
            }
        }
        if( !found) {
            newPolicies.add(newPolicy);
        }

        PolicyArrayProp newPoliciesProp = new PolicyArrayProp();
        newPoliciesProp.setValue(newPolicies.toArray(new Policy[newPolicies.size()]));
        // The object is changed in place, so repeated calls on the same folder build on each
        // other's lists.
        object.setPolicies(newPoliciesProp);

        // The names are for log and error messages only; a missing default name falls back to the
        // search path.
        String accountName = account.getDefaultName() != null? account.getDefaultName().getValue() : account.getSearchPath().getValue();
        String objectName = object.getDefaultName() != null? object.getDefaultName().getValue() : object.getSearchPath().getValue();
        String objectType = object.getClass().getSimpleName().toLowerCase();
        try {
            if (logger.isInfoEnabled()) {
                logger.info(Logger.EVENT_UNSPECIFIED, String.format(SETTING_PERMISSIONS, accountName, objectType, objectName));
            }
            // The update sends the object with every property set on it, including the merged
            // policies.
            mCMService.update(new BaseClass[] { object }, new UpdateOptions());
            if (logger.isInfoEnabled()) {
                logger.info(Logger.EVENT_UNSPECIFIED, String.format(PERMISSIONS_SET, objectType, objectName));
            }

        } catch (RemoteException e) {
            logger.error(Logger.EVENT_FAILURE, IRMessage.ERROR_SETTING_PERMISSIONS.getLogMessage(objectType, objectName), e);
            throw new IRException(IRMessage.ERROR_SETTING_PERMISSIONS, objectType, objectName);
        }
    }

    /** Removes all permissions set on an object. */
    private void removePolicies(BaseClass object) {
        // Sets a property that carries no policy value. Nothing is sent to the server until the
        // next update.
        PolicyArrayProp policiesProp = new PolicyArrayProp();
        object.setPolicies(policiesProp);
    }

}
