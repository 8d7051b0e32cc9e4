/*
 * Lists the five severities, from the most verbose, TRACE, to ERROR.
 */
package biz.garrinor.logging.core;

public enum LogLevel {
	TRACE,
	DEBUG,
	INFO,
	WARN,
	ERROR;
}
