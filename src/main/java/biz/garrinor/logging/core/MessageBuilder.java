/*
 * Accumulates log text by appending plain strings, slf4j-formatted patterns and stack traces in
 * call order, each method returning the builder for chaining.
 */
package biz.garrinor.logging.core;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.helpers.MessageFormatter;

public final class MessageBuilder {

	private String message;

	/**
	 * Captures the full printed stack trace, causes included, as one string.
	 */
	private static String toString(Throwable throwable) {
        final StringWriter sw = new StringWriter();
        throwable.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
	
	public MessageBuilder addThrowable(Throwable throwable) {
		if (throwable != null) {
			this.addMessage(toString(throwable));
        }
		return this;
	}
	
	public MessageBuilder addFormattedMessage(String messagePattern, Object ... params) {
		if(messagePattern!=null) {
			this.addMessage(MessageFormatter.arrayFormat(messagePattern, params).getMessage());
		}
		return this;
	}
	
	public MessageBuilder addMessage(String message) {
		// The message stays null until the first addMessage call, which turns it into an empty
		// string even when the input is null.
		if(this.message==null) {
			this.message="";
		}
		if(message!=null) {
			this.message+=message;
		}
		return this;
	}
	
	public String getMessage() {
		return message;
	}
}
