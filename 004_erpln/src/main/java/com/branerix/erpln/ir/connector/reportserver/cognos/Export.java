/*
 * Creates an export deployment in the report server's content store under /adminFolder, gives it a
 * fixed set of eight deployment options naming the package folder to export and the archive to
 * write, saves those options, then runs the deployment and polls until the run finishes.
 * exportPackage drives this order: addArchive, setDeploymentOptionEnum with its option builders,
 * the update call, then doExport. The only shared state is the report server passed to the
 * constructor, which supplies both the content management and monitor services. Remote failures
 * are logged and rethrown as IRException carrying the archive name.
 */
package com.branerix.erpln.ir.connector.reportserver.cognos;

import com.cognos.developer.schemas.bibus._3.AddOptions;
import com.cognos.developer.schemas.bibus._3.AsynchReply;
import com.cognos.developer.schemas.bibus._3.AsynchReplyStatusEnum;
import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.DeploymentImportRule;
import com.cognos.developer.schemas.bibus._3.DeploymentOption;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionBoolean;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionEnum;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionImportRuleArray;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionMultilingualString;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionSearchPathSingleObjectArray;
import com.cognos.developer.schemas.bibus._3.DeploymentOptionString;
import com.cognos.developer.schemas.bibus._3.ExportDeployment;
import com.cognos.developer.schemas.bibus._3.MultilingualString;
import com.cognos.developer.schemas.bibus._3.MultilingualToken;
import com.cognos.developer.schemas.bibus._3.MultilingualTokenProp;
import com.cognos.developer.schemas.bibus._3.Option;
import com.cognos.developer.schemas.bibus._3.OptionArrayProp;
import com.cognos.developer.schemas.bibus._3.ParameterValue;
import com.cognos.developer.schemas.bibus._3.SearchPathSingleObject;
import com.cognos.developer.schemas.bibus._3.UpdateActionEnum;
import com.cognos.developer.schemas.bibus._3.UpdateOptions;
import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.IRMessage;

import java.rmi.RemoteException;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Logger;

public class Export
{
	/**
	 * Length of the array filled in setDeploymentOptionEnum; it must equal the number of builder
	 * calls there (eight now), or the array overflows or sends null entries to the server.
	 */
	private static final int	NUMBER_DEPLOYMENT_OPTIONS			= 8;
	/**
	 * These names are passed to DeploymentOptionEnum.fromString, so each must match an option name
	 * that enum knows.
	 */
	private static final String	DEPLOYMENT_OPTION_EXPORT			= "export";
	private static final String	DEPLOYMENT_OPTION_IMPORT			= "import";
	private static final String	DEPLOYMENT_OPTION_ARCHIVE_OVERWRITE	= "archiveOverwrite";
	private static final String	DEPLOYMENT_OPTION_DEPLOYMENT_NAME	= "deploymentName";
	private static final String	DEPLOYMENT_OPTION_ARCHIVE			= "archive";
	private static final String	DEPLOYMENT_OPTION_TAKE_OWNERSHIP	= "takeOwnership";
	private static final String	DEPLOYMENT_OPTION_NAMESPACE_THIRD_PARTY = "namespaceThirdParty";
	private static final String	DEPLOYMENT_OPTION_OBJECT_POLICIES	= "objectPolicies";
	
	/**
	 * Locale given to every name and multilingual value built in this class.
	 */
	private final static String LOCALE_EN_US = "en-us";
	
	private static Logger logger = ESAPI.getLogger(Export.class);
	
	private final CognosReportServer reportServer;
	
	public Export(final CognosReportServer reportServer)
	{
		this.reportServer = reportServer;
	}
	
	/**
	 * Returns archiveName unchanged on success. The deployment must be added first, because the
	 * later update and the export run both address it by the search path the server assigns when
	 * it stores it.
	 */
	public String exportPackage(final String archiveName,
								final String reportFolder,
								final boolean overwrite) throws IRException
	{
		// Declared outside the try so doExport, called after the block, can use the path filled in
		// inside it.
		final SearchPathSingleObject archiveSearchPath = new SearchPathSingleObject();
		
		try
		{
			final ExportDeployment archive = addArchive(archiveName, overwrite);

			// Copies the path from the object the server returned, not from the local object built
			// in addArchive, which never has a path set.
			archiveSearchPath.set_value(archive.getSearchPath().getValue());
	
			final Option[] dop = setDeploymentOptionEnum(archiveName, reportFolder);
			final OptionArrayProp doap = new OptionArrayProp();
			doap.setValue(dop);
			archive.setOptions(doap);
	
			// Saves the options onto the deployment that was already stored; the add alone carries
			// only the name.
			reportServer.getContentManagementService().update(new BaseClass[] { archive }, new UpdateOptions());
	
		} catch(final RemoteException e) {
			logger.error(Logger.EVENT_FAILURE, String.format("Failed to add Export Deployment '%s' to the Content Store.",
					archiveName),
					e);
			throw new IRException(IRMessage.CANNOT_EXPORT_REPORT, archiveName);
		}
		doExport(archiveName, archiveSearchPath);
		
		return archiveName;
	}
	
	/**
	 * Creates an export deployment named archiveName in en-us under /adminFolder. With overwrite
	 * true the add uses replace, so an existing deployment of that name is replaced; with false it
	 * uses fail, so the server rejects it. Returns the first stored object, or logs and throws
	 * IRException if the server returns null or an empty array.
	 */
	private ExportDeployment addArchive(final String archiveName, final boolean overwrite) throws IRException, RemoteException
	{
	    ExportDeployment exportDeployment = null;
		BaseClass[] addedDeploymentObjects = new BaseClass[1];
	    AddOptions addOptions = null;
	    
        if (logger.isInfoEnabled())
        {
		    logger.info(Logger.EVENT_UNSPECIFIED, String.format("Adding export deployment '%s' to the Content Store.", archiveName));
        }
	    
	    final SearchPathSingleObject adminFolderSearchPath = new SearchPathSingleObject();
	    adminFolderSearchPath.set_value("/adminFolder");
	    
	    final MultilingualTokenProp multilingualTokenProperty = new MultilingualTokenProp();
	    final MultilingualToken[] multilingualTokenArr = new MultilingualToken[1];  
	    final MultilingualToken myMultilingualToken = new MultilingualToken();
	    myMultilingualToken.setLocale(LOCALE_EN_US);
	    myMultilingualToken.setValue(archiveName);
	    multilingualTokenArr[0] = myMultilingualToken;
	    multilingualTokenProperty.setValue(multilingualTokenArr);

	    exportDeployment = new ExportDeployment();
	    addOptions = new AddOptions();
	    
	    exportDeployment.setName(multilingualTokenProperty);
	    
	    if (overwrite) {
	    	addOptions.setUpdateAction(UpdateActionEnum.replace);
	    } else {
	    	addOptions.setUpdateAction(UpdateActionEnum.fail);
	    }
	    
	    addedDeploymentObjects = reportServer.getContentManagementService().add(adminFolderSearchPath,
	    																	 new BaseClass[] {exportDeployment},
	    																	 addOptions);
	    
		if (addedDeploymentObjects != null && addedDeploymentObjects.length > 0) {
			// The cast assumes the server returns the added object as an ExportDeployment.
			return (ExportDeployment) addedDeploymentObjects[0];
		}

        logger.error(Logger.EVENT_FAILURE, "No Export Deployment was added to the Content Store.");
        throw new IRException(IRMessage.CANNOT_EXPORT_REPORT, archiveName);
	}
	
	/**
	 * Starts the deployment through the monitor service with no parameters or options, then keeps
	 * calling wait with the primary request of the latest reply until its status is
	 * conversationComplete. The loop has no bound of its own and ends only when the server reports
	 * completion or a call throws.
	 */
	private void doExport(final String archiveName,
							final SearchPathSingleObject exportPath) throws IRException
	{
	    AsynchReply res = null;

	    try
	    {
            if (logger.isInfoEnabled())
            {
    		    logger.info(Logger.EVENT_UNSPECIFIED, String.format("Exporting '%s' to the Content Store.", archiveName));
            }
			res = reportServer.getMonitorService().run(exportPath, new ParameterValue[] {}, new Option[] {});
			while(!res.getStatus().equals(AsynchReplyStatusEnum.conversationComplete))
			{
				logger.debug(Logger.EVENT_UNSPECIFIED, "Waiting for the export to complete.");
				
				res = reportServer.getMonitorService().wait(res.getPrimaryRequest(), new ParameterValue[] {}, new Option[] {});
			}

			if (logger.isInfoEnabled())
            {
                logger.info(Logger.EVENT_SUCCESS, String.format("Export of '%s' to the Content Store did succeed.", archiveName));
            }
	    }
	    catch(final Exception e)
	    {
            logger.error(Logger.EVENT_FAILURE, String.format("Exporting '%s' to the Content Store failed.", archiveName), e);
            throw new IRException(IRMessage.CANNOT_EXPORT_REPORT, archiveName);
	    }
	}
	
	/**
	 * Builds the options in a fixed order. Archive overwrite is always true, third-party namespace
	 * false, take ownership true and object policies false, whatever overwrite value exportPackage
	 * received; that value only decides how the deployment object itself is added.
	 */
	private Option[] setDeploymentOptionEnum(final String archiveName, final String packageFolder)
	{
		int num = 0;
		final DeploymentOption[] options = new DeploymentOption[NUMBER_DEPLOYMENT_OPTIONS];

		options[num++] = setImportDeploymentOptionPackageInfo(archiveName, packageFolder);
		options[num++] = setExportDeploymentOptionPackageInfo(packageFolder);
		options[num++] = setDeploymentOptionString(archiveName);
		options[num++] = setArchiveOverWrite(true);
		options[num++] = setNameSpaceThirdParty(false);
		options[num++] = setTakeOwnership(true);
		options[num++] = setDeploymentOptionMultilingualString(DEPLOYMENT_OPTION_DEPLOYMENT_NAME, archiveName);
		options[num++] = setObjectPolicies(false);
		
		return options;
	}
	
	/**
	 * Wraps one en-us value in a single-element multilingual option; name must be a valid option
	 * name for fromString. Used here for the deployment name.
	 */
	private DeploymentOptionMultilingualString  setDeploymentOptionMultilingualString(final String  name, final String value)
	{
		final MultilingualString deploymentName = new MultilingualString();
		deploymentName.setLocale(LOCALE_EN_US);
		deploymentName.setValue(value);
		
		final DeploymentOptionMultilingualString doms = new DeploymentOptionMultilingualString();
		doms.setName(DeploymentOptionEnum.fromString(name));
		doms.setValue(new MultilingualString[] {deploymentName});
		
		return doms;
	}
	
	/**
	 * Builds the import rule for the package. The package name is the first underscore-separated
	 * segment of archiveName with at least 14 characters, else the whole archiveName. Example:
	 * "ab_SalesOverviewAll_v2" splits into "ab" (2), "SalesOverviewAll" (16) and "v2", so
	 * "SalesOverviewAll" is chosen; "ab_cd" has no long segment, so "ab_cd" is kept.
	 */
	private DeploymentOptionImportRuleArray setImportDeploymentOptionPackageInfo(final String archiveName, final String packageFolder)
	{
		final DeploymentImportRule[] pkgDeployInfoArr = new DeploymentImportRule[1];
		
		String packageName = archiveName;

		final String[] archiveNames = archiveName.split("_");
		
		for(final String name: archiveNames)
		{
			// The first match wins, so with several long segments later ones are ignored.
			if (name.length() >= 14) {
				packageName = name;
				break;
			}
		}
		
		final MultilingualToken multilingualToken = new MultilingualToken();
		final MultilingualToken[] multilingualTokenArr = new MultilingualToken[1];
		final DeploymentImportRule pkgDeployInfo = new DeploymentImportRule();
		
		multilingualToken.setLocale(LOCALE_EN_US);
		multilingualToken.setValue(packageName);
		multilingualTokenArr[0] = multilingualToken;
		
		// The same packageFolder path used as the export source is given as the rule's archive
		// search path, and the rule's parent is fixed to /content.
		final SearchPathSingleObject exportSearchPath = new SearchPathSingleObject(packageFolder);
		
		pkgDeployInfo.setArchiveSearchPath(exportSearchPath);
		pkgDeployInfo.setName(multilingualTokenArr);
		pkgDeployInfo.setParent(new SearchPathSingleObject("/content"));
		
		pkgDeployInfoArr[0] = pkgDeployInfo;
		
		final DeploymentOptionImportRuleArray deployOptionPkgInfo = new DeploymentOptionImportRuleArray();
		deployOptionPkgInfo.setName(DeploymentOptionEnum.fromString(DEPLOYMENT_OPTION_IMPORT));
		deployOptionPkgInfo.setValue(pkgDeployInfoArr);
		
		return deployOptionPkgInfo;
	}
	
	/**
	 * Puts packageFolder as the single search path under the export option, naming what the
	 * deployment exports.
	 */
	private DeploymentOptionSearchPathSingleObjectArray setExportDeploymentOptionPackageInfo(final String packageFolder)
	{
		final SearchPathSingleObject[] exportPkgDeployInfoArr = new SearchPathSingleObject[1];
		final SearchPathSingleObject exportSearchPath = new SearchPathSingleObject(packageFolder);
		exportPkgDeployInfoArr[0] = exportSearchPath;
		
		final DeploymentOptionSearchPathSingleObjectArray exportDeployOptionPkgInfo = new DeploymentOptionSearchPathSingleObjectArray();
		exportDeployOptionPkgInfo.setName(DeploymentOptionEnum.fromString(DEPLOYMENT_OPTION_EXPORT));
		exportDeployOptionPkgInfo.setValue(exportPkgDeployInfoArr);

		return exportDeployOptionPkgInfo;
	}
	
	/**
	 * Only the string value of the multilingual object goes into the option; its locale is set but
	 * not sent.
	 */
	private DeploymentOptionString setDeploymentOptionString(final String archiveName)
	{
		// define the name of the archive
		final MultilingualString archiveDefault = new MultilingualString();
		archiveDefault.setLocale(LOCALE_EN_US);
		archiveDefault.setValue(archiveName);
		
		final DeploymentOptionString deployOptionStr = new DeploymentOptionString();
		deployOptionStr.setName(DeploymentOptionEnum.fromString(DEPLOYMENT_OPTION_ARCHIVE));
		deployOptionStr.setValue(archiveDefault.getValue());
		
		return deployOptionStr;
	}

	/**
	 * Each boolean builder here pairs one fixed option name with the given value; the caller
	 * decides the value.
	 */
	private DeploymentOptionBoolean setArchiveOverWrite(final boolean value)
	{
		final DeploymentOptionBoolean deployOptionBool = new DeploymentOptionBoolean();
		deployOptionBool.setName(DeploymentOptionEnum.fromString(DEPLOYMENT_OPTION_ARCHIVE_OVERWRITE));
		deployOptionBool.setValue(value); // true may cause the archive to be overwritten
		
		return deployOptionBool;
	}

	/**
	 * setDeploymentOptionEnum always passes false here.
	 */
	private DeploymentOptionBoolean setNameSpaceThirdParty(final boolean value)
	{
		final DeploymentOptionBoolean deployOptionBool = new DeploymentOptionBoolean();
		deployOptionBool.setName(DeploymentOptionEnum.fromString(DEPLOYMENT_OPTION_NAMESPACE_THIRD_PARTY));
		deployOptionBool.setValue(value);
		
		return deployOptionBool;
	}

	private DeploymentOptionBoolean setTakeOwnership(boolean value)
	{
		final DeploymentOptionBoolean deployOptionBool = new DeploymentOptionBoolean();
		deployOptionBool.setName(DeploymentOptionEnum.fromString(DEPLOYMENT_OPTION_TAKE_OWNERSHIP));
		deployOptionBool.setValue(value); // send 'false' to keep the original owner
		
		return deployOptionBool;
	}
	
	/**
	 * setDeploymentOptionEnum always passes false here.
	 */
	private DeploymentOptionBoolean setObjectPolicies(final boolean value)
	{
		final DeploymentOptionBoolean deployOptionBool = new DeploymentOptionBoolean();
		deployOptionBool.setName(DeploymentOptionEnum.fromString(DEPLOYMENT_OPTION_OBJECT_POLICIES));
		deployOptionBool.setValue(value);
		
		return deployOptionBool;
	}
}
