/*
 * Metadata of a business object method, adding only the IBusinessObjectMethodMetadata type to
 * MethodMetadata so callers can tell it from other method metadata.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMethodMetadata;
import com.garrarix.b3.boi1.metadata.IMethodImplementationAdapter;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;

/**
 * Internal class implementing {@link IBusinessObjectMethodMetadata}.
 */
public class BusinessObjectMethodMetadata extends MethodMetadata
  implements IBusinessObjectMethodMetadata {
    /**
     * Package-private, so only this package builds instances; every check and field is left to the
     * MethodMetadata constructor.
     */
    BusinessObjectMethodMetadata(String p_name,
      IParameterMetadata []p_parameters, IParameterMetadata p_returnType,
      IMethodImplementationAdapter p_implementation, String []p_description)
    throws IllegalArgumentException {
        super(p_name, p_parameters, p_returnType,
          p_implementation, p_description);
    }
}
