/*
 * Checks that logging, messages, options and statistics go through the host's library. The library
 * is loaded into this JVM for the option calls, while main runs once in a separate JVM through
 * HostProcess with both traces on. The tests then look for the lines that JVM printed.
 */
package com.syrerio.dsm.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.qos.logback.core.spi.FilterReply;

import com.syrerio.dsm.cloud.api.CloudHandler;
import com.syrerio.dsm.cloud.log.Log;
import com.syrerio.dsm.cloud.log.Message;
import com.syrerio.dsm.cloud.log.TraceFlagFilter;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's callbacks, answered by the host's library (stubs/native) as the server loads it.
 */
class HostCallbacksTest {

	static {
		// Loaded before any test runs, so that DSMSystem's option calls in this JVM are answered
		// by the library.
		System.loadLibrary("dsmhost");
	}

	private static List<String> hostOutput;

	/** What a JVM with the host's library loaded prints: see main. */
	@BeforeAll
	static void runAHost(@TempDir Path folder) throws IOException, InterruptedException {
		// The folder's file URI becomes args[0], the base folder of the file cloud that main
		// connects to.
		hostOutput = HostProcess.run(HostCallbacksTest.class, folder, folder.toUri().toString());
	}

	public static void main(String[] args) throws InterruptedException {
		Log.trace(HostCallbacksTest.class, "main", "a trace line");
		Log.ffdc(new HostCallbacksTest(), "main", "an FFDC");
		Log.writeMsg(Message.SD_CLOUD_READCACHE_NO_DIR, new String[] { "/no/such/dir", "7" });
		System.out.println("[filter] " + new TraceFlagFilter().decide(null));
		CloudHandler handler = new CloudHandler();
		handler.connect("file", args[0], "id", "password");
		// Read-cache id 7 is the id the statistics line must carry.
		handler.updateReadCache(7, 0, null);
		// Drops the only reference to the handler and runs collection and finalization five times,
		// 100 ms apart, before exiting, so that any work done when the handler is collected
		// happens before the output is read.
		handler = null;
		for (int i = 0; i < 5; i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(100);
		}
		System.exit(0);
	}

	@Test
	void optionsReachDSMSystem() {
		// Option values come from the library: this option is answered with 0, and unknown names
		// get their default.
		assertEquals(0, DSMSystem.getIntOption("CloudRetryAfterFailure", 60));
		assertEquals(60, DSMSystem.getIntOption("NoSuchOption", 60));
		assertTrue(DSMSystem.getBooleanOption("NoSuchOption", true));
		assertEquals("kept", DSMSystem.getStringOption("NoSuchOption", "kept"));
	}

	@Test
	void traceFFDCAndMessagesReachTheHost() {
		assertTrue(hostOutput.contains("[trace]   " + HostCallbacksTest.class.getCanonicalName() + " main a trace line"), hostOutput.toString());
		assertTrue(hostOutput.contains("[ffdc] " + HostCallbacksTest.class.getName() + " main an FFDC"), hostOutput.toString());
		assertTrue(hostOutput.contains("[message 4187] /no/such/dir 7"), hostOutput.toString());
	}

	@Test
	void theTraceFlagFilterFollowsTheHostsFlag() {
		assertEquals(FilterReply.DENY, new TraceFlagFilter().decide(null), "cloud client trace is off here");
		assertTrue(hostOutput.contains("[filter] NEUTRAL"), "and on in the host: " + hostOutput);
	}

	@Test
	void statisticsReachTheHost() {
		// Exactly nine numbers must follow id=7.
		assertTrue(hostOutput.stream().anyMatch(line -> line.matches("\\[cloud stats id=7\\]( \\d+){9}")), hostOutput.toString());
	}
}
