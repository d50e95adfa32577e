/*
 * Builds a bundle's deployment settings by reading config.xml from the OSGi bundle with dom4j over
 * a Xerces parser. createBundleConfig starts from defaults and, when the root is module-config,
 * reads the type, autostart, web and spring children, handing the last two to BundleWebConfig and
 * BundleSpringConfig, then marks the result available. When the file is absent or the root has
 * another name, the defaults come back with available false.
 */
package com.ls.pf.base.framework.config.deploy;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.parsers.SAXParser;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.gemini.blueprint.io.OsgiBundleResourceLoader;
import org.osgi.framework.Bundle;
import org.springframework.core.io.Resource;
import org.xml.sax.SAXException;

public class BundleConfig {
	
	/**
	 * Set true only when config.xml exists and its root is module-config, so callers can tell
	 * parsed settings from plain defaults.
	 */
	private boolean available = false;
	private int type = BundleType.FULLMODULE;
	private boolean autostart = false ; //是否自动启动
	/**
	 * A plain constructor leaves every web field null; only createBundleWebConfig fills defaults,
	 * so a bundle whose config.xml has no web element keeps null context path, web root and
	 * extensions here.
	 */
	private BundleWebConfig webConfig = new BundleWebConfig() ;
	private BundleSpringConfig springConfig = new BundleSpringConfig() ;
	
	public static BundleConfig createBundleConfig(Bundle bundle) throws DocumentException, IOException {
		BundleConfig config = new BundleConfig() ;
		SAXReader saxReader = new SAXReader();
		SAXParser saxParser = new SAXParser();
		// Turning these features off stops the parser fetching external entities or DTDs named in
		// config.xml; a SAXException from an unsupported feature is swallowed and that feature
		// keeps its default.
		try {
			//不解析外部实体和外部DTD
			saxParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			//解析器不支持该特性时保持默认设置
		}

		saxReader.setXMLReader(saxParser);
		
		OsgiBundleResourceLoader loader = new OsgiBundleResourceLoader(bundle) ;
		// Resolved against the bundle's own content, so each bundle reads its own config.xml.
		Resource configFile = loader.getResource(Constants.BUNDLE_CONFIG_FILE) ;
		if(configFile.exists()){
			System.out.println("解析bundle:" + bundle.getSymbolicName() + "的" + "config.xml") ;
			Document doc = saxReader.read(configFile.getInputStream()) ;
			Element root = doc.getRootElement() ;  
			// Matched ignoring case; any other root leaves the defaults with available false.
			if(root.getName().equalsIgnoreCase("module-config")) {
				List<Element> elements = root.elements(); 
				// Children are matched ignoring case and unknown ones are skipped; a repeated
				// element overrides the earlier one because the loop assigns in document order.
				for(Iterator<Element> it = elements.iterator();it.hasNext();) {
					Element child = it.next() ;
					String node = child.getName() ;
					if(node.equalsIgnoreCase("type")){
						config.type = BundleType.parseType(child.getTextTrim()) ;
					}else if(node.equalsIgnoreCase("autostart")) {
						// Only "true" in any case gives true; anything else, including empty text,
						// gives false.
						config.autostart = Boolean.parseBoolean(child.getTextTrim()) ;
					}else if(node.equalsIgnoreCase("web")) {
						config.setWebConfig(BundleWebConfig.createBundleWebConfig(child, bundle)) ;
					}else if(node.equalsIgnoreCase("spring")) {
						config.setSpringConfig(BundleSpringConfig.createBundleSpringConfig(child, bundle)) ;
					}
				}
				config.available = true ;
			}
		}
		return config ;
	}
	
	public void setAutostart(boolean autostart) {
		this.autostart = autostart;
	}


	public boolean isAutostart() {
		return autostart;
	}


	public void setType(int type) {
		this.type = type;
	}


	public int getType() {
		return type;
	}


	public void setAvailable(boolean available) {
		this.available = available;
	}


	public boolean isAvailable() {
		return available;
	}

	public void setWebConfig(BundleWebConfig webConfig) {
		this.webConfig = webConfig;
	}

	public BundleWebConfig getWebConfig() {
		return webConfig;
	}

	public void setSpringConfig(BundleSpringConfig springConfig) {
		this.springConfig = springConfig;
	}

	public BundleSpringConfig getSpringConfig() {
		return springConfig;
	}
}
