/*
 * Plain holder for three string settings filled by setters from the module's Spring XML.
 * HelloController reports all three, and HelloServlet shows the title.
 */
package com.ls.example.hello.web;

/** values from ${...} placeholders (META-INF/spring/hello-web.xml) */
public class HelloSettings {
	private String title;
	private String platform;
	private String secret;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPlatform() {
		return platform;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
}
