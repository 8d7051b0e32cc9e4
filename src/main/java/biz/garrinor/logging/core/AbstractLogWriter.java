/*
 * Gives subclasses a numeric rank per log level, ERROR lowest and TRACE highest, for filtering
 * against a configured threshold.
 */
package biz.garrinor.logging.core;

import java.util.EnumMap;

public abstract class AbstractLogWriter implements LogWriter {

	private static final EnumMap<LogLevel,Integer> INDEXES=new EnumMap<LogLevel,Integer>(LogLevel.class);
	
	static {
		INDEXES.put(LogLevel.TRACE, 50);
		INDEXES.put(LogLevel.DEBUG, 40);
		INDEXES.put(LogLevel.INFO, 30);
		INDEXES.put(LogLevel.WARN, 20);
		INDEXES.put(LogLevel.ERROR, 10);
	}
	
	protected boolean shouldLog(int configured,int current) {
		// Example: configured INFO (30) lets WARN (20) through but drops DEBUG (40).
		return current<=configured;
	}
	
	protected int getIndexLevel(LogLevel level) {
		Integer index=INDEXES.get(level);
		if(index==null) {
			throw new CoreLoggingException("level does not supported");
		}
		return index.intValue();
	}
}
