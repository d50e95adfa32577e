/*
 * Resolves Spring placeholders. When the bean factory's properties lack a key, it falls back to
 * the application and then the platform properties file under the framework context path, and it
 * decodes values marked with a prefix. Each file's contents sit in a static Properties shared by
 * all instances and the static getters. A file is read again only when its last-modified time
 * differs from the one recorded at the previous load.
 */
package com.ls.pf.base.framework.config;

import com.ls.pf.base.framework.LocateServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Properties;

import org.eclipse.gemini.blueprint.util.StringSecurityUtil;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.util.DefaultPropertiesPersister;

public class FrameworkPropertyConfigurer extends
		PropertyPlaceholderConfigurer implements Serializable {
	private static final String SECURITY_HEAD = "{3DES}";

	private static String APPLICATIONCONFIG_PATH = LocateServiceFactory.getFrameworkContextPath()+"WEB-INF/configuration/applicationconfig.properties";

	private static String PLATFORMCONFIG_PATH = LocateServiceFactory.getFrameworkContextPath()+"WEB-INF/configuration/platformconfig.properties";
    
	private static final long serialVersionUID = 6623419765521372578L;

	private static Properties applicationconfig = new Properties();

	private static Properties platformconfig = new Properties();

	private static long applicationconfigTime = -1;

	private static long platformconfigTime = -1;

	private static long sysConfigurecheckTime = -1;
	
	private static DefaultPropertiesPersister propertiesPersister = new DefaultPropertiesPersister();

	/**
	 * The decoder is built from the decimal string of serialVersionUID, so changing that constant
	 * changes what decoding is set up with.
	 */
	static StringSecurityUtil secutil = new StringSecurityUtil(serialVersionUID + "");
	
	private static String fileEncoding="UTF-8";
	public FrameworkPropertyConfigurer() {
	}

	/**
	 * Unlike resolvePlaceholder, this checks the file's time on every call, with no one-second
	 * limit.
	 */
	public static String getApplicationConfig(String placeholder) {
		checkApplicationconfig();
		return applicationconfig.getProperty(placeholder);
	}

	public static String getPlatformconfig(String placeholder) {
		checkPlatformconfig();
		return platformconfig.getProperty(placeholder);
	}

	@Override
	protected String resolvePlaceholder(String placeholder, Properties props) {
		long checkTime = System.currentTimeMillis();
		// The old check time is read once, so both fallbacks below use the same decision. Both files
		// are checked together, since the check time is shared.
		long localCheckTime = sysConfigurecheckTime;
		String propVal = super.resolvePlaceholder(placeholder, props);

		// fall back to the application and platform config files, reloaded at most once a second
		if (propVal == null) {
			// Example: with the last check at 10,000 ms and now at 10,500 ms, the difference is
			// 500, not over 1000, so the values already loaded are used without touching the disk.
			if (checkTime - localCheckTime > 1000) {
				checkApplicationconfig();
				checkPlatformconfig();
				sysConfigurecheckTime =checkTime;
			}
			propVal = applicationconfig.getProperty(placeholder);
		}

		if (propVal == null) {
			
			if (checkTime - localCheckTime > 1000) {
				checkPlatformconfig();
				sysConfigurecheckTime =checkTime;
			}
			propVal = platformconfig.getProperty(placeholder);
		}

		// A value of the form prefix plus encoded text has the prefix stripped and the rest
		// decoded, whether it came from the factory's properties or from either file.
		if (propVal != null && propVal.startsWith(SECURITY_HEAD)) {
			propVal = propVal.substring(SECURITY_HEAD.length());
			propVal = secutil.decode(propVal);
		}

		return propVal;
	}

	/**
	 * Returns the time to store for the file. A missing file reports 0, so the first call moves
	 * the stored time from -1 to 0, and later calls return at once until the file appears. Loading
	 * adds entries to props without clearing it first. On any exception the old time is returned,
	 * so the next check reads the file again.
	 */
	private static long checkConfig(String fileName, Properties props,
			long oldTime) {

		try {
			File file = new File(fileName);
			if (oldTime == file.lastModified())
				return oldTime;
			if (file.exists()) {
				System.out.println("----check config fileName changed:"+ fileName);

				InputStreamReader stream = null;
				try {
					stream = new InputStreamReader(new FileInputStream(file), fileEncoding);
					propertiesPersister.load(props, stream);
				} finally {
					if (stream != null) {
						stream.close();
					}
				}
			}
			return file.lastModified();

		} catch (Exception e) {
			e.printStackTrace();

		}
		return oldTime;
	}

	

	private static void checkPlatformconfig() {
		platformconfigTime = checkConfig(PLATFORMCONFIG_PATH, platformconfig,
				platformconfigTime);

	}

	private static void checkApplicationconfig() {

		applicationconfigTime = checkConfig(APPLICATIONCONFIG_PATH,
				applicationconfig, applicationconfigTime);

	}

	
}
