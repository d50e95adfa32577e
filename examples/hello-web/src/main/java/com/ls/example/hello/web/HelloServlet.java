/*
 * Plain servlet that answers GET with its greeting init parameter and the title of the module's
 * helloSettings bean. The bean is looked up through the servlet's context on every request.
 */
package com.ls.example.hello.web;

import com.ls.pf.base.framework.LocateServiceFactory;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** registered by the BaseServlet bean helloServlet */
public class HelloServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HelloSettings settings = LocateServiceFactory.getBean(getServletContext(), HelloSettings.class, "helloSettings");
		response.setContentType("text/plain");
		// A missing greeting init parameter is printed as "null", for example "null from the
		// servlet: T".
		response.getWriter().print(getInitParameter("greeting") + " from the servlet: " + settings.getTitle());
	}
}
