/*
 * Imports a deployment archive into the content store, then repairs each imported report so it
 * points at the imported package and model. importPackage drives the flow in a fixed order. It
 * makes sure the destination folder chain exists, creating missing trailing folders. It adds an
 * import deployment entry under /adminFolder whose options come from the archive's own options,
 * then runs that entry and waits for the conversation to complete. Finally it queries the imported
 * package's reports and rewrites each one's modelPath and any empty metadataModelPackage or
 * metadataModel reference. Every server call goes through the single CognosReportServer field, and
 * each step relies on what the previous one stored.
 */
package com.branerix.erpln.ir.connector.reportserver.cognos;

import com.cognos.developer.schemas.bibus._3.AddOptions;
import com.cognos.developer.schemas.bibus._3.AnyTypeProp;
import com.cognos.developer.schemas.bibus._3.AsynchDetailEventID;
import com.cognos.developer.schemas.bibus._3.AsynchReply;
import com.cognos.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.cognos.developer.schemas.bibus._3.AuditLevelEnum;
import com.cognos.developer.schemas.bibus._3.AuthoredReport;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseClassArrayProp;
import com.cognos.developer.schemas.bibus._3.Content;
import com.cognos.developer.schemas.bibus._3.DeploymentImportRule;
import com.cognos.developer.schemas.bibus._3.DeploymentOption;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionArrayProp;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionAuditLevel;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionBoolean;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionEnum;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionImportRuleArray;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionString;
import com.cognos.developer.schemas.bibus._3.Folder;
import com.cognos.developer.schemas.bibus._3.GuidProp;
import com.cognos.developer.schemas.bibus._3.ImportDeployment;
import com.cognos.developer.schemas.bibus._3.MultilingualToken;
import com.cognos.developer.schemas.bibus._3.MultilingualTokenProp;
import com.cognos.developer.schemas.bibus._3.Option;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.PropEnum;
import com.cognos.developer.schemas.bibus._3.QueryOptions;
import com.cognos.developer.schemas.bibus._3.SearchPathMultipleObject;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.Sort;
import com.cognos.developer.schemas.bibus._3.StringProp;
import com.cognos.developer.schemas.bibus._3.TokenProp;
import com.cognos.developer.schemas.bibus._3.UpdateActionEnum;
import com.cognos.developer.schemas.bibus._3.UpdateOptions;
import com.cognos.developer.schemas.bibus._3._package;
import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;
import com.branerix.erpln.soap.XMLUtil;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Import {

	/**
	 * Appended to the deployment name; for example tenant "t1" and archive "erp_Finance" give
	 * "t1_erp_Finance_import".
	 */
	private static final String IMPORT_DEPLOYMENT_SUFFIX = "_import";
	/**
	 * The %s is filled with the full deployment name, tenant prefix included, to locate the entry
	 * that runImportDeploymentEntry runs.
	 */
	private static final String IMPORT_DEPLOYMENT_PATH = "/adminFolder/importDeployment[@name='%s']";
	private static final String PARSE_ERROR = "Error parsing the report XML";
	private static final String UNEXPECTED_ERROR = "Unexpected error";
	private static final String LOCALE_EN = "en";
	private static final String LOCALE_EN_US = "en-us";
	private static final String LOCALE_EN_ZW = "en-zw";
	/**
	 * Attribute on the root report element of a specification; replaceModelPath only warns when it
	 * is not "en" and never changes it.
	 */
	private static final String ATTR_EXPRESSION_LOCALE = "expressionLocale";
    private static Logger logger = ESAPI.getLogger(Import.class);
	private static Pattern subFolderPattern;
	static {
		try {
			// Splits a path ending in a folder step into parent path and folder name;
			// "/content/folder[@name='A']/folder[@name='B']" gives group 1
			// "/content/folder[@name='A']" and group 2 "B", because the greedy (.*) takes
			// everything up to the last folder step; the name may not contain ']'.
			subFolderPattern = Pattern.compile("^(.*)/folder\\[@name=['\"]([^\\]]+)['\"]\\]$");
		} catch (PatternSyntaxException e) {
			// This wouldn't happen
		}
	}

	/**
	 * Supplies the content management and monitor services used by every query, add, update and
	 * run in this class.
	 */
	private final CognosReportServer reportServer;

	public Import(CognosReportServer reportServer) {
		this.reportServer = reportServer;
	}

	/**
	 * The package name is the text after the last underscore of archiveName, so "erp_Finance"
	 * gives "Finance", and a name without an underscore is used whole because lastIndexOf returns
	 * -1. Failures while preparing folders, adding or running the deployment throw IRException. A
	 * missing package or report list is returned as a message instead.
	 */
	public IRMessage importPackage(String archiveName,
			String destinationFolder,
			String tenantID)
					throws IRException {
		int separatorIndex = archiveName.lastIndexOf('_');
		String packageName = archiveName.substring(separatorIndex+1);

		String destinationPath = destinationFolder;
		if (destinationFolder == null || destinationFolder.isEmpty()) {
			// An empty or null destination means the content root; trimming happens only
			// afterwards, so a value of only spaces becomes an empty path rather than "/content".
			destinationPath = "/content";
		}
		destinationPath = destinationPath.trim();
		
        if (logger.isDebugEnabled()) {
            logger.debug(Logger.EVENT_UNSPECIFIED,
                    String.format("Starting import for archive '%s' to destination folder: %s", archiveName, destinationPath));
        }
		// The folders must exist before the deployment entry is added, because
		// getDeploymentOptions sets the import rule's parent to this path.
		if (!validateFolders(destinationPath)) {
			throw new IRException(IRMessage.CANNOT_IMPORT_PACKAGE, archiveName);
		}
		String deploymentName = getDeploymentName(archiveName, tenantID);
		String importSearchPath = String.format(IMPORT_DEPLOYMENT_PATH, deploymentName);

		// The entry is stored first and then run by its search path, so the name built here must
		// match the one used in importSearchPath.
		addImportDeploymentEntry(archiveName, deploymentName, destinationPath);

		runImportDeploymentEntry(importSearchPath, archiveName);

		// After import, patch searchpath of installed report		
		return patchSearchPaths(packageName, destinationPath);
	}

	/**
	 * A null, empty or whitespace-only tenant adds no prefix, so "erp_Finance" alone gives
	 * "erp_Finance_import".
	 */
	private static String getDeploymentName(String archiveName, String tenantID) {
		StringBuilder builder = new StringBuilder();
		if (StringUtils.isNotBlank(tenantID)) {
			builder.append(tenantID).append("_");
		}

		builder.append(archiveName).append(IMPORT_DEPLOYMENT_SUFFIX);
		return builder.toString();
	}

	/**
	 * Returns true when the path already resolves to a Folder or Content object. Otherwise, if the
	 * path ends in a folder step, it validates the parent recursively and adds the missing folder
	 * under it, so a chain of missing folders is created from the top down. It returns false when
	 * the path cannot be split or a server call fails.
	 */
	private boolean validateFolders(String searchPath) {
        if (logger.isDebugEnabled()) {
            logger.debug(Logger.EVENT_UNSPECIFIED,
                    String.format("Validating presence of search path '%s'", searchPath));
        }
		try {
			SearchPathMultipleObject path = new SearchPathMultipleObject(searchPath);
			PropEnum[] properties = { PropEnum.defaultName, PropEnum.searchPath };
			Sort[] sortBy = new Sort[0];
			QueryOptions options = new QueryOptions();
			
			BaseClass[] queryResult = reportServer.getContentManagementService().query(path, properties, sortBy, options);
			// Only the first result's type is checked; a result of another type, such as a
			// package, counts as missing and leads to a creation attempt.
			if (queryResult != null && queryResult.length > 0 &&
					(queryResult[0] instanceof Folder || queryResult[0] instanceof Content)) {
		        if (logger.isDebugEnabled()) {
		            logger.debug(Logger.EVENT_SUCCESS,
		                    String.format("OK, found search path '%s'", searchPath));
		        }
				return true;
			}
			Matcher matcher = subFolderPattern.matcher(searchPath);
			// Paths that do not end in a folder step, such as "/content" itself, cannot be created
			// here.
			if (!matcher.matches()) {
				logger.error(Logger.EVENT_FAILURE,
						String.format("Cannot create missing path '%s'", searchPath));
				return false;
			}
			String parentPath = matcher.group(1);
			String folderName = matcher.group(2);
			// The recursion stops at the first existing ancestor or at a path the pattern cannot
			// split; a false result at any level is passed back up unchanged.
			if (!validateFolders(parentPath)) {
				return false;
			}

			// Parent folder exists; create the current folder under it
			Folder subFolder = new Folder();
			// The folder gets the same name text under two locales.
			MultilingualToken[] nameValues = new MultilingualToken[2];
			nameValues[0] = new MultilingualToken(LOCALE_EN_ZW, folderName);
			nameValues[1] = new MultilingualToken(LOCALE_EN_US, folderName);
			MultilingualTokenProp name = new MultilingualTokenProp();
			name.setValue(nameValues);
			subFolder.setName(name);

			AddOptions addOptions = new AddOptions();
			addOptions.setUpdateAction(UpdateActionEnum.update);
			
	        if (logger.isDebugEnabled()) {
	            logger.debug(Logger.EVENT_UNSPECIFIED,
	                    String.format("Trying to create subfolder '%s' in search path '%s'", folderName, parentPath));
	        }
			// The new folder is added as a child of the parent path confirmed or created by the
			// recursive call above.
			reportServer.getContentManagementService().add(
					new SearchPathSingleObject(parentPath),
					new BaseClass[] { subFolder },
					addOptions);
	        if (logger.isDebugEnabled()) {
	            logger.debug(Logger.EVENT_SUCCESS,
	                    String.format("OK, subfolder '%s' was created", folderName));
	        }

			return true;
		} catch (RemoteException ex) {
			// A RemoteException at any level turns into false rather than an exception, and
			// importPackage then reports CANNOT_IMPORT_PACKAGE.
			logger.error(Logger.EVENT_FAILURE,
					String.format("Exception when validating search path '%s': %s", searchPath, ex.getMessage()));
			return false;
		}
	}

	/**
	 * Looks up /adminFolder to use as the parent of a new ImportDeployment named deploymentName,
	 * attaches the options from getDeploymentOptions, and adds it with the replace action. It
	 * throws ARCHIVE_MISSING when no options could be built and CANNOT_IMPORT_PACKAGE when the
	 * lookup or the add fails.
	 */
	private void addImportDeploymentEntry(String archiveName,
			String deploymentName,
			String destinationPath)
					throws IRException {
		SearchPathMultipleObject spMulti = new SearchPathMultipleObject();
		spMulti.set_value("/adminFolder");
		PropEnum[] props = new PropEnum[] { PropEnum.searchPath, PropEnum.policies };
		BaseClass[] importDeplFolder = null;

		try {
			importDeplFolder = reportServer.getContentManagementService().query(spMulti, props,
					new Sort[0], new QueryOptions());
		} catch (RemoteException ex) {
			logger.error(Logger.EVENT_FAILURE,
					String.format("Unable to locate the deployment folder for importing archive '%s'", archiveName),
					ex);
			throw new IRException(IRMessage.CANNOT_IMPORT_PACKAGE, archiveName);
		}

		ImportDeployment newImport = new ImportDeployment();

		TokenProp tp = new TokenProp();
		tp.setValue(deploymentName);
		newImport.setDefaultName(tp);

		BaseClassArrayProp parent = new BaseClassArrayProp();
		// The queried /adminFolder objects, carrying the searchPath and policies properties,
		// become the parent of the new entry.
		parent.setValue(importDeplFolder);
		newImport.setParent(parent);

		DeploymentOptionArrayProp doap = new DeploymentOptionArrayProp();
		DeploymentOption[] options = getDeploymentOptions(archiveName, destinationPath);
		// The list is empty only when reading the archive's own options failed before anything was
		// added, which is taken as a sign that the archive does not exist.
		if (options.length == 0) {
			throw new IRException(IRMessage.ARCHIVE_MISSING, archiveName);
		}
		doap.setValue(options);
		newImport.setDeploymentOptions(doap);

		AddOptions ao = new AddOptions();
		// Uses the replace action, unlike the update action used when creating folders.
		ao.setUpdateAction(UpdateActionEnum.replace);
		SearchPathSingleObject spSingle = new SearchPathSingleObject("/adminFolder");
		BaseClass[] archive = null;

        if (logger.isDebugEnabled()) {
            logger.debug(Logger.EVENT_UNSPECIFIED,
                    String.format("Adding import deployment entry for archive '%s'", archiveName));
        }
		try {
			archive = reportServer.getContentManagementService().add(spSingle, new BaseClass[] { newImport }, ao);
		} catch (RemoteException ex) {
			// A failed add is only logged here; archive then stays null and the check below
			// throws.
			logger.error(Logger.EVENT_FAILURE, "No Import was added to the Content Store.", ex);
		}

		if (archive == null || archive.length <= 0) {
			throw new IRException(IRMessage.CANNOT_IMPORT_PACKAGE, archiveName);
		}
	}

	/**
	 * Runs the stored deployment entry through the monitor service and waits until the
	 * conversation completes. It then takes the event ID from the first detail of the final reply.
	 * A missing event ID or a RemoteException becomes CANNOT_IMPORT_PACKAGE.
	 */
	private void runImportDeploymentEntry(String importSearchPath, String archiveName)
			throws IRException {
		SearchPathSingleObject spSingle = new SearchPathSingleObject(importSearchPath);

		String eventID = null;
        if (logger.isDebugEnabled()) {
            logger.debug(Logger.EVENT_UNSPECIFIED,
                    String.format("Running import deployment entry for archive '%s'", archiveName));
        }
		try {
			AsynchReply reply = this.reportServer.getMonitorService().run(spSingle, new ParameterValue[0], new Option[0]);
			if (!reply.getStatus().equals(AsynchReplyStatusEnum.conversationComplete)) {
				// The loop ends only when the server reports conversationComplete; each wait call
				// passes the primary request of the latest reply.
				while (!reply.getStatus().equals(AsynchReplyStatusEnum.conversationComplete)) {
					reply = this.reportServer.getMonitorService().wait(reply.getPrimaryRequest(),
							new ParameterValue[0], new Option[0]);
				}
			}
			String statusValue = reply.getStatus().getValue();
			if ("conversationComplete".equals(statusValue) || "complete".equals(statusValue)) {
				// Assumes the first detail of the completed reply is an AsynchDetailEventID; its
				// event ID is the only success signal checked.
				eventID = ((AsynchDetailEventID) reply.getDetails()[0]).getEventID();
			}
		} catch (RemoteException ex) {
			logger.error(Logger.EVENT_FAILURE,
					String.format("Failure when running the import for archive '%s'", archiveName),
					ex);
			throw new IRException(IRMessage.CANNOT_IMPORT_PACKAGE, archiveName);
		}

		if (eventID == null) {
			logger.error(Logger.EVENT_FAILURE,
					String.format("Import was unsuccessful. Check the Import History for entry '%s_import' in the Administration web page", archiveName));
			throw new IRException(IRMessage.CANNOT_IMPORT_PACKAGE, archiveName);
		}
	}

	/**
	 * Builds the deployment options for the import. It starts with takeOwnership set to true, the
	 * archive name and a full recording level. It then copies the archive's own options, dropping
	 * package and the three it already set, and redirects the import rule to destinationPath. Any
	 * exception is logged and whatever was collected so far is returned.
	 */
	private DeploymentOption[] getDeploymentOptions(String archiveName, String destinationPath) {
		List<DeploymentOption> optionList = new ArrayList<DeploymentOption>();
		try {
			Option[] existingOptions = this.reportServer.getContentManagementService()
					.getDeploymentOptions(archiveName, new Option[0]);

			DeploymentOptionEnum ownershipOptionEnum = DeploymentOptionEnum.fromString("takeOwnership");
			optionList.add(new DeploymentOptionBoolean(ownershipOptionEnum, Boolean.valueOf(true)));
			DeploymentOptionEnum packageOptionEnum = DeploymentOptionEnum.fromString("package");
			DeploymentOptionEnum importOptionEnum = DeploymentOptionEnum.fromString("import");
			DeploymentOptionEnum archiveOptionEnum = DeploymentOptionEnum.fromString("archive");
			optionList.add(new DeploymentOptionString(archiveOptionEnum, archiveName));
			DeploymentOptionEnum recordingLevelOptionEnum = DeploymentOptionEnum.fromString("recordingLevel");
			optionList.add(new DeploymentOptionAuditLevel(recordingLevelOptionEnum, AuditLevelEnum.full));

			for (Option option : existingOptions) {
				// Each option returned for the archive is cast to DeploymentOption.
				DeploymentOption deploymentOption = (DeploymentOption) option;

				DeploymentOptionEnum optionName = deploymentOption.getName();
				if (optionName.equals(importOptionEnum)) {
					DeploymentImportRule[] ruleArray = ((DeploymentOptionImportRuleArray)option).getValue();
					// The import option is kept only when it has at least one rule, and only the
					// first rule's parent is redirected; other rules are passed on as the archive
					// defined them.
					if (ruleArray != null && ruleArray.length > 0) {
						ruleArray[0].setParent(new SearchPathSingleObject(destinationPath));
						optionList.add(deploymentOption);
					}
				} else if (!(optionName.equals(ownershipOptionEnum) || optionName.equals(packageOptionEnum) ||
						optionName.equals(recordingLevelOptionEnum) ||
						optionName.equals(archiveOptionEnum))) {
					optionList.add(deploymentOption);
				}
			}
		} catch (Exception ex) {
			logger.error(Logger.EVENT_FAILURE, "Error during retrieval of deployment options.", ex);
		}

		return optionList.toArray(new DeploymentOption[optionList.size()]);
	}

	/*
	 * After having imported the report, there is one more step to do:
	 * patch the searchpath property of the report.
	 */
	private IRMessage patchSearchPaths(String packageName, String installedPath) throws IRException {
		try {
			String packagePath = String.format("%s/package[@name='%s']", installedPath, packageName);

			SearchPathMultipleObject queryPath = new SearchPathMultipleObject(packagePath);
			PropEnum[] properties = { PropEnum.searchPath, PropEnum.storeID };
			Sort[] sortBy = new Sort[0];
			QueryOptions options = new QueryOptions();
			BaseClass[] results = reportServer.getContentManagementService().query(queryPath, properties,
					sortBy, options);
			// Zero or several matches are returned as PACKAGE_NOT_FOUND instead of being thrown,
			// so importPackage succeeds with that message.
			if (results == null || results.length != 1) {
				logger.warning(Logger.EVENT_FAILURE, "patchSearchPaths: Query did not return a package!");
				return IRMessage.PACKAGE_NOT_FOUND;
			}
			// The package's searchPath and storeID are passed to every patchReport call to fill
			// empty metadataModelPackage references.
			StringProp packageSearchPath = results[0].getSearchPath();
			GuidProp packageStoreID = results[0].getStoreID();

			queryPath = new SearchPathMultipleObject(packagePath + "/report");
			properties = new PropEnum[] { PropEnum.searchPath, PropEnum.defaultName };
			results = reportServer.getContentManagementService().query(queryPath, properties, sortBy, options);
			// An empty array passes this check; the loop then does nothing and OK is returned.
			if (results == null) {
				logger.warning(Logger.EVENT_FAILURE, "patchSearchPaths: Query did not return a report!");
				return IRMessage.REPORT_NOT_FOUND;
			}
			if (logger.isDebugEnabled()) {
	            logger.debug(Logger.EVENT_UNSPECIFIED,
	            		String.format("About to patch %d reports", results.length));
			}
			for (BaseClass result : results) {
				if (result instanceof AuthoredReport) {
					String reportName = ((AuthoredReport) result).getDefaultName().getValue();

					// Now obtain detailed information about the report (including its specification)
					queryPath = new SearchPathMultipleObject(String.format("%s/report[@name='%s']",
							packagePath, reportName));
					properties = new PropEnum[] { PropEnum.searchPath, PropEnum.specification,
							PropEnum.metadataModel, PropEnum.metadataModelPackage, PropEnum.defaultName };
					BaseClass[] details = reportServer.getContentManagementService().query(queryPath, properties,
							sortBy, options);
					if (details != null && details.length == 1 && details[0] instanceof AuthoredReport) {
						if (logger.isDebugEnabled()) {
				            logger.debug(Logger.EVENT_UNSPECIFIED,
				            		String.format("Patching report '%s'", reportName));
						}
						patchReport((AuthoredReport)details[0], packageName, packagePath,
								packageSearchPath, packageStoreID);
					} else {
						logger.error(Logger.EVENT_FAILURE,
								String.format("Failed to obtain details for report '%s'", reportName));
					}
				}
			}
		} catch (RemoteException ex) {
			logger.error(Logger.EVENT_FAILURE, "Error when querying the imported package/report", ex);
			throw new IRException(IRMessage.CANNOT_IMPORT_REPORT, installedPath);
		}
		return IRMessage.OK;
	}

	/**
	 * Applies three independent patches: the specification's modelPath, an empty
	 * metadataModelPackage and an empty metadataModel. It sends one update only if at least one
	 * patch changed something. Errors are logged and never thrown, so one failing report does not
	 * stop patchSearchPaths.
	 */
	private void patchReport(AuthoredReport report, String packageName,
			String packagePath,
			StringProp packageSearchPath,
			GuidProp packageStoreID) {
		try {
			boolean changed = false;

			// Patch the specification.
			// Set the modelPath to the new datamodel, and check that the expressionLocale is "en"
			AnyTypeProp specification = report.getSpecification();
			String reportSpec = specification.getValue();
			// The model is expected under the package with the name 'model', for example
			// "/content/package[@name='Finance']/model[@name='model']".
			String newModelPath = packagePath + "/model[@name='model']";
			String patchedReportSpec = replaceModelPath(reportSpec, newModelPath);
			// replaceModelPath returns its input unchanged when nothing changed or parsing failed,
			// so an unequal string means a real edit.
			if (!patchedReportSpec.equals(reportSpec)) {
				specification.setValue(patchedReportSpec);
				changed = true;
			}

			// Patch the metadataModelPackage
			BaseClassArrayProp modelPackage = report.getMetadataModelPackage();
			BaseClass[] modelPackageValue = modelPackage.getValue();
			// Only an empty reference is filled; an existing one is kept even if it points at
			// another package.
			if (modelPackageValue == null) {
				modelPackageValue = new BaseClass[1];
				modelPackageValue[0] = new _package();
				modelPackageValue[0].setSearchPath(packageSearchPath);
				modelPackageValue[0].setStoreID(packageStoreID);
				if (logger.isDebugEnabled()) {
		            logger.debug(Logger.EVENT_UNSPECIFIED,
		            		"Setting 'metadataModelPackage' of report to: " + packagePath);
				}
				modelPackage.setValue(modelPackageValue);
				changed = true;
			}

			// Patch the metadataModel
			BaseClassArrayProp model = report.getMetadataModel();
			BaseClass[] modelValue = model.getValue();
			// The model is looked up at newModelPath, and its searchPath and storeID are placed in
			// a _package object; if exactly one match is not found, the reference stays empty and
			// only a warning is logged.
			if (modelValue == null) {
				SearchPathMultipleObject queryPath = new SearchPathMultipleObject(newModelPath);
				PropEnum[] properties = { PropEnum.searchPath, PropEnum.storeID };
				Sort[] sortBy = new Sort[0];
				QueryOptions options = new QueryOptions();
				BaseClass[] results = reportServer.getContentManagementService().query(queryPath, properties,
						sortBy, options);
				if (results == null || results.length != 1) {
					logger.warning(Logger.EVENT_FAILURE, "patchSearchPaths: Query did not return a model!");
				} else {
					StringProp modelSearchPath = results[0].getSearchPath();
					GuidProp modelStoreID = results[0].getStoreID();
					modelValue = new BaseClass[1];
					modelValue[0] = new _package();
					modelValue[0].setSearchPath(modelSearchPath);
					modelValue[0].setStoreID(modelStoreID);
					if (logger.isDebugEnabled()) {
			            logger.debug(Logger.EVENT_UNSPECIFIED,
			            		"Setting 'metadataModel' of report to: " + newModelPath);
					}
					model.setValue(modelValue);
					changed = true;
				}
			}

			if (changed) {
				// update the report
				UpdateOptions updateOptions = new UpdateOptions();
				// The whole report object is sent, carrying the patched specification and
				// references together.
				BaseClass[] results = reportServer.getContentManagementService().update(new BaseClass[] { report },
						updateOptions);
                logger.debug(Logger.EVENT_UNSPECIFIED, "Report has been changed");
				if (results == null || results.length == 0) {
					// The failure message names the package, not the individual report.
					logger.error(Logger.EVENT_FAILURE,
							String.format("Updating report '%s' in the Content Store failed", packageName));
				}
			} else {
				logger.debug(Logger.EVENT_SUCCESS, "No changes were made to report");
			}

		} catch (RemoteException ex) {
			logger.error(Logger.EVENT_FAILURE,
					"Error when patching the searchpath in the imported report", ex);
		}
	}

	/**
	 * Parses the specification with namespace awareness and binds the prefix "ns" to the namespace
	 * of its first node. It replaces the text of /report/modelPath when it differs from modelPath
	 * and warns when expressionLocale is not "en". It serializes the document again only if the
	 * path changed, and returns the input unchanged on parse or XPath errors.
	 */
	private String replaceModelPath(String reportXML, String modelPath) {
		String result = reportXML;

		try {
			DocumentBuilderFactory documentFactory = XMLUtil.getSecureDocumentBuilderFactory();
			documentFactory.setNamespaceAware(true);
			DocumentBuilder builder = documentFactory.newDocumentBuilder();
			InputSource in = new InputSource(new StringReader(reportXML));
			Document reportDocument = builder.parse(in);

			// Taking the namespace from the parsed document lets the queries match the
			// specification's namespace without a fixed value.
			final String nsURI = reportDocument.getFirstChild().getNamespaceURI();
			XPath xpath = XPathFactory.newInstance().newXPath();
			// Only prefix-to-URI lookup is implemented; "ns" maps to the report namespace, "xml"
			// to "xml", and any other prefix to the empty string.
			xpath.setNamespaceContext(new NamespaceContext() {
				public String getNamespaceURI(String prefix) {
					String uri = "";
					if ("ns".equals(prefix)) {
						uri = nsURI;
					} else if ("xml".equals(prefix)) {
						uri = "xml";
					}
					return uri;
				}

				public String getPrefix(String uri) {
					throw new UnsupportedOperationException();
				}

				public Iterator<?> getPrefixes(String uri) {
					throw new UnsupportedOperationException();
				}
			});
			boolean changed = false;

			// Replace the modelPath with the new one
			Node modelPathNode = (Node) xpath.evaluate("/ns:report/ns:modelPath", reportDocument, XPathConstants.NODE);
			// A missing modelPath element leaves the specification unchanged and is logged only at
			// debug level.
			if (modelPathNode instanceof Element) {
				String oldPath = modelPathNode.getTextContent();
				if (!oldPath.equals(modelPath)) {
					if (logger.isDebugEnabled()) {
			            logger.debug(Logger.EVENT_UNSPECIFIED,
			            		"Replacing model path in report specification: old: " + oldPath + " new: " + modelPath);
					}
					modelPathNode.setTextContent(modelPath);
					changed = true;
				} else {
					logger.debug(Logger.EVENT_UNSPECIFIED,
							"Model path in report does not need to be replaced");
				}
			} else {
				logger.debug(Logger.EVENT_FAILURE,
						"Could not find 'modelPath' node in report specification");
			}

			// Check that expressionLocale is "en"
			Element modelNode = (Element)xpath.evaluate("/ns:report", reportDocument, XPathConstants.NODE);
			// getAttribute returns an empty string for a missing attribute, so a report without
			// expressionLocale also triggers the warning.
			String expressionLocale = modelNode.getAttribute(ATTR_EXPRESSION_LOCALE);
			if (!LOCALE_EN.equals(expressionLocale)) {
				// Only a warning is given; the locale is not changed
				logger.warning(Logger.EVENT_FAILURE,
						"Expression locale of report was \"" + expressionLocale + "\"; this should be \"" +
								LOCALE_EN + "\"");
			}

			// Serializing only on change keeps the returned string identical to the input, so
			// patchReport's equality check sees no change.
			if (changed) {
				result = printXmlToString(reportDocument);
			}
		} catch (ParserConfigurationException e) {
			logger.error(Logger.EVENT_FAILURE, UNEXPECTED_ERROR, e);
		} catch (SAXException e) {
			logger.error(Logger.EVENT_FAILURE, PARSE_ERROR, e);
		} catch (IOException e) {
			logger.error(Logger.EVENT_FAILURE, PARSE_ERROR, e);
		} catch (XPathExpressionException e) {
			logger.error(Logger.EVENT_FAILURE, UNEXPECTED_ERROR, e);
		}
		
		return result;
	}

	/**
	 * Serializes the node without an XML declaration and returns null when the transformer cannot
	 * be created or the transform fails.
	 */
	private String printXmlToString(Node node) {
		String result = null;
		
		try {
			Transformer transformer = XMLUtil.getSecureTransformerFactory().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			result = writer.getBuffer().toString();
		} catch (TransformerFactoryConfigurationError e) {
			logger.error(Logger.EVENT_FAILURE, UNEXPECTED_ERROR, e);
		} catch (TransformerException e) {
			logger.error(Logger.EVENT_FAILURE, UNEXPECTED_ERROR, e);
		}
		
		return result;
	}
}
