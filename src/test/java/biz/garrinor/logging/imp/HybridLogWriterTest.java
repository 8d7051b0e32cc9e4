/*
 * Checks HybridLogWriter by its effects: lines in logs/logs.log, exceptions for bad settings, and
 * msgpack events read from a local socket. Settings are tvlog.* system properties that
 * clearSettings removes after each test; log searches use UUID-tagged text so only this run's
 * lines match.
 */
package biz.garrinor.logging.imp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import biz.garrinor.logging.core.CoreLoggingException;
import biz.garrinor.logging.core.LogLevel;
import biz.garrinor.logging.core.LogWriter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.msgpack.MessagePack;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.ValueFactory;

public class HybridLogWriterTest {

	@After
	public void clearSettings() {
		System.clearProperty("tvlog.level");
		System.clearProperty("tvlog.mode");
		System.clearProperty("tvlog.fluentd.port");
	}
	
	/**
	 * Resolved against the working directory and read whole as UTF-8.
	 */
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
		assertTrue(log.contains(info));
		assertTrue(log.contains(warn));
		// With tvlog.level unset, the default threshold keeps INFO and WARN but drops DEBUG.
		assertFalse(log.contains(debug));
	}
	
	@Test
	public void levelSettingIgnoresCase() throws IOException {
		System.setProperty("tvlog.level", "debug");
		String debug=unique("debug"), trace=unique("trace");
		// A fresh writer rather than the shared factory one, so the lowercase "debug" just set is
		// applied: DEBUG passes, TRACE does not.
		HybridLogWriter writer=new HybridLogWriter();
		writer.writeLog(LogLevel.DEBUG, HybridLogWriterTest.class, debug);
		writer.writeLog(LogLevel.TRACE, HybridLogWriterTest.class, trace);
		String log=fileLog();
		assertTrue(log.contains(debug));
		assertFalse(log.contains(trace));
	}
	
	@Test(expected=IllegalArgumentException.class)
	public void unknownLevelSettingThrows() {
		System.setProperty("tvlog.level", "verbose");
		// An unrecognised level name ends in IllegalArgumentException, so nothing is written.
		new HybridLogWriter().writeLog(LogLevel.ERROR, HybridLogWriterTest.class, "never written");
	}
	
	@Test(expected=CoreLoggingException.class)
	public void nullLevelThrows() {
		new HybridLogWriter().writeLog(null, HybridLogWriterTest.class, "never written");
	}
	
	/**
	 * A missing key gives null from get, so asRawValue then throws NullPointerException.
	 */
	private static String field(MapValue record, String key) {
		return record.get(ValueFactory.createRawValue(key)).asRawValue().getString();
	}
	
	@Test
	public void remoteOutputSendsOneEventToFluentd() throws IOException {
		// Port 0 lets the system choose a free port; the loopback address keeps the receiver
		// local.
		try(ServerSocket receiver=new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("tvlog.mode", "remote");
			System.setProperty("tvlog.fluentd.port", String.valueOf(receiver.getLocalPort()));
			new HybridLogWriter().writeLog(LogLevel.WARN, HybridLogWriterTest.class, "sent away");
			// These timeouts fail the test after ten seconds if the writer never connects or
			// sends, instead of hanging.
			receiver.setSoTimeout(10000);
			try(Socket socket=receiver.accept()) {
				socket.setSoTimeout(10000);
				ArrayValue event=new MessagePack().createUnpacker(socket.getInputStream()).readValue().asArrayValue();
				assertEquals("td.es", event.get(0).asRawValue().getString());
				// Time is in whole seconds; the delta of 60 allows up to a minute between sending
				// and checking.
				assertEquals(System.currentTimeMillis()/1000, event.get(1).asIntegerValue().getLong(), 60);
				MapValue record=event.get(2).asMapValue();
				assertEquals("WARN", field(record, "LEVEL"));
				assertEquals(HybridLogWriterTest.class.getName(), field(record, "CLASS"));
				assertEquals("sent away", field(record, "TEXT"));
			}
		}
	}
	
	@Test
	public void remoteFailureWarnsThenWritesTextLocally() throws IOException {
		System.setProperty("tvlog.mode", "remote");
		// A non-numeric port makes the remote write fail with NumberFormatException, which
		// triggers the local fallback.
		System.setProperty("tvlog.fluentd.port", "not-a-port");
		String text=unique("fallback");
		new HybridLogWriter().writeLog(LogLevel.ERROR, HybridLogWriterTest.class, text);
		String log=fileLog();
		int fallback=log.indexOf("***** "+text);
		// Searches backwards from the "***** " fallback line, so it finds the warning logged just
		// before it; if the fallback line is missing, both indexes are -1 and the assertion fails.
		int warn=log.lastIndexOf("WARN  HybridLogWriter:", fallback);
		assertTrue(warn>=0);
		assertTrue(log.substring(warn, fallback).contains("Exception trying to write in remote...java.lang.NumberFormatException"));
	}
}
