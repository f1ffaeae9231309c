package com.branerix.erpln.ir.connector.reportserver.cognos;

import com.cognos.developer.schemas.bibus._3.AddOptions;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseClassArrayProp;
import com.cognos.developer.schemas.bibus._3.ContentManagerService_PortType;
import com.cognos.developer.schemas.bibus._3.MultilingualToken;
import com.cognos.developer.schemas.bibus._3.MultilingualTokenProp;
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
 * Creates the security elements required by the transferred LN reports: LN Roles that are added to the corresponding
 * roles of the platform.
 */
@SuppressWarnings({ "nls", "deprecation" })
public class RoleInstallation {

	// Never read in this class; subclasses can reach it because it is protected and static.
	protected static boolean oldVersion = false;

	private static Logger logger = ESAPI.getLogger(RoleInstallation.class);

	// Root search path used both as the parent under which new roles are added and as the prefix
	// of every role query in getRole.
	protected static final String COGNOS_NAMESPACE = "CAMID(\":\")";

	// The en-zw token carries the infor.ln.* identifier that createLNRoles later passes to getRole
	// and addLNRoleToCognosRole; the en token carries the IR-LN* text.
	private static final String LOCALE_EN_ZW = "en-zw";
	private static final String LOCALE_EN = "en";

	// LN Roles that are created on Cognos
	private static final String LN_ADMIN = "infor.ln.administrator";
	private static final String LN_CONSUMER = "infor.ln.consumer";
	private static final String LN_BUS_AUTHOR = "infor.ln.businessauthor";
	private static final String LN_PROF_AUTHOR = "infor.ln.professionalauthor";

	// Existing IR Platform Roles that have the relevant LN Roles added to them
	private static final String ROLE_ADMINISTRATOR = "infor.irplatform.administrator";
	private static final String ROLE_CONSUMER = "infor.irplatform.consumer";
	private static final String ROLE_BUS_AUTHOR = "infor.irplatform.businessauthor";
	private static final String ROLE_PROF_AUTHOR = "infor.irplatform.professionalauthor";

	private static final String LN_ROLE_ADMINISTRATOR = "IR-LNAdministrator";
	private static final String LN_ROLE_CONSUMER = "IR-LNConsumer";
	private static final String LN_ROLE_BUS_AUTHOR = "IR-LNAdvancedBusinessAuthor";
	private static final String LN_ROLE_PROF_AUTHOR = "IR-LNProfessionalAuthor";

	private static final String MSG_LN_ROLE_PRESENT = "Role '%s' will not be created (already present)";

	protected ContentManagerService_PortType mCMService;

	/**
	 * Constructor, which uses the given content manager service.
	 * 
	 * @throws IRException
	 */
	public RoleInstallation(ContentManagerService_PortType cmService) throws IRException {
		mCMService = cmService;
	}

	/**
	 * Overridable method to obtain a BaseClass instance, which can be used to add a new Role to the CA.
	 */
	protected BaseClass getNewRole() {
		return new Role();
	}

	/**
	 * Returns a BaseClassArrayProp object that can be updated.
	 * 
	 * @param aRoleName
	 *            The {@code Role} for which the {@code members} should be returned.
	 * @return  The members.
	 * @throws IRException  Upon error.
	 */
	protected BaseClassArrayProp getRoleMembers(String aRoleName) throws IRException {
		// The role must exist: getRole returns null for an unknown name. A missing members list is
		// replaced by an empty one attached to the role, so callers can fill it in place.
		Role role = getRole(aRoleName);
		BaseClassArrayProp members = role.getMembers();
		if (members == null) {
			members = new BaseClassArrayProp();
			role.setMembers(members);
		}
		return members;
	}

	/**
	 * We create the following roles in Cognos if they don't exist. Already existing Roles will not be updated. We add
	 * each newly created LN Role to an existing IR Platform Role.
	 * 
	 * @throws IRException
	 *             Upon any unexpected error.
	 */
	public void createLNRoles() throws IRException {
		// LinkedHashMap keeps insertion order, so the en-zw token becomes token 0. createRole
		// reports token 0 when adding fails, so its exception names the infor.ln.* identifier.
		Map<String, String> localizedNames = new LinkedHashMap<String, String>();
		String name = LN_ADMIN;
		String desc = LN_ROLE_ADMINISTRATOR;
		localizedNames.put(LOCALE_EN_ZW, name);
		localizedNames.put(LOCALE_EN, desc);
		// An existing LN role is skipped entirely, including the membership step, so running this
		// again never re-adds it to its platform role.
		if (getRole(name) == null) {
			createRole(localizedNames);
			// Runs after createRole because it queries the server again and needs the new role's
			// search path.
			addLNRoleToCognosRole(name, ROLE_ADMINISTRATOR);
		} else {
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_UNSPECIFIED, String.format(MSG_LN_ROLE_PRESENT, name));
			}
		}
		// Clearing and refilling keeps the same two keys in the same order for each of the four
		// roles.
		localizedNames.clear();
		name = LN_CONSUMER;
		desc = LN_ROLE_CONSUMER;
		localizedNames.put(LOCALE_EN_ZW, name);
		localizedNames.put(LOCALE_EN, desc);
		if (getRole(name) == null) {
			createRole(localizedNames);
			addLNRoleToCognosRole(name, ROLE_CONSUMER);
		} else {
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_UNSPECIFIED, String.format(MSG_LN_ROLE_PRESENT, name));
			}
		}
		localizedNames.clear();
		name = LN_BUS_AUTHOR;
		desc = LN_ROLE_BUS_AUTHOR;
		localizedNames.put(LOCALE_EN_ZW, name);
		localizedNames.put(LOCALE_EN, desc);
		if (getRole(name) == null) {
			createRole(localizedNames);
			addLNRoleToCognosRole(name, ROLE_BUS_AUTHOR);
		} else {
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_UNSPECIFIED, String.format(MSG_LN_ROLE_PRESENT, name));
			}
		}
		localizedNames.clear();
		name = LN_PROF_AUTHOR;
		desc = LN_ROLE_PROF_AUTHOR;
		localizedNames.put(LOCALE_EN_ZW, name);
		localizedNames.put(LOCALE_EN, desc);
		if (getRole(name) == null) {
			createRole(localizedNames);
			addLNRoleToCognosRole(name, ROLE_PROF_AUTHOR);
		} else {
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_UNSPECIFIED, String.format(MSG_LN_ROLE_PRESENT, name));
			}
		}
	}

	/**
	 * Helper method to create a role with the given localized names.
	 * 
	 * @param localizedNames
	 *            The names of the role, keyed by locale.
	 * 
	 * @throws IRException
	 *             Upon any error.
	 */
	@SuppressWarnings("boxing")
	private void createRole(Map<String, String> localizedNames) throws IRException {
		StringBuilder logMessage = new StringBuilder("Creating role with localized names:");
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
		// Token order follows the map's iteration order.
		nameProp.setValue(tokens.toArray(new MultilingualToken[tokens.size()]));

		BaseClass role = getNewRole();
		role.setName(nameProp);

		// New roles are created directly under the namespace root.
		SearchPathSingleObject searchPath = new SearchPathSingleObject(COGNOS_NAMESPACE);

		try {
			// Only RemoteException is translated; any other runtime exception propagates
			// unchanged.
			mCMService.add(searchPath, new BaseClass[] { role }, new AddOptions());
		} catch (RemoteException e) {
			logger.error(Logger.EVENT_FAILURE, "Error when creating a new LN Role. ", e);
			// Uses the first token's text; an empty map would throw ArrayIndexOutOfBoundsException
			// here instead.
			throw new IRException(IRMessage.CANNOT_ADD_ROLE, nameProp.getValue()[0].getValue());
		}
	}

	/**
	 * Add the given LN Role as a member of the given Cognos role, if not already present.
	 * 
	 * @param aLNRoleName
	 *            The LN Role that has to be added to the Cognos Internal Role.
	 * @param aCognosRole
	 *            The Cognos Internal Role to which the LN Role has to be added as a member.
	 * @throws IRException
	 *             Upon any unexpected error.
	 */
	protected void addLNRoleToCognosRole(String aLNRoleName, String aCognosRole) throws IRException {
		if (logger.isInfoEnabled()) {
			logger.info(Logger.EVENT_UNSPECIFIED,
					String.format("Trying to add LN Role '%s' to Cognos Role '%s'", aLNRoleName, aCognosRole));
		}
		// Both roles are fetched fresh. getRole requests members, so cognosRole holds the server's
		// current member list, and the update below sends that whole list back.
		BaseClass lnRole = getRole(aLNRoleName);
		Role cognosRole = getRole(aCognosRole);
		// A missing LN role is skipped silently; only a missing parent role is logged.
		if ((lnRole != null) && (cognosRole != null)) {
			// Get the members from the parent role
			BaseClassArrayProp members = cognosRole.getMembers();
			if (members == null) {
				members = new BaseClassArrayProp();
				cognosRole.setMembers(members);
			}
			// Now add the LN Role if it is not already present.
			BaseClass[] memberArray = members.getValue();
			boolean roleFound = false;
			if (memberArray != null) {
				// Members are matched by search path, not by name.
				String roleSearchPath = lnRole.getSearchPath().getValue();
				for (BaseClass member : memberArray) {
					if (roleSearchPath.equals(member.getSearchPath().getValue())) {
						roleFound = true;
						if (logger.isInfoEnabled()) {
							logger.info(Logger.EVENT_UNSPECIFIED,
									String.format("LNRole '%s' was already present in parent role '%s'", aLNRoleName,
											aCognosRole));
						}
						break;
					}
				}
				if (!roleFound) {
					// Arrays cannot grow, so the list is copied into one slot more. For example, 3
					// members become a 4-slot array with the LN role at index 3.
					int oldLength = memberArray.length;
					BaseClass[] newArray = new BaseClass[oldLength + 1];
					System.arraycopy(memberArray, 0, newArray, 0, oldLength);
					newArray[oldLength] = lnRole;
					members.setValue(newArray);
				}
			} else {
				memberArray = new BaseClass[] { lnRole };
				members.setValue(memberArray);
			}
			// The server is written only when the member list actually changed.
			if (!roleFound) {
				try {
					mCMService.update(new BaseClass[] { cognosRole }, new UpdateOptions());
					if (logger.isInfoEnabled()) {
						logger.info(Logger.EVENT_SUCCESS,
								String.format("Role '%s' has been added to parent role '%s'", aLNRoleName, aCognosRole));
					}
				} catch (RemoteException e) {
					logger.error(Logger.EVENT_FAILURE,
							String.format("Error when adding Role '%s' to role '%s'. ", aLNRoleName, aCognosRole), e);
					throw new IRException(IRMessage.ERROR_ADDING_LN_ROLE_TO_COGNOS_ROLE, aLNRoleName, aCognosRole);
				}
			}
		} else {
			if ((cognosRole == null) && (logger.isInfoEnabled())) {
				logger.info(Logger.EVENT_FAILURE,
						String.format("Role '%s' not found. Role '%s' could not be added to this role", aCognosRole,
								aLNRoleName));
			}
		}
	}

	/**
	 * Search Cognos for a role that has the given name. If the role cannot be found, null will be returned.
	 * 
	 * @param rolename
	 *            The name of the role for which is searched. This rolename will be used in the searchPath of the Cognos
	 *            query.
	 * @return The role for which is searched.
	 * 
	 * @throws IRException
	 *             When the query fails.
	 */
	protected Role getRole(String rolename) throws IRException {
		// searchPath is needed for the member comparison and as the update target. members is
		// needed so an update does not drop existing members.
		PropEnum[] properties = new PropEnum[] { PropEnum.searchPath, PropEnum.defaultName, PropEnum.members };
		// The role name is inserted as-is between single quotes in the search path.
		String pathString = String.format(COGNOS_NAMESPACE + "//role[@name='%s']", rolename);
		SearchPathMultipleObject searchPath = new SearchPathMultipleObject(pathString);
		Role matchingRole = null;
		try {
			BaseClass[] result = mCMService.query(searchPath, properties, new Sort[0], new QueryOptions());
			// Only the first hit is used; a result that is not a Role gives null, the same as no
			// match.
			if ((result != null) && (result.length > 0) && (result[0] instanceof Role)) {
				matchingRole = (Role) result[0];
			}
		} catch (RemoteException e) {
			// A query failure is logged at info level and then rethrown as IRException.
			if (logger.isInfoEnabled()) {
				logger.info(Logger.EVENT_FAILURE, String.format("Error when querying role '%s'. ", rolename), e);
			}
			throw new IRException(IRMessage.ERROR_QUERYING_LN_ROLE, rolename);
		}
		return matchingRole;
	}

}
