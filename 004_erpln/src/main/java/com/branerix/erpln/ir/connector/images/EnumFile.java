/*
 * Describes an enumeration icon identified by domain and value: the file name is built from both,
 * and the icon's path is fetched through the GetEnumIcon DLL function with the same two inputs.
 */
package com.branerix.erpln.ir.connector.images;

import com.branerix.erpln.ir.connector.caching.Datafile;
import com.branerix.erpln.jca.dllclient.BaanDLLCall;
import com.branerix.erpln.jca.dllclient.BaanDLLCallException;
import com.branerix.erpln.jca.dllclient.Parameter;

/**
 * Implementation of the IImageDescriptor to return an enumeration resource.
 *
 *
 */
public class EnumFile extends AbstractImageDescriptor {

    private static final String METHOD_NAME = "GetEnumIcon";

    private static final String FILENAME_PREFIX = "3";

    private final String enumDomain;

    private final int enumValue;

    public EnumFile(Datafile dataFile, String enumDomain, int enumValue) {
        super(dataFile);
        this.enumDomain = enumDomain;
        this.enumValue = enumValue;
        // For domain "abc" and value 2 the name is "3_abc_2", so each domain and value pair gets
        // its own file.
        setImageFileName(
                FILENAME_PREFIX
                        + FILENAME_SEPARATOR
                        + enumDomain
                        + FILENAME_SEPARATOR
                        + enumValue);
    }

    @Override
    public String executeDllCall() throws BaanDLLCallException {

        BaanDLLCall dllCall = new BaanDLLCall();
        dllCall.attachConnection(connection);
        dllCall.setDLL(LIBRARY_NAME);
        dllCall.setFunction(METHOD_NAME);

        // Add the input parameter 'domain'
        Parameter parDomain = new Parameter("domain", "in");
        parDomain.setType("string");
        parDomain.setValue(enumDomain);

        Parameter parValue = new Parameter("value", "in");
        parValue.setType("i8");
        // The int value is widened to long to match the i8 parameter type.
        parValue.setValue(Long.valueOf(enumValue).longValue());

        dllCall.setParameters(new Parameter[]{parDomain, parValue});
        // Unlike the company logo, this call has no fallback; any failure propagates to the
        // caller.
        dllCall.execute();

        return dllCall.getReturnStringValue();
    }
}
