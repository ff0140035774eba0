package com.raldemex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

/**
 * Derived helper class that computes absolute path names for files or 
 * "well-known" files and directories for this product's working installations.
 */
public class ProductLocationManager extends AbstractPathManager<ProductLocationManager.ProductPath> {

	public enum ProductPath implements PathInterface<ProductPath> {
		
		/// Top level directories (Absolute paths)
		
		WORK,
		WORK_LOGS(WORK, "logs"),
		WORK_CONFIG(WORK, "etc"),
		WORK_LICENSE(WORK, "license"),
		WORK_BUNDLES(WORK, "catalogs/bundles"),
		
		HOME, 
		HOME_CONFIG(HOME, "etc"), 
		HOME_CONFIG_KEYSTORE_FILE(HOME_CONFIG, "DashboardKeystore"), 		
		SAG_ROOT(HOME, "/.."), 
		EXECUTABLES(HOME, "bin"),
		RALDEMEX_LIBRARIES(HOME, OS_LIBRARY_DIR_NAME), 
		SSL_CERT_FILE(HOME, "etc/cert.pem"),
		JARS(HOME, "lib"),
				
		/* For command-central */
		COMMAND_CENTRAL_INSTANCES(HOME, "command-central/instances"), 

		LOGGING_CONFIG(HOME, "etc"),
		

		MONITORS(HOME, "monitors"),
		PRODUCT_BUNDLES(HOME, "catalogs/bundles"), 
		
		ADAPTER_HOME(HOME, "adapters"),
		ADAPTER_BUNDLES(ADAPTER_HOME, "catalogs/bundles"), 
		CONNECTIVITY_BUNDLES(HOME, "connectivity/bundles"),
		ADAPTER_MONITORS(ADAPTER_HOME, "monitors"),
		ADAPTER_CONFIG(ADAPTER_HOME, "config"), 
		ADAPTER_LIBRARIES(ADAPTER_HOME, OS_LIBRARY_DIR_NAME),
		
				
		EVENT_MANAGER_LICENCE(WORK_LICENSE, "RaldemexServerLicense.xml"), 

		TUTORIALS(HOME, "tutorials"), 
		SAMPLES(HOME, "samples"),
		DEMOS(HOME, "demos"), 
		DOC(HOME, "doc"),
		DOC_HTML(DOC),
		
		COMMON_VARIABLES_FILE(WORK_CONFIG, "variables.properties"), 
		
		COMMON_JDK(HOME, "../jvm/jvm"), 
		COMMON_JRE(COMMON_JDK), 
		COMMON_JRE_LIBRARIES(COMMON_JRE, OS_IS_WINDOWS?"bin": "lib"),
		COMMON_JRE_BIN(COMMON_JRE, "bin"),
		
		SME(HOME),   
		PDE(HOME),
		PDE_EXECUTABLES(EXECUTABLES), 
		PDE_MONITORS(MONITORS),
		
		EVENT_MANAGER_EXECUTABLES(EXECUTABLES),
		
		
		DASHBOARD_STUDIO(HOME),
		DASHBOARD_STUDIO_DASHBOARDS(HOME, "/etc/dashboards"),
		DASHBOARD_STUDIO_SNIPPETS_DIR(DASHBOARD_STUDIO_DASHBOARDS, "/snippets"),
		DASHBOARD_STUDIO_WORK(WORK, "/dashboards"),
		DASHBOARD_STUDIO_DEPLOY_WORK(WORK, "/dashboards_deploy"),
		DASHBOARD_EXECUTABLES(EXECUTABLES),

		
		// native libraries for Universal Messaging
		UM_NATIVE_LIB(HOME, "/../UniversalMessaging/cplus/lib/x86_64")
		
		;

		ProductPath defaultRelativeTo;
		String defaultRelativeName;

		ProductPath(ProductPath defaultRelativeTo, String defaultRelativeName) {
			this.defaultRelativeTo = defaultRelativeTo;
			this.defaultRelativeName = defaultRelativeName;
		}

		ProductPath(ProductPath defaultPath) {
			this(defaultPath, "");
		}

		ProductPath() {
			this.defaultRelativeTo = null;
			this.defaultRelativeName = null;
		}

		public String getDefaultRelativeName() {
			return defaultRelativeName;
		}

		public ProductPath getDefaultRelativeTo() {
			return defaultRelativeTo;
		}
		
		@Override
		public String toString() {
			return super.toString();
		}
	}

	/**
	 * Helper method to return the location of the SSL certificate file
	 * 
	 * @return File representing the location of the SSL Certificate file
	 */
	public File getSSLCertFile() {
		return get(ProductPath.SSL_CERT_FILE);
	}

	/**
	 * Helper method to return the entire set of paths in which to look for
	 * libraries.
	 * 
	 * Checks for JVM server vs client. The returned locations may or may not
	 * exist.
	 * 
	 * @return Set of File representing the location of libraries.
	 */
	public File[] getLibraryPaths() {
		
		// Check for JVMs in "server" subdirectory
		File libJVMDir = new File(get(ProductPath.COMMON_JRE_LIBRARIES), "server");
		if (!libJVMDir.exists() && new File(get(ProductPath.COMMON_JRE_LIBRARIES), "client").exists()) {
			// "client" subdirectory
			libJVMDir = new File(get(ProductPath.COMMON_JRE_LIBRARIES), "client");
		}
		
		if (OS_IS_WINDOWS) {
			return new File[] {
					get(ProductPath.RALDEMEX_LIBRARIES),
					new File(get(ProductPath.WORK), "lib"),
					get(ProductPath.COMMON_JRE_LIBRARIES),
					libJVMDir,
					get(ProductPath.UM_NATIVE_LIB)

			};
		} else {
			return new File[] {
					get(ProductPath.RALDEMEX_LIBRARIES),
					new File(get(ProductPath.WORK), "lib"),
					get(ProductPath.COMMON_JRE_LIBRARIES),
					libJVMDir,
					get(ProductPath.UM_NATIVE_LIB)
			};
		}
	}

	@Override
	protected String getSystemPropertyPrefix() {
		return "com.raldemex.";
	}

	@Override
	protected String getEnvVarOverridePrefix() {
		return "AP_";
	}

	@Override
	protected void initializePaths() throws IllegalArgumentException {
		if (!absolutePathMap.containsKey(ProductPath.HOME)) {
			absolutePathMap.put(ProductPath.HOME, new File(RaldemexEnv.getRaldemexHome()));
		}
		if (!absolutePathMap.containsKey(ProductPath.WORK)) {
			absolutePathMap.put(ProductPath.WORK, new File(RaldemexEnv.getRaldemexWork()));
		}
		get(ProductPath.WORK).mkdirs();
		get(ProductPath.WORK_LOGS).mkdirs();
	}

	public File getChildFile(ProductPath parent, String filename, boolean allowCreateParent) {
		File result = get(parent);
		if (result!=null && !result.exists() && allowCreateParent) {
			result.mkdirs();
		}

		if (result==null || !result.exists()) {
			result = new File(".");
			// fall through: no point throwing exception from here, as we might
			// be able to open the file relative to this shell's working directory anyway
			// (if it's actually an absolute filename)
		}
		result = new File(result, filename).getAbsoluteFile();
		return result;
	}

	/**
	 * Returns a File object representing a configuration file with the specified 
	 * filename from within the RALDEMEX_WORK/etc directory. 
	 * If such a file does not currently exist, but there is a corresponding file in 
	 * the RALDEMEX_HOME/etc directory, then a copy of that file is made. For example:
	 * <pre>
	 *	// _RALDEMEX_WORK = C:/Program Files/SoftwareAG/Raldemex
	 *	File f = ProductLocationManager.getInstance().getWorkingConfigurationFile("servicewrapper.conf");
	 *	System.out.println(f.getAbsolutePath());
	 * </pre>
	 * would print:
	 * <pre>
	 *	C:/Program Files/SoftwareAG/Raldemex/etc/servicewrapper.conf
	 * </pre>
	 * The returned file may not exist if there was no file to copy or the copy failed.
	 * <p>
	 * @param filename the name of the configuration file which can be located within the "etc" directory. 
	 * @return A File object for the appropriate configuration file in the _RALDEMEX_WORK/etc directory; never null.
	 */
	public File getWorkingConfigurationFile(String filename) {
		final Logger logger = Logger.getLogger(ProductLocationManager.class);

		// creates the RALDEMEX_WORK/etc directory if needed
		File workingPath = getChildFile(ProductPath.WORK_CONFIG, filename, true); 
		if (!workingPath.exists()) {
			File installPath = getChildFile(ProductPath.HOME_CONFIG, filename, false);
			if (installPath.exists()) {
				logger.info("getWorkingConfigurationFile: copying file from RALDEMEX_HOME/etc directory to RALDEMEX_WORK/etc: \"" + filename +"\"");
				try {
					FileUtils.copyFile(installPath, workingPath);
				} catch (IOException e) {
					logger.warn("getWorkingConfigurationFile: failed to copy file from RALDEMEX_HOME/etc/" + filename +" to RALDEMEX_WORK/etc: ",e);
				}
			} else {
				logger.info("getWorkingConfigurationFile: the file does not currently exist in either RALDEMEX_WORK/etc (or RALDEMEX_HOME/etc): \"" + filename +"\"");
			}
		}
		return workingPath;
	}
	
	/** Configures logging for the given product id. 
	 * 
	 * Logging is disabled while the log file and log4j configuration file system properties are set up, 
	 * falling back to simple logging if the log4j configuration file cannot be found. 
	 * 
	 */
	public static void configureLogging(final String logFileProductId) {
		setLoggingEnabled(false); 
		if ("log4j".equals(System.getProperty("RALDEMEX_LOG_IMPL", "log4j"))) {
			//if RALDEMEX_LOG_FILE is not set then we override to write to our RALDEMEX_WORK
			{
				String logFilename = System.getProperty("RALDEMEX_LOG_FILE", "");
				if ("".equals(logFilename)) {
					File logFile = ProductLocationManager.getInstance().getChildFile(ProductPath.WORK_LOGS, logFileProductId+".log",true);
					System.setProperty("RALDEMEX_LOG_FILE", logFile.getPath());
				}
			}
			try {
				if("".equals(System.getProperty("log4j.configurationFile", ""))) {
					System.setProperty("log4j.configurationFile", ProductLocationManager.getInstance().getChildFile(
							ProductPath.LOGGING_CONFIG, "log4j-"+logFileProductId.replace("_", "-")+".xml",false).toURI().toURL().toExternalForm());
				}
				File log4jConfigFile = new File(new URL(System.getProperty("log4j.configurationFile")).toURI()).getAbsoluteFile();
				if (!log4jConfigFile.exists()) {
					System.err.println("ERROR: Cannot find log4j configuration file: \""+log4jConfigFile.getPath()+"\"");
					System.setProperty("RALDEMEX_LOG_IMPL", "simple");
					if(System.getProperty("RALDEMEX_LOG_LEVEL")==null) System.setProperty("RALDEMEX_LOG_LEVEL", "INFO");
					System.err.println("Log output will go to "+System.getProperty("RALDEMEX_LOG_FILE")+" at "+System.getProperty("RALDEMEX_LOG_LEVEL")+" level");
				}
			} catch (MalformedURLException | URISyntaxException e) {  // doesn't change RALDEMEX_LOG_IMPL to indicate this failed
				System.err.println("ERROR: Cannot make URL for log4j configuration file: ");
				e.printStackTrace();
			}
		}
		setLoggingEnabled(true);
	}
	
	protected static ProductLocationManager instance = null;

	/** Returns the singleton instance of the product location manager (one per JVM). */
	public static ProductLocationManager getInstance() {
		if (instance == null) {
			instance = new ProductLocationManager();
		}
		return instance;
	}

	/**
	 * Sets the RALDEMEX_HOME system property to the given location, so that it can be
	 * set up-front rather than determined from the environment and system properties.
	 * If RALDEMEX_WORK is not already set, it is taken from the environment or from
	 * etc/install/raldemex-install.properties.
	 * <p>
	 * This method will change an existing value of RALDEMEX_HOME.
	 * 
	 * @param raldemexHomeLocation RALDEMEX_HOME for this Raldemex installation.
	 */
	public static void setRaldemexHome(final File raldemexHomeLocation) {
		if(raldemexHomeLocation == null) {
			return;
		}
		System.setProperty("RALDEMEX_HOME",raldemexHomeLocation.getAbsolutePath());
		
		// If RALDEMEX_WORK is not available, find it by reading raldemex-install.properties
		if (System.getProperty("RALDEMEX_WORK") == null) {
			if(System.getenv("RALDEMEX_WORK") != null) {
				System.setProperty("RALDEMEX_WORK", System.getenv("RALDEMEX_WORK"));
			} else {
				final File raldemexInstallProps = new File(raldemexHomeLocation, "etc/install/raldemex-install.properties");
				try (FileInputStream fis = new FileInputStream(raldemexInstallProps)) {
					Properties raldemexInstallProperties = new Properties();
					raldemexInstallProperties.load(fis);

					String w = raldemexInstallProperties.getProperty("RALDEMEX_WORK");
					if (w == null) {
						throw new RuntimeException("Failed to locate RALDEMEX_WORK using "+ raldemexInstallProps+": missing from file");
					}
					System.setProperty("RALDEMEX_WORK", new File(w).getAbsolutePath());
				} catch (IOException e) {
					throw new RuntimeException("Failed to locate RALDEMEX_WORK using "+ raldemexInstallProps+": "+ExceptionUtil.getMessageFromException(e), e);
				}
			}
		}
	}

	private ProductLocationManager() {
		super(ProductPath.class);
	}
	
	/** Main method, for testing or diagnostics. */ 
	public static void main(String[] args) {
		System.setProperty("RALDEMEX_LOG_IMPL", "SIMPLE");
		System.setProperty("RALDEMEX_LOG_LEVEL", "INFO");
		System.out.println(getInstance());

		System.out.println("Library paths: ");
		for (File f : getInstance().getLibraryPaths()) {
			System.out.println("   "+(f.exists()?f : f+" (*)"));
		}
	}
	

}
