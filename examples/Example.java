/*
 * Sends one message per level, DEBUG to ERROR, through the writer from LogWriterFactory, the last
 * one built by MessageBuilder.
 */
import biz.garrinor.logging.core.LogLevel;
import biz.garrinor.logging.core.LogWriter;
import biz.garrinor.logging.core.MessageBuilder;
import biz.garrinor.logging.imp.LogWriterFactory;

/**
 * Writes a few messages through the shared writer; the README shows how to run it.
 */
public class Example {

	public static void main(String[] args) {
		LogWriter writer=LogWriterFactory.makeLogWriter();
		writer.writeLog(LogLevel.DEBUG, Example.class, "a debug message");
		writer.writeLog(LogLevel.INFO, Example.class, "an info message");
		writer.writeLog(LogLevel.WARN, Example.class, "a warning");
		// Arguments fill the {} slots in order, giving "upload failed after 3 tries: " followed by
		// the exception's stack trace.
		String text=new MessageBuilder().addFormattedMessage("{} failed after {} tries: ", "upload", 3)
				.addThrowable(new IllegalStateException("disk full")).getMessage();
		writer.writeLog(LogLevel.ERROR, Example.class, text);
	}
}
