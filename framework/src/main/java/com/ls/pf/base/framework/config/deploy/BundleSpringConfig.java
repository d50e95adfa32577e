/*
 * Holds where a bundle's Spring configuration lives, defaulting to "/config" and replaced by the
 * trimmed text of a config-location child of the spring element.
 */
package com.ls.pf.base.framework.config.deploy;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.osgi.framework.Bundle;

public class BundleSpringConfig {
	private String configLocation = "/config" ;

	public static BundleSpringConfig createBundleSpringConfig(Element node, Bundle bundle) {
		BundleSpringConfig config = new BundleSpringConfig() ;
		List<Element> elements = node.elements();
		for(Iterator<Element> it = elements.iterator();it.hasNext();) {
			Element el = it.next() ;
			String name = el.getName().trim() ;
			
			if(name.equalsIgnoreCase("config-location")){
				// Blank text keeps the current value; with several config-location children the
				// last non-blank one wins.
				if(el.getTextTrim().length()>0) {
					config.setConfigLocation(el.getTextTrim()) ;
				}
			}
		}
		return config ;
	}
	
	public void setConfigLocation(String configLocation) {
		this.configLocation = configLocation;
	}

	public String getConfigLocation() {
		return configLocation;
	}
}
