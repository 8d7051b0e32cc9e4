/*
 * Contract for sinks that take a level, source class and text per call.
 */
package biz.garrinor.logging.core;

public interface LogWriter {

	public void writeLog(LogLevel level,Class clazz, String text);
	
}
