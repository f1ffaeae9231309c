/*
 * Declares the factory for every kind of BOI metadata: business objects, iterators, managers,
 * members, methods, parameters and primal types. Generated classes use it to build the metadata
 * their static retrieveMetadata returns, which MetadataUtil finds by class name. Member and
 * parameter types can be given as built metadata or as a type name. Overloads differ only by
 * trailing flags, whose defaults are left to the implementation.
 */
package com.garrarix.b3.boi1.metadata;

/**
 * Builds the metadata of business objects and their managers; generated classes build their
 * retrieveMetadata results with it.
 */
public interface IMetadataFactory
{
	/**
	 * p_persistent is the only difference from the next overload.
	 */
	IBusinessObjectMetadata createBusinessObjectMetadata(String p_typeName, String p_primaryKey,
		IMethodMetadata[] p_methods, IMemberMetadata[] p_members, String[] p_description,
		boolean p_persistent) throws IllegalArgumentException;

	IBusinessObjectMetadata createBusinessObjectMetadata(String p_typeName, String p_primaryKey,
		IMethodMetadata[] p_methods, IMemberMetadata[] p_members, String[] p_description)
		throws IllegalArgumentException;

	/**
	 * Takes no element type; what the iterator yields comes from the implementation's
	 * getBusinessObjectType.
	 */
	IIteratorMetadata createIteratorMetadata(String p_primaryKey, String[] p_description)
		throws IllegalArgumentException;

	/**
	 * The managed objects are given by type name, which isManagerOf on the result is asked about.
	 */
	IManagerMetadata createManagerMetadata(String p_typeName, IMethodMetadata[] p_methods,
		String[] p_managedObjectsTypeNames, String[] p_description) throws IllegalArgumentException;

	/**
	 * The member type is given as built metadata; the next overload names it by type name instead.
	 */
	IMemberMetadata createMemberMetadata(String p_name, IObjectMetadata p_type, int p_iterPriority,
		int p_attrs, IMemberAccessor p_accessor, String[] p_description, boolean p_isExported)
		throws IllegalArgumentException;

	IMemberMetadata createMemberMetadata(String p_name, String p_typeName, int p_iterPriority,
		int p_attrs, IMemberAccessor p_accessor, String[] p_description, boolean p_isExported)
		throws IllegalArgumentException;

	IMemberMetadata createMemberMetadata(String p_name, IObjectMetadata p_type, int p_iterPriority,
		int p_attrs, IMemberAccessor p_accessor, String[] p_description)
		throws IllegalArgumentException;

	/**
	 * Same as the form above without p_isExported.
	 */
	IMemberMetadata createMemberMetadata(String p_name, String p_typeName, int p_iterPriority,
		int p_attrs, IMemberAccessor p_accessor, String[] p_description)
		throws IllegalArgumentException;

	IMethodMetadata createMethodMetadata(String p_name, IParameterMetadata[] p_parameters,
		IParameterMetadata p_returnType, IMethodImplementationAdapter p_implementation,
		String[] p_description) throws IllegalArgumentException;

	/**
	 * p_scope is meant to be one of IParameterMetadata.SCOPE_IN, SCOPE_INOUT or SCOPE_OUT, the
	 * values getScope reports.
	 */
	IParameterMetadata createParameterMetadata(String p_scope, String p_name,
		IObjectMetadata p_type, String[] p_description) throws IllegalArgumentException;

	IParameterMetadata createParameterMetadata(String p_scope, String p_name, String p_typeName,
		String[] p_description) throws IllegalArgumentException;

	/**
	 * p_type is a DCD type such as string, i4 or date; BusinessObject.getPrimalType throws
	 * IllegalArgumentException for any other name when values are converted.
	 */
	IPrimalObjectMetadata createPrimalObjectMetadata(String p_domain, String p_type,
		String[] p_conversionInfo) throws IllegalArgumentException;

	/**
	 * p_notNull and p_dynamic are the only difference from the next overload.
	 */
	IPrimalMemberMetadata createPrimalMemberMetadata(String p_name,
		IPrimalObjectMetadata p_objectType, int p_iterPriority, int p_attrs,
		IPrimalMemberAccessor p_accessor, String[] p_description, boolean p_notNull,
		boolean p_dynamic) throws IllegalArgumentException;

	IPrimalMemberMetadata createPrimalMemberMetadata(String p_name,
		IPrimalObjectMetadata p_objectType, int p_iterPriority, int p_attrs,
		IPrimalMemberAccessor p_accessor, String[] p_description) throws IllegalArgumentException;
}
