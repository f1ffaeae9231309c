/*
 * Method metadata for manager methods that also records the programming model of the method's
 * adapter; the model is chosen once in the constructor from the adapter's class name.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IManagerMethodMetadata;
import com.garrarix.b3.boi1.metadata.IMethodImplementationAdapter;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;
import com.garrarix.b3.boi1.metadata.dt.ProgrammingModel;

/**
 * Internal class implementing {@link IManagerMethodMetadata}.
 */
public class ManagerMethodMetadata extends MethodMetadata
  implements IManagerMethodMetadata {
    ManagerMethodMetadata(String p_name,
      IParameterMetadata []p_parameters, IParameterMetadata p_returnType,
      IMethodImplementationAdapter p_implementation, String []p_description)
    throws IllegalArgumentException {
        // The superclass runs first and rejects a null p_implementation, so getClass below is
        // always called on a real object.
        super(p_name, p_parameters, p_returnType,
          p_implementation, p_description);
        String nameOfAdapterClass = new String(p_implementation.getClass().getName());
        // The match is on the exact class name, so a subclass of one of these adapters is
        // rejected. The exception comes after the superclass has already accepted the other
        // arguments.
        if (nameOfAdapterClass.equals("com.garrarix.b3.boi1.BusinessObjectManager$BsqMethodAdapter")) {
            m_model = ProgrammingModel.BAAN_SQL;
        } else if (nameOfAdapterClass.equals("com.garrarix.b3.boi1.BusinessObjectManager$BdcMethodAdapter")) {
            m_model = ProgrammingModel.BAAN_DLL;
        } else if (nameOfAdapterClass.equals("com.garrarix.b3.boi1.BusinessObjectManager$QbdMethodAdapter")) {
            m_model = ProgrammingModel.QUERY_BY_DLL;
        } else {
            throw new IllegalArgumentException
              ("p_implementation is an instance of invalid class");
        }
    }
    public ProgrammingModel getProgrammingModel() {
        return m_model;
    }
    private final ProgrammingModel m_model;
}
