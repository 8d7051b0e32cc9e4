/*
 * Looks up Java system properties, returning the default for an unset key; its private constructor
 * blocks instances.
 */
package biz.garrinor.logging.core;

/**
 * Reads the settings from the Java system properties, e.g. -Dtvlog.level=debug.
 */
public final class ConfigurationManager {

	private ConfigurationManager() {
		//NOP
	}
	
	public static String getProperty(String key,String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
