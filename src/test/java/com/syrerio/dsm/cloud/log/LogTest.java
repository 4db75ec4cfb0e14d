/*
 * Checks the project's logging in three ways: text that Log prints to stdout, which printed()
 * captures by swapping System.out; the decisions that TraceFlagFilter and ContentFilter make on
 * logback events built by event(); and the root level that CloudHandler.setRootLogLevel applies.
 */
package com.syrerio.dsm.cloud.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.syrerio.dsm.cloud.api.CloudHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * Logging without the host's library (to stdout), logback with the project's filters, and the
 * root log level the server sets.
 */
class LogTest {

	/**
	 * Runs the logging with System.out replaced by an autoflushing UTF-8 buffer, then splits what
	 * was written on the platform line separator and keeps every line except timer noise.
	 */
	private static List<String> printed(Runnable logging) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
		try {
			logging.run();
		} finally {
			// Restoring in finally means a Runnable that throws cannot leave stdout captured for
			// the tests that follow.
			System.setOut(out);
		}
		List<String> lines = new ArrayList<String>();
		for (String line : captured.toString(StandardCharsets.UTF_8).split(System.lineSeparator())) {
			if (!line.contains("Memory update: ")) { // CloudHandler's timer writes it from its own thread
				lines.add(line);
			}
		}
		return lines;
	}

	/**
	 * Builds an INFO event on the library's request logger with no arguments or throwable, so the
	 * filters judge only the message text.
	 */
	private static LoggingEvent event(String message) {
		Logger logger = (Logger) LoggerFactory.getLogger("com.amazonaws.request");
		return new LoggingEvent(Logger.class.getName(), logger, Level.INFO, message, null, null);
	}

	@Test
	void aLongTraceLineIsWrittenInNumberedParts() {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 500; i++) {
			text.append("word").append(i).append(' ');
		}
		// The text is 3890 characters long (10 words of 6, 90 of 7, 400 of 8), which the test
		// expects Log.trace to split into exactly three parts.
		List<String> lines = printed(() -> Log.trace(LogTest.class, "test", "%s", text));
		assertEquals(3, lines.size(), lines.toString());
		assertTrue(lines.get(0).startsWith("[part 1]   " + LogTest.class.getCanonicalName() + " test word0 word1"));
		assertTrue(lines.get(1).startsWith("[part 2] ") && lines.get(2).startsWith("[part 3] "));
		StringBuilder joined = new StringBuilder();
		for (String line : lines) {
			// Skips "] " after each part label and keeps the rest, so the joined parts must equal
			// the whole line with nothing lost or repeated at the cuts.
			joined.append(line.substring(line.indexOf(']') + 2));
		}
		assertEquals("  " + LogTest.class.getCanonicalName() + " test " + text, joined.toString());
	}

	@Test
	void anExceptionTextWithAPercentSignIsWrittenAsItIs() {
		// If this text were used as a format string, "%d" with no argument would make
		// String.format throw, so the text must come out unchanged.
		List<String> lines = printed(() -> Log.exception(LogTest.class, "test", new IllegalStateException("disk 100%d full")));
		assertTrue(lines.get(0).endsWith("test Exception: disk 100%d full"), lines.get(0));
	}

	@Test
	void theContentFilterDeniesXmlAndLetsPlainLinesThrough() {
		ContentFilter filter = new ContentFilter();
		assertEquals(FilterReply.DENY, filter.decide(event("Response: <Error><Code>NoSuchKey</Code></Error>")));
		assertEquals(FilterReply.NEUTRAL, filter.decide(event("Sending GET request to bucket1 with 2 parameters")));
		// Angle brackets alone are not XML, so this line must stay NEUTRAL.
		assertEquals(FilterReply.NEUTRAL, filter.decide(event("x < y and y > z")));
	}

	@Test
	void logbackCarriesTheLibrariesLoggingThroughBothFilters() {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		List<Class<?>> filters = new ArrayList<Class<?>>();
		for (Filter<?> filter : context.getLogger(Logger.ROOT_LOGGER_NAME).getAppender("CONSOLE").getCopyOfAttachedFiltersList()) {
			filters.add(filter.getClass());
		}
		// The list compares order too: TraceFlagFilter must run before ContentFilter.
		assertEquals(Arrays.asList(TraceFlagFilter.class, ContentFilter.class), filters);
		assertEquals(FilterReply.NEUTRAL, new TraceFlagFilter().decide(event("no host: trace is on")));
	}

	@Test
	void theServerSetsTheRootLogLevel() {
		Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
		CloudHandler.setRootLogLevel(SPLogLevel.ERROR.getValue());
		assertEquals(Level.ERROR, root.getLevel());
		CloudHandler.setRootLogLevel(SPLogLevel.DEBUG.getValue());
		assertEquals(Level.DEBUG, root.getLevel());
		CloudHandler.setRootLogLevel(SPLogLevel.WARN.getValue());
		// WARN is not applied, so the DEBUG level from the call before must still hold; the order
		// of these three calls matters.
		assertEquals(Level.DEBUG, root.getLevel(), "an unsupported level leaves it");
	}
}
