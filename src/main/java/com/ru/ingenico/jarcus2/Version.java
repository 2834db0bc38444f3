/*
 * getVersion joins the constants as major.minor.status, a space, then 'b' and the build number,
 * giving "1.1.2 b9".
 */
package com.ru.ingenico.jarcus2;

public final class Version {
	public static final String MAJOR_VERSION = "1";
	public static final String MINOR_VERSION = "1";
	public static final String BUILD_STATUS = "2";
	public static final String BUILD_NUMBER = "9";
	public static String getVersion() {
		return MAJOR_VERSION + '.' +
			   MINOR_VERSION + '.' +
		       BUILD_STATUS + ' ' +
			   'b' +
		       BUILD_NUMBER;
	}
}
