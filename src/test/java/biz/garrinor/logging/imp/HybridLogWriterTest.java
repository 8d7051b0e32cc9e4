package biz.garrinor.logging.imp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import biz.garrinor.logging.core.CoreLoggingException;
import biz.garrinor.logging.core.LogLevel;
import biz.garrinor.logging.core.LogWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;

public class HybridLogWriterTest {

	@After
	public void clearSettings() {
		System.clearProperty("tvlog.level");
		System.clearProperty("tvlog.mode");
		System.clearProperty("tvlog.fluentd.port");
	}
	
	private static String fileLog() throws IOException {
		return new String(Files.readAllBytes(Paths.get("logs/logs.log")), "UTF-8");
	}
	
	private static String unique(String text) {
		return text+" "+UUID.randomUUID();
	}
	
	@Test
	public void factoryHandsOutOneSharedHybridWriter() {
		LogWriter writer=LogWriterFactory.makeLogWriter();
		assertTrue(writer instanceof HybridLogWriter);
		assertSame(writer, LogWriterFactory.makeLogWriter());
	}
	
	@Test
	public void localOutputKeepsConfiguredLevelAndAbove() throws IOException {
		String info=unique("info"), warn=unique("warn"), debug=unique("debug");
		LogWriter writer=LogWriterFactory.makeLogWriter();
		writer.writeLog(LogLevel.INFO, HybridLogWriterTest.class, info);
		writer.writeLog(LogLevel.WARN, HybridLogWriterTest.class, warn);
		writer.writeLog(LogLevel.DEBUG, HybridLogWriterTest.class, debug);
		String log=fileLog();
		assertTrue(log.contains("INFO  HybridLogWriterTest:") && log.contains(info));
		assertTrue(log.contains(warn));
		assertFalse(log.contains(debug));
	}
	
	@Test
	public void levelSettingIgnoresCase() throws IOException {
		System.setProperty("tvlog.level", "debug");
		String debug=unique("debug"), trace=unique("trace");
		HybridLogWriter writer=new HybridLogWriter();
		writer.writeLog(LogLevel.DEBUG, HybridLogWriterTest.class, debug);
		writer.writeLog(LogLevel.TRACE, HybridLogWriterTest.class, trace);
		assertTrue(fileLog().contains(debug));
		assertFalse(fileLog().contains(trace));
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void unknownLevelSettingThrows() {
		System.setProperty("tvlog.level", "verbose");
		new HybridLogWriter().writeLog(LogLevel.ERROR, HybridLogWriterTest.class, "never written");
	}
	
	@Test(expected=CoreLoggingException.class)
	public void nullLevelThrows() {
		new HybridLogWriter().writeLog(null, HybridLogWriterTest.class, "never written");
	}
}
