package com.raldemex.util;

/** Class that can be used to collect constants that are not specific to a particular plugin and could be reused by 
 * other programs. */
public class Constants 
{	
	/** The (approx) number of milliseconds to wait for the engine client thread to exit after being 
	 * interrupted and/or stopped (13000ms unless overridden by AP_ENGINE_CLIENT_THREAD_JOIN_MILLIS). */
	public static final long ENGINE_CLIENT_THREAD_JOIN_MILLIS = Long.getLong("AP_ENGINE_CLIENT_THREAD_JOIN_MILLIS",13000);
	
	/** The number of times all queues are flushed after a query is injected. */
	public static int FLUSH_ALL_QUEUES_REQUIRED_AFTER_QUERY_INJECT = 6;
	
	/** File extension for event definition files. */
	public static final String FILE_EXTENSION_EVENTS = RaldemexFileExtension.EVENT_FILE.getExtension();
	
	/** File extension for CommaSeperatedValue files. */
	public static final String FILE_EXTENSION_CSV = RaldemexFileExtension.COMMA_SEPARATED_VALUES.getExtension();
	
	/** File extension for MonitorScript (.mon) files. */
	public static final String FILE_EXTENSION_MONITORSCRIPT = RaldemexFileExtension.MONITORSCRIPT.getExtension();

	/** File extension for query files. */
	public static final String FILE_EXTENSION_QUERY = RaldemexFileExtension.QUERY_FILE.getExtension();

	/** File extension for Raldemex Correlator Deployment Package. */
	public static final String FILE_EXTENSION_CDP = RaldemexFileExtension.CORRELATOR_DEPLOYMENT_PACKAGE.getExtension();

	/** File extension for JMON files. */
	public static final String FILE_EXTENSION_JMON = RaldemexFileExtension.JMON.getExtension();
	
	/** File extension for an XML list of sourceFiles, used in project deployments. */
	public static final String FILE_EXTENSION_SOURCE_FILE_LIST = RaldemexFileExtension.INITIALIZATION_FILES_LIST.getExtension();	
	
	/** File extension for a routing properties file for an Raldemex IAF instance. */
	public static final String FILE_EXTENSION_ROUTING_CONFIG = RaldemexFileExtension.ROUTING_CONFIG.getExtension();	
	
	/** File extension for an adapter properties file for an Raldemex IAF instance. */
	public static final String FILE_EXTENSION_ADAPTER_CONFIG = RaldemexFileExtension.ADAPTER_CONFIG.getExtension();		
	
	/** File extension property files for an Raldemex IAF instance. */
	public static final String FILE_EXTENSION_ADAPTER_PROPERTIES = RaldemexFileExtension.PROPERTIES.getExtension();		
	
	/** File extension for an XML file defining connectivity to a Correlator or IAF instance. */
	public static final String FILE_EXTENSION_USER_DEFINED_CONNECTIVITY = RaldemexFileExtension.USER_DEFINED_CONNECTIVITY.getExtension();		
	
	public static final boolean OS_IS_WINDOWS = System.getProperty("os.name").startsWith("Windows");
		
	public static String OS_EXE_SUFFIX;
	
    public static String OS_EXE_PREFIX;
	
	static {
	    if (OS_IS_WINDOWS) {
	        OS_EXE_SUFFIX = ".exe";
	        OS_EXE_PREFIX = "";
	    } else {
	        OS_EXE_SUFFIX = "";
	        OS_EXE_PREFIX = "";
	    }
	}
	
	public static final String OS_FILE_SEP = System.getProperty("file.separator");
	
    public static final String DASHBOARD_BUILDER_EXE = OS_EXE_PREFIX+"dashboard_builder"+OS_EXE_SUFFIX;
	
    public static final String DASHBOARD_VIEWER_EXE = OS_EXE_PREFIX+"dashboard_viewer"+OS_EXE_SUFFIX;
    
    public static final String DASHBOARD_SERVER_EXE = OS_EXE_PREFIX+"dashboard_server"+OS_EXE_SUFFIX;
    
    public static final String DISPLAY_SERVER_EXE = OS_EXE_PREFIX+"display_server"+OS_EXE_SUFFIX;

    public static final String IAF_EXE = OS_EXE_PREFIX+"iaf"+OS_EXE_SUFFIX;
    
    public static final String CORRELATOR_EXE = OS_EXE_PREFIX+"correlator"+OS_EXE_SUFFIX;
    
    public static final String ENGINE_CONNECT_EXE = OS_EXE_PREFIX+"engine_connect"+OS_EXE_SUFFIX;
    
    public static final String JAVAW_EXE = "javaw"+OS_EXE_SUFFIX;
    
    public static final String EPLBUDDY_EXE = OS_EXE_PREFIX+"eplbuddy"+OS_EXE_SUFFIX;
    
    public static final String HELP_URL_CONTENTS = "raldemex-onlinehelp/index.html";
    
    public static final String HELP_URL_DASHBOARD_BUILDER = HELP_URL_CONTENTS + "#page/raldemex-onlinehelp/dashboard_builder_context.html";

    public static final String HELP_URL_DASHBOARD_VIEWER = HELP_URL_CONTENTS + "#page/raldemex-onlinehelp/dashboard_viewer_context.html";

    public static final String CONFIG_DATAPLAYER_QUERIES_XML = "dataplayer_queries.xml";

    public static final String CONFIG_DASHBOARD_GENERATION_XML = "dashboard_generation.xml";

    public static final String CONFIG_DASHBOARD_DEPLOY_XML = "dashboard_deploy.xml";

    public static final String CONFIG_JAVA_XML = "raldemex_java.xml";

    public static final String CONFIG_YAML = "CorrelatorConfig.yaml";

    public static final String MSPlugin_PLUGIN_ID = "com.raldemex.text";
}
