/*
 * Maps module type names to the int codes stored in BundleConfig's type field.
 */
package com.ls.pf.base.framework.config.deploy;

public abstract class BundleType{
	public static int FULLMODULE = 0 ;
	public static int WEBMODULE = 1 ;
	public static int APPMODULE = 2 ;
	public static int RESOURCEMODULE = 3 ;

	
	/**
	 * Comparison ignores case, and null, blank or unknown text falls back to FULLMODULE;
	 * "webmodule" gives 1.
	 */
	protected static int parseType(String type) {
		if("FULLMODULE".equalsIgnoreCase(type)) {
			return FULLMODULE ;
		}else if("WEBMODULE".equalsIgnoreCase(type)) {
			return WEBMODULE ;
		}else if("APPMODULE".equalsIgnoreCase(type)) {
			return APPMODULE ;
		}else if("RESOURCEMODULE".equalsIgnoreCase(type)) {
			return RESOURCEMODULE ;
		}else {
			return FULLMODULE ;
		}
	}
	
}
