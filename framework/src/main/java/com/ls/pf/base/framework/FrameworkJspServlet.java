package com.ls.pf.base.framework;

import org.eclipse.equinox.jsp.jasper.JspServlet;
import org.osgi.framework.Bundle;

/**
 * 模块web根目录下JSP的Servlet
 */
public class FrameworkJspServlet extends JspServlet {
	private static final long serialVersionUID = 1L;

	public FrameworkJspServlet(Bundle bundle, String bundleFace) {
		super(bundle, bundleFace);
	}
}
