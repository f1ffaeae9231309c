/*
 * Single entry point that builds the package-private metadata objects from raw parts: business
 * objects, iterators, managers, members, methods, parameters, primal objects and primal members.
 * Each create method forwards to a constructor, which does the argument checks. The shorter
 * overloads pass false for the flags they leave out. Methods bound for a business object or a
 * manager are first copied into an array of the narrower method type. createMethodMetadata picks
 * the concrete method class from the adapter's class name, and that choice decides which of those
 * two arrays a method can later be copied into.
 */
package com.garrarix.b3impl.boi1.metadata;

import com.garrarix.b3.boi1.metadata.IBusinessObjectMetadata;
import com.garrarix.b3.boi1.metadata.IBusinessObjectMethodMetadata;
import com.garrarix.b3.boi1.metadata.IIteratorMetadata;
import com.garrarix.b3.boi1.metadata.IManagerMetadata;
import com.garrarix.b3.boi1.metadata.IManagerMethodMetadata;
import com.garrarix.b3.boi1.metadata.IMemberAccessor;
import com.garrarix.b3.boi1.metadata.IMemberMetadata;
import com.garrarix.b3.boi1.metadata.IMetadataFactory;
import com.garrarix.b3.boi1.metadata.IMethodImplementationAdapter;
import com.garrarix.b3.boi1.metadata.IMethodMetadata;
import com.garrarix.b3.boi1.metadata.IObjectMetadata;
import com.garrarix.b3.boi1.metadata.IParameterMetadata;
import com.garrarix.b3.boi1.metadata.IPrimalMemberAccessor;
import com.garrarix.b3.boi1.metadata.IPrimalMemberMetadata;
import com.garrarix.b3.boi1.metadata.IPrimalObjectMetadata;

/**
 * Internal class implementing {@link IMetadataFactory}.
 */
public class MetadataFactory implements IMetadataFactory {

    /**
     * Private, so the only instance is the one handed out by getInstance.
     */
    private MetadataFactory() {}

    /** Returns singleton instance of this class. */
    public static MetadataFactory getInstance() {
        // Always returns the one instance created when the class is initialised.
        return s_instance;
    }

    /** {@link IMetadataFactory#createBusinessObjectMetadata}. */
    public IBusinessObjectMetadata createBusinessObjectMetadata
                                   (String  p_typeName,
                                    String  p_primaryKey,
                                    IMethodMetadata[] p_methods,
                                    IMemberMetadata[] p_members,
                                    String  []p_description,
                                    boolean p_persistent)
    throws IllegalArgumentException {
        // Copies into the narrower element type the constructor expects. System.arraycopy throws
        // ArrayStoreException if any element is not an IBusinessObjectMethodMetadata, for example
        // a ManagerMethodMetadata. A null p_methods fails with NullPointerException when its
        // length is read.
        IBusinessObjectMethodMetadata []methods=
           new IBusinessObjectMethodMetadata[p_methods.length ];
        System.arraycopy(p_methods, 0, methods, 0, p_methods.length);
        return new BusinessObjectMetadata(p_typeName,
                                          p_primaryKey,
                                          methods,
                                          p_members,
                                          p_description,
                                          p_persistent);
    }

    /** {@link IMetadataFactory#createBusinessObjectMetadata}. */
    public IBusinessObjectMetadata createBusinessObjectMetadata
                                   (String  p_typeName,
                                    String  p_primaryKey,
                                    IMethodMetadata[] p_methods,
                                    IMemberMetadata[] p_members,
                                    String  []p_description)
    throws IllegalArgumentException {
        IBusinessObjectMethodMetadata [] methods =
           new IBusinessObjectMethodMetadata[p_methods.length];
        System.arraycopy(p_methods, 0, methods, 0, p_methods.length);
        // Same as the six-argument form, with p_persistent fixed to false.
        return new BusinessObjectMetadata(p_typeName,
                                          p_primaryKey,
                                          methods,
                                          p_members,
                                          p_description,
                                          false);
    }

    /** {@link IMetadataFactory#createIteratorMetadata}. */
    public IIteratorMetadata createIteratorMetadata(String  p_primaryKey,
                                       String  []p_description)
    throws IllegalArgumentException {
        // Pass-through; all validation is left to the IteratorMetadata constructor.
        return new IteratorMetadata(p_primaryKey, p_description);
    }

    /** {@link IMetadataFactory#createManagerMetadata}. */
    public IManagerMetadata createManagerMetadata
                               (String     p_typeName,
                                IMethodMetadata [] p_methods,
                                String []p_managedObjectsTypeNames,
                                String []p_description)
    throws IllegalArgumentException {
        // Each method must be an IManagerMethodMetadata, or System.arraycopy throws
        // ArrayStoreException. Null entries copy over, and ManagerMetadata then rejects them,
        // along with an empty type name or a null managed-type array.
        IManagerMethodMetadata []methods =
          new IManagerMethodMetadata[p_methods.length];
        System.arraycopy(p_methods, 0, methods, 0, p_methods.length);
        return new ManagerMetadata
          (p_typeName, methods, p_managedObjectsTypeNames, p_description);
    }

    /** {@link IMetadataFactory#createMemberMetadata}. */
    public IMemberMetadata createMemberMetadata(String  p_name,
                                      IObjectMetadata p_type,
                                      int     p_iterPriority,
                                      int     p_attrs,
                                      IMemberAccessor p_accessor,
                                      String  []p_description,
                                      boolean p_isExported)
    throws IllegalArgumentException {
        // The type is given as metadata; MemberMetadata rejects a null type, a primal type and a
        // null accessor.
        return new MemberMetadata(p_name, p_type, p_iterPriority, p_attrs, p_accessor, p_description, p_isExported);
    }

    /** {@link IMetadataFactory#createMemberMetadata}. */
    public IMemberMetadata createMemberMetadata(String  p_name,
                                      String  p_typeName,
                                      int     p_iterPriority,
                                      int     p_attrs,
                                      IMemberAccessor p_accessor,
                                      String  []p_description,
                                      boolean p_isExported)
    throws IllegalArgumentException {
        // The type is given by name and is resolved through MetadataUtil only when the member's
        // getType is first called.
        return new MemberMetadata(p_name,
                                  p_typeName,
                                  p_iterPriority,
                                  p_attrs,
                                  p_accessor,
                                  p_description,
                                  p_isExported);
    }
    /** {@link IMetadataFactory#createMemberMetadata}. */
    public IMemberMetadata createMemberMetadata(String  p_name,
                                                IObjectMetadata p_type,
                                                int     p_iterPriority,
                                                int     p_attrs,
                                                IMemberAccessor p_accessor,
                                                String  []p_description)
    throws IllegalArgumentException {
        // Same as the metadata-typed overload, with p_isExported false.
        return new MemberMetadata(p_name, p_type, p_iterPriority, p_attrs, p_accessor, p_description, false);
    }

    /** {@link IMetadataFactory#createMemberMetadata}. */
    public IMemberMetadata createMemberMetadata(String  p_name,
                                              String  p_typeName,
                                              int     p_iterPriority,
                                              int     p_attrs,
                                              IMemberAccessor p_accessor,
                                              String  []p_description)
    throws IllegalArgumentException {
        // Same as the name-typed overload, with p_isExported false.
        return new MemberMetadata(p_name, p_typeName, p_iterPriority, p_attrs, p_accessor, p_description, false);
    }
    /** {@link IMetadataFactory#createMethodMetadata}. */
    public IMethodMetadata createMethodMetadata(String  p_name,
                                      IParameterMetadata [] p_parameters,
                                      IParameterMetadata p_returnType,
                                      IMethodImplementationAdapter p_implementation,
                                      String  []p_description)
    throws IllegalArgumentException {
        // Dispatch is by exact adapter class name. The BusinessObject adapter yields business
        // object method metadata, any of the three BusinessObjectManager adapters yields manager
        // method metadata, and anything else is rejected. A null p_implementation fails here with
        // NullPointerException at getClass, before the constructors' own null check.
        String nameOfAdapterClass = new String(p_implementation.getClass().getName());
        if (nameOfAdapterClass.equals("com.garrarix.b3.boi1.BusinessObject$BoMethodAdapter")) {
            return new BusinessObjectMethodMetadata(p_name,
                                          p_parameters,
                                          p_returnType,
                                          p_implementation,
                                          p_description);
        } else if (nameOfAdapterClass.equals("com.garrarix.b3.boi1.BusinessObjectManager$BsqMethodAdapter") ||
                   nameOfAdapterClass.equals("com.garrarix.b3.boi1.BusinessObjectManager$BdcMethodAdapter") ||
                   nameOfAdapterClass.equals("com.garrarix.b3.boi1.BusinessObjectManager$QbdMethodAdapter")       ) {
            // ManagerMethodMetadata compares the same three names again to set its programming
            // model.
            return new ManagerMethodMetadata(p_name,
                                             p_parameters,
                                             p_returnType,
                                             p_implementation,
                                             p_description);
        } else {
            throw new IllegalArgumentException
                ("p_implementation is an instance of invalid class");
        }
    }

    /** {@link IMetadataFactory#createParameterMetadata}. */
    public IParameterMetadata createParameterMetadata(String  p_scope,
                                         String  p_name,
                                         IObjectMetadata p_type,
                                         String  []p_description)
    throws IllegalArgumentException {
        // The type is given as metadata; ParameterMetadata checks the scope, name, type and
        // description.
        return new ParameterMetadata(p_scope, p_name, p_type, p_description);
    }

    /** {@link IMetadataFactory#createParameterMetadata}. */
    public IParameterMetadata createParameterMetadata(String  p_scope,
                                         String  p_name,
                                         String  p_typeName,
                                         String  []p_description)
    throws IllegalArgumentException {
        // The type is given by name and resolved on the parameter's first getType call.
        return new ParameterMetadata(p_scope, p_name, p_typeName, p_description);
    }

    /** {@link IMetadataFactory#createPrimalObjectMetadata}. */
    public IPrimalObjectMetadata createPrimalObjectMetadata(String p_domain,
                                                            String p_type,
                                                            String []p_conversionInfo)
    throws IllegalArgumentException {
        // The fourth constructor argument is fixed to false.
        return new PrimalObjectMetadata(p_domain, p_type, p_conversionInfo, false);
    }

    /** {@link IMetadataFactory#createPrimalMemberMetadata}. */
    public IPrimalMemberMetadata createPrimalMemberMetadata(String  p_name,
                                          IPrimalObjectMetadata p_objectType,
                                          int     p_iterPriority,
                                          int     p_attrs,
                                          IPrimalMemberAccessor p_accessor,
                                          String  []p_description,
                                          boolean p_notNull,
                                          boolean p_dynamic)
    throws IllegalArgumentException {
        // Full form; every flag comes from the caller.
        return new PrimalMemberMetadata
          (p_name, p_objectType, p_iterPriority, p_attrs, p_accessor, p_description, p_notNull, p_dynamic);
    }

    /** {@link IMetadataFactory#createPrimalMemberMetadata}. */
    public IPrimalMemberMetadata createPrimalMemberMetadata(String  p_name,
                                          IPrimalObjectMetadata p_objectType,
                                          int     p_iterPriority,
                                          int     p_attrs,
                                          IPrimalMemberAccessor p_accessor,
                                          String  []p_description)
    throws IllegalArgumentException {
        // Shorter form with p_notNull and p_dynamic both false.
        return new PrimalMemberMetadata
          (p_name, p_objectType, p_iterPriority, p_attrs, p_accessor, p_description, false, false);
    }

    /**
     * Created eagerly during class initialisation, so getInstance needs no null check or locking.
     */
    private static final MetadataFactory s_instance = new MetadataFactory();
}
