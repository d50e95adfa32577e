/*
 * Name of the per-bundle deployment file read by BundleConfig.
 */
package com.ls.pf.base.framework.config.deploy;

public class Constants {
	public static String BUNDLE_CONFIG_FILE = "config.xml" ;
}
