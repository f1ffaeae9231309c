package com.branerix.erpln.ir.connector.caching;

/**
 * Interface for properties that contain some process-specific information.
 * These are constant strings of property names.
 * 
 */
public interface IProperty {
	/**
	 * Interface fields are implicitly static and final. LANGUAGE_ISO values are expected as
	 * "language-country", as parsed by Datafile.setUSLocale.
	 */
	public final String COMPANY_NUMBER = "CompanyNumber";
	public final String COMPANY_NAME = "CompanyName";
	public final String LANGUAGE = "Language";
	public final String LANGUAGE_ISO = "LanguageISO";
	public final String REPORT_DESCRIPTION = "ReportDescription";
	public final String SENSITIVITY_LEVEL = "SensitivityLevel";
	public final String USER_ID = "UserId";
	public final String USER_Name = "UserName";
	public final String HOST_NAME = "HostName";

	public final String BSE_CONVERTED = "BSEConverted";
	public final String PACKAGE_COMBINATION = "PackageCombination";

}
