package com.raldemex.util;

/** Resolves the RALDEMEX_WORK and RALDEMEX_HOME locations*/
@Deprecated
public class RaldemexEnv
{
	public static final String RALDEMEX_WORK = "RALDEMEX_WORK";
	public static final String RALDEMEX_HOME = "RALDEMEX_HOME";
	public static final String DEFAULT_RALDEMEX_WORK = "DEFAULT_RALDEMEX_WORK";
	
    private static String raldemex_work = null;
    private static String raldemex_home = null;
    
	/** Reads environmental variables and sets in system properties. If RALDEMEX_WORK
	 * or DEFAULT_RALDEMEX_WORK has not been set then this method will default to
	 * user.dir/raldemex-work.*/
	public static void setRaldemexEnv(){
		setRaldemexWork();
		setRaldemexHome();
	}
	
	/**Sets the system property RALDEMEX_WORK*/
	public static void setRaldemexWork(){
		raldemex_work = System.getProperty(RALDEMEX_WORK);
		if(isBlank(raldemex_work)){
			raldemex_work = System.getenv(RALDEMEX_WORK);
			if(isBlank(raldemex_work)){
				raldemex_work = System.getProperty(DEFAULT_RALDEMEX_WORK);
				if(isBlank(raldemex_work)){
					raldemex_work = System.getProperty("user.dir")+"/raldemex-work";
				}
			}
			System.setProperty(RALDEMEX_WORK, raldemex_work);
		}
	}
	
	/**Sets the system property RALDEMEX_HOME*/
	public static void setRaldemexHome(){
		raldemex_home = System.getProperty(RALDEMEX_HOME);
		if(isBlank(raldemex_home)){
			raldemex_home = System.getenv(RALDEMEX_HOME);
			if(isBlank(raldemex_home)){			
				raldemex_home = System.getProperty("user.dir");
			}
			System.setProperty(RALDEMEX_HOME, raldemex_home);
		}
	}
	
	/** Returns raldemex env variable RALDEMEX_WORK
	 * @return Systems Property RALDEMEX_WORK */
	public static String getRaldemexWork(){
		if(raldemex_work == null)
			setRaldemexWork();
		return raldemex_work;		
	}
	
	/** Returns raldemex env variable RALDEMEX_HOME
	 * @return Systems Property RALDEMEX_HOME */
	public static String getRaldemexHome(){
		if(raldemex_home == null)
			setRaldemexHome();
		return raldemex_home;		
	}
	
	private static boolean isBlank(String s){
		return s==null || s.length()==0;
	}
	
}
