package com.raldemex.util;

import java.io.File;

/**
 * Supported file extensions for Raldemex files
 */
public enum RaldemexFileExtension {
	/**
	 * A monitor script file that ends in ".mon"
	 */
	MONITORSCRIPT("mon"), 
	/**
	 * A jmon file, which is a jar with a specific manifest format meant for transporting monitorscripts
	 */
	JMON("jar"), 
	/**
	 * An event type file with ".evt" extension
	 */
	EVENT_FILE("evt"),
	/**
	 * A digital event type file with ".apamades" extension
	 */
	DIGITAL_EVENT_FILE("apamades"),
	/**
	 * A correlator deployment package with ".cdp" extension
	 */
	CORRELATOR_DEPLOYMENT_PACKAGE("cdp"),
	
	/**
	 * A file that lists said files that the user has created
	 * with ".txt" extension
	 */
	INITIALIZATION_FILES_LIST("txt"),
	
	/**
	 * A file that lists routing information with ".routing.txt" extension
	 */
	ROUTING_CONFIG("routing.txt"),
	
	/**
	 * An adapter config file with ".xml" extension
	 */
	ADAPTER_CONFIG("xml"),
	
	/**
	 * A properties type file with ".properties" extension
	 */
	PROPERTIES("properties"),

	/**
	 * A comma separated values file with ".csv" extension 
	 */
	COMMA_SEPARATED_VALUES("csv"),
	
	/**
	 * A package deploy file with ".deploy" extension
	 */
	DEPLOY("deploy"),

	/**
	 * A cql query file with ".qry" extension
	 */
	QUERY_FILE("qry"),
	
	/**
	 * A YAML model driven connectivity file with ".yaml" extension
	 */
	USER_DEFINED_CONNECTIVITY("yaml"),
	
	/**
	 * A YAML file with ".yaml" extension
	 */
	YAML_FILE("yaml"),
	
	/**
	 * Docker file utilized for docker deployments
	 */
	DOCKER_FILE("Dockerfile"),
	
	/**
	 * If we do not know this file, we simply do not know what to do with it.
	 */
	UNKNOWN(null);
	
	/**
	 * The file extension for the format
	 */
	private final String extension;
	
	private RaldemexFileExtension(String extension){
		this.extension = extension;
	}
	
	/**
	 * Returns the file extension related with this enumeration
	 * @return The file extension for this file format
	 */
	public String getExtension() {
		return extension;
	}

	/**
	 * Checks whether a file is of this type
	 * @param file File to check the extension of, the check is case insensitive
	 * @return true iff the file's name ends with this string
	 */
	public boolean isExtensionOf(File file) {
		return file !=null &&  file.getName().toLowerCase().endsWith("."+extension.toLowerCase());
	}
	
	/**
	 * Get the extension of the file
	 * @param f File to get the extension of
	 * @return The RaldemexFileExtension of the file
	 */
	public static RaldemexFileExtension getExtensionOf(File f) {
		RaldemexFileExtension result = RaldemexFileExtension.UNKNOWN;
		// the longest matching extension wins, so "x.routing.txt" is a ROUTING_CONFIG and not a "txt" file
		for(RaldemexFileExtension e : values()) {
			if (e!=RaldemexFileExtension.UNKNOWN && e.isExtensionOf(f)
					&& (result==RaldemexFileExtension.UNKNOWN || e.extension.length() > result.extension.length())) {
				result = e;
			}
		}
		return result;
	}
}
