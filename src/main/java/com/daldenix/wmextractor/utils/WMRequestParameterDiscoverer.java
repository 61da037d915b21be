package com.daldenix.wmextractor.utils;

import com.brsanthu.googleanalytics.discovery.DefaultRequestParameterDiscoverer;
import com.daldenix.wmextractor.ui.App;

import org.apache.commons.lang3.SystemUtils;

/**
 * Analytics parameter discoverer that sends this program's own user agent.
 */
public class WMRequestParameterDiscoverer extends DefaultRequestParameterDiscoverer {

	@Override
	protected String getUserAgentString() {
		return buildUserAgentString();
	}

	/**
	 * For example "wmextractor/1.2 (Linux 6.1; amd64) Java/17.0.15".
	 */
	public static String buildUserAgentString() {
		// Built on every call; the system values come from the running JVM.
		return Constants.SHORT_NAME + "/" + App.getRelease() + " (" + SystemUtils.OS_NAME + " " + SystemUtils.OS_VERSION + "; "
				+ SystemUtils.OS_ARCH + ") Java/" + SystemUtils.JAVA_VERSION;
	}
}
