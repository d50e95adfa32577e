package com.ls.pf.base.platform;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** One platform for the tests of a class. */
public abstract class PlatformTest {
	protected static Platform platform;

	@BeforeClass
	public static void startPlatform() throws Exception {
		platform = new Platform();
	}

	@AfterClass
	public static void stopPlatform() throws Exception {
		platform.stop();
	}
}
