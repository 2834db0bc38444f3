package com.ru.ingenico.jarcus2.android;

/**
 * Версия JARCUS Android.
 */
public final class Version {
	/** major версия */
	public static final String MAJOR_VERSION = "1";
	/** minor версия */
	public static final String MINOR_VERSION = "1";
	/** статус версии */
	public static final String BUILD_STATUS = "2";
	/** номер сборки */
	public static final String BUILD_NUMBER = "b1";
	
	/**
	 * Выдает версию в формате major_version.minor_version.build_status build_number
	 */
	public static String getVersion() {
		return MAJOR_VERSION + "." + MINOR_VERSION + "." + BUILD_STATUS + " " + BUILD_NUMBER;
	}
}
