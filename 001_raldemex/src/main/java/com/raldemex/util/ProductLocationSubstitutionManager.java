package com.raldemex.util;

import java.io.BufferedReader;
import java.io.File;

import com.raldemex.util.ProductLocationManager.ProductPath;

public class ProductLocationSubstitutionManager extends StringSubstitutionManager {
	
	@SuppressWarnings("hiding")
	private static final Logger logger = Logger.getLogger(ProductLocationSubstitutionManager.class);

	/**
	 * Constructs a ProductLocationSubstitutionManager which will look up Raldemex
	 * product location variables of the form ${RALDEMEX_XYZ} where XYZ is the name
	 * of one of the {@link ProductLocationManager.ProductPath} enum values.
	 * 
	 * This will configure the ${RALDEMEX_HOME} and ${RALDEMEX_WORK} variables as well as any from
	 * getInstance().get(COMMON_VARIABLES_FILE)
	 */
	public ProductLocationSubstitutionManager() {
		this(true, ProductPath.HOME, ProductPath.WORK);
		addAlias("EVENT_MANAGER", "RALDEMEX_HOME");
		addAlias("PDE", "RALDEMEX_HOME");
		addAlias("SME", "RALDEMEX_HOME"); 
		addAlias("DASHBOARD_STUDIO", "RALDEMEX_HOME");
	}
	
	/**
	 * Constructs a ProductLocationSubstitutionManager which will look up
	 * variables of the form ${RALDEMEX_XYZ} where XYZ is the name of one of the
	 * given {@link ProductLocationManager.ProductPath} enum values.
	 * @param productPaths
	 */
	public ProductLocationSubstitutionManager(boolean includeCommonVariablesFile, ProductPath... productPaths) {
		for (ProductPath p : productPaths) {
			addVariable("RALDEMEX_"+p.name());
		}
		
		File commonVariablesFile=ProductLocationManager.getInstance().get(ProductPath.COMMON_VARIABLES_FILE);
		if(null!=commonVariablesFile && commonVariablesFile.exists()) {
			try (BufferedReader r = new BufferedReader(I18N.createReader(commonVariablesFile, true))) {
			    String line;
			    while ((line=r.readLine())!=null) {
			        line=line.trim();
			        if (line.indexOf("//") >=0) {
			            line = line.substring(0, line.indexOf("//")).trim();
			        }
			        
			        if (line.startsWith("#")) {
			            continue;
			        }
			        if (line.length()==0) {
			            continue;
			        }
			        
			        if (line.indexOf('=')<0) {
			            continue;
			        }
			        String[] data = line.split("=", 2);
			        if (data[0].startsWith("path.")) {
			            addVariable(data[0].substring("path.".length()), data[1]);
			        }
			    }
			} catch (Exception e) {
				logger.warn("ProductLocationSubstitutionManager<init>: failed to read from variables file: ", e);
			}
		}
	}
	
	@Override
	protected String lookupVariable(String variableName) throws IllegalArgumentException {
		if (variableName.startsWith("env_var:")) {
			String envVarName = variableName.substring("env_var:".length());
			return System.getenv(envVarName);
		}

		// alias-variables as ${env.FOO} for ${env_var:FOO}
		if (variableName.startsWith("env.")) {
			String envVarName = variableName.substring("env.".length());
			return System.getenv(envVarName);
		}

		
		ProductPath path = null;
		try {
			if(variableName.startsWith("RALDEMEX_")) {
				path = ProductPath.valueOf(variableName.substring("RALDEMEX_".length()));
			}
		} catch (IllegalArgumentException e) {
			path = null;
		}
		if(path!=null) {
			String result = ProductLocationManager.getInstance().getString(path, null);
			if(result==null || result.length()==0) {
				throw new IllegalArgumentException(resources.getString("ProductLocationSubstitutionManager.error.unknownPath", variableName));
			}
			return result;
		}
		
		return super.lookupVariable(variableName);
	}
	
}
