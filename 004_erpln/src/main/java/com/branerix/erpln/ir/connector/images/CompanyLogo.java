/*
 * Describes the tenant's company logo: the local file name comes from the CompanyNumber property,
 * and the logo path is fetched through a remote DLL call. That call tries a per-company function
 * first and a company-independent one if anything fails.
 */
package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.IRException;
import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

/**
 * Implementation of the IImageDescriptor to return the company logo of the tenant.
 *
 *
 */
public class CompanyLogo extends AbstractImageDescriptor {

    private static final String METHOD_NAME_FALLBACK = "GetCompanyLogo";

    private static final String METHOD_NAME = "GetCompanyLogoForComp";

    private static final String FILENAME_PREFIX = "0";

    private static final String FILENAME = "CompanyLogo";

    public CompanyLogo(Datafile dataFile) {
        super(dataFile);
        // A missing or empty CompanyNumber falls back to "000", giving "0_000_CompanyLogo";
        // company 123 gives "0_123_CompanyLogo".
        String companyNumber = dataFile.getPropertyCache()
                .getProperties().properties.get("CompanyNumber");
        if (companyNumber == null || companyNumber.isEmpty()) {
            companyNumber = "000";
        }
        setImageFileName(FILENAME_PREFIX
                + FILENAME_SEPARATOR
                + companyNumber
                + FILENAME_SEPARATOR
                + FILENAME);
    }

    @Override
    public String executeDllCall() throws BaanDLLCallException, IRException {

        try {
            BaanDLLCall dllCall = new BaanDLLCall();
            dllCall.attachConnection(connection);
            dllCall.setDLL(LIBRARY_NAME);
            dllCall.setFunction(METHOD_NAME);

            // Add the input parameter 'company'
            Parameter parCompany = new Parameter("company", "in");
            parCompany.setType("i8");
            // Long.valueOf throws on a missing or non-numeric company number, which sends the call
            // to the fallback below.
            parCompany.setValue(Long.valueOf(getPropertyValue("CompanyNumber")).longValue());

            dllCall.setParameters(new Parameter[]{parCompany});
            dllCall.execute();

            return dllCall.getReturnStringValue();

        } catch (Exception e) {
            BaanDLLCall dllCall = new BaanDLLCall();
            dllCall.attachConnection(connection);
            dllCall.setDLL(LIBRARY_NAME);
            dllCall.setFunction(METHOD_NAME_FALLBACK);
            dllCall.execute();

            return dllCall.getReturnStringValue();
        }
    }

}
