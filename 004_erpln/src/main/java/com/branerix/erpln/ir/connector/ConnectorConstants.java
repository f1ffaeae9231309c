package com.branerix.erpln.ir.connector;

public interface ConnectorConstants {
  //
  // Servlet context attribute names
  //
  public static final String BSHELL_CONNECTIONS = "bshellConnections";
  public static final String SCHEDULED_TASKS = "scheduledTasks";

  //
  // Time calculations
  //
  public static final int SECOND = 1000;
  public static final int MINUTE = 60*SECOND;
  public static final int HOUR = 60*MINUTE;
  public static final int DAY = 24*HOUR;

  //
  // Used for datafile retention
  //
  public static final int CACHE_RETENTION_TIME = DAY;
  public static final int RETENTION_CHECKER_INTERVAL = 6*HOUR;
  public static final int TIMER_DELAY = SECOND;

  //
  // Datafiles map
  //
  public static final String DATAFILES = "datafiles";

  //
  // File/URL management
  //
  public static final String DESIGNTIME_FILE_INDICATOR = "ier";          // File's extension identifying an IR design time file
  public static final String DESIGNTIME_MAIN_REPORT_SUFFIX = "_main.xml";// Tenant design time main report file extension
  public static final String RUNTIME_MAIN_REPORT_SUFFIX = "_main";       // Tenant run time main report file extension
  public static final String URL_PREFIX = "file:";                       // Used as file name prefix
  public static final String FILE_SEGMENT_SEPARATOR = "/";                // used to distinguish folder segments in file names

  //
  // Report properties
  //
  public static final String DATAFILE_NAME_PROPERTY = "DatafileName";

  //
  // Datafile folder content
  //
  public static final String IMAGES = "images";               // sub-folder in which images are cached
  public static final String FORMATS = "formats";             // sub-folder in which formats are cached

  public static final String FIELDS_FILENAME_SUFFIX = "-f";   // used to identify the field file
  public static final String LABELS_FILENAME_SUFFIX = "-l";   // used to identify the label file
  public static final String PROPERTIES_FILENAME_SUFFIX = "-p";   // used to identify the properties file
  public static final String INFO_FILENAME_SUFFIX = "-i";
  public static final String PDF_FILE_EXTENSION = ".pdf";

  //
  // Cognos IR proxy
  //
  public static final String DATAFOLDER_ATTR = "com.branerix.erpln.ir.dataFolder";       // session attribute name for Cognos data folder

  public static final String BiBus_NS = "http://developer.cognos.com/schemas/bibus/3/";
  public static final String BiBus_H = "biBusHeader";

  public static final String EN_US_LOCALE = "en-us";

  static final String ARCHIVE_EXTENSION = ".zip";
  static final String DECIMAL_SEPARATOR = "DecimalSeparator";
}
