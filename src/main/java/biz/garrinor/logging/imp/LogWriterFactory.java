/*
 * Lazily creates one HybridLogWriter shared by all callers; the synchronized re-check keeps
 * concurrent first calls from building two.
 */
package biz.garrinor.logging.imp;

import biz.garrinor.logging.core.LogWriter;

public final class LogWriterFactory {
	
	private static LogWriter logWriter;
	
	private LogWriterFactory() {
		//NOP
	}
	
	private synchronized static void loadLogWriter() {
		if(logWriter==null) {
			logWriter=new HybridLogWriter();
		}
	}
	
	public static LogWriter makeLogWriter() {
		if(logWriter==null) {
			loadLogWriter();
		}
		return logWriter;
	}
}
