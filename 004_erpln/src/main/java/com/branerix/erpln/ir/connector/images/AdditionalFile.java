/*
 * Describes an additional-file image of a package and module, fetched as Base64 text from the ERP
 * server and written by the inherited storeImage. The constructor fixes the file name as
 * 4_<package>_<module>_<additionalFile>, using the parts as given rather than through
 * replaceIllegalCharacters.
 */
package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

public class AdditionalFile extends AbstractImageDescriptor {
	private static final String METHOD_NAME = "GetImage";
	private static final String FILENAME_PREFIX = "4";

	private final String packageCode;
	private final String moduleCode;
	private final String additionalFile;

	/**
	 * Constructor for AdditionalFile.
	 * 
	 * @param dataFile
	 * @param packageCode
	 * @param moduleCode
	 * @param additionalFile
	 */
	public AdditionalFile(Datafile dataFile, String packageCode, String moduleCode, String additionalFile) {
		super(dataFile);
		this.packageCode = packageCode;
		this.moduleCode = moduleCode;
		this.additionalFile = additionalFile;

		// Example: package "tc", module "ibd" and file "logo" give "4_tc_ibd_logo".
		setImageFileName(new StringBuilder().append(FILENAME_PREFIX).append("_").append(packageCode).append("_").append(moduleCode).append("_")
				.append(additionalFile).toString());
	}

	@Override
	public String executeDllCall() throws BaanDLLCallException {

		// Calls GetImage in ottrpidllimage over the inherited connection, passing package, module
		// and file name as string inputs in that order. The returned string is what storeImage
		// decodes.
		BaanDLLCall call = new BaanDLLCall();
		call.attachConnection(connection);
		call.setDLL("ottrpidllimage");
		call.setFunction(METHOD_NAME);

		Parameter paramPackage = new Parameter("package", "in");
		paramPackage.setType("string");
		paramPackage.setValue(packageCode);

		Parameter paramModule = new Parameter("module", "in");
		paramModule.setType("string");
		paramModule.setValue(moduleCode);

		Parameter paramFilename = new Parameter("additionalFile", "in");
		paramFilename.setType("string");
		paramFilename.setValue(additionalFile);

		call.setParameters(new Parameter[] { paramPackage, paramModule, paramFilename });

		call.execute();

		return call.getReturnStringValue();
	}
}
