/*
 * Adjusts the servlet bridge launcher's startup properties so Equinox runs directly from the web
 * application's WEB-INF/eclipse directory. Only the generated extension bundle is taken from the
 * platform directory copy.
 */
package com.ls.pf.base.kernel.bootstrap;

import java.io.File;
import java.util.Map;

import org.eclipse.equinox.servletbridge.FrameworkLauncher;

/**
 * 平台启动器: Equinox直接从web应用的WEB-INF/eclipse运行(安装区和bundle不复制), 配置区留在临时目录
 */
public class PlatformFrameworkLauncher extends FrameworkLauncher {
	private static final String ECLIPSE = "/WEB-INF/eclipse";

	@Override
	protected Map buildInitialPropertyMap() {
		Map map = super.buildInitialPropertyMap();
		File eclipse = new File(context.getRealPath(ECLIPSE));
		map.put("osgi.install.area", eclipse.toURI().toString());
		// The framework jar is the org.eclipse.osgi entry that searchFor returns for the plugins
		// folder under the install area, not a copy.
		map.put("osgi.framework", new File(searchFor("org.eclipse.osgi", new File(eclipse, "plugins").getPath())).toURI().toString());
		// the extension bundle (servlet API and extendedFrameworkExports) is generated in the temp copy
		File extensionBundle = new File(getPlatformDirectory(), "plugins/org.eclipse.equinox.servletbridge.extensionbundle_1.0.0.jar");
		// The extension bundle goes first, as a reference: URL, ahead of the bundle list read from
		// config.ini's own osgi.bundles property.
		map.put("osgi.bundles", "reference:" + extensionBundle.toURI() + ","
				+ loadProperties(ECLIPSE + "/configuration/config.ini").getProperty("osgi.bundles"));
		return map;
	}
}
