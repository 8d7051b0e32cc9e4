/*
 * Tests MessageBuilder's chained calls: filling placeholders with a throwable's stack trace
 * appended, and what each add method yields for null input.
 */
package biz.garrinor.logging.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageBuilderTest {

	@Test
	public void fillsPlaceholdersInOrderAndAppendsStackTrace() {
		String message=new MessageBuilder().addFormattedMessage("{} of {}: ", 1, "two")
				.addThrowable(new IllegalStateException("broken")).getMessage();
		assertTrue(message, message.startsWith("1 of two: java.lang.IllegalStateException: broken"));
		assertTrue(message, message.contains("\tat biz.garrinor.logging.core.MessageBuilderTest"));
	}
	
	@Test
	public void nullArgumentsAsDocumented() {
		// A null throwable or null template leaves getMessage() null, while a null plain message
		// adds nothing, giving empty text alone or leaving "a" unchanged.
		assertNull(new MessageBuilder().addThrowable(null).getMessage());
		assertNull(new MessageBuilder().addFormattedMessage(null, 1).getMessage());
		assertEquals("", new MessageBuilder().addMessage(null).getMessage());
		assertEquals("a", new MessageBuilder().addMessage("a").addMessage(null).getMessage());
	}
}
