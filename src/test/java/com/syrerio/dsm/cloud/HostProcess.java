package com.syrerio.dsm.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Runs a main class in a JVM of its own with the host's library on its path and both traces on, and
 * returns what the JVM and the host's library printed.
 */
public class HostProcess {

	public static List<String> run(Class<?> main, Path folder, String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 5];
		// The same java binary as this JVM, so the child gets the same runtime.
		command[0] = ProcessHandle.current().info().command().get();
		command[1] = "-Djava.library.path=" + System.getProperty("java.library.path");
		command[2] = "-cp";
		command[3] = System.getProperty("java.class.path");
		command[4] = main.getName();
		System.arraycopy(args, 0, command, 5, args.length);
		ProcessBuilder host = new ProcessBuilder(command);
		// Both traces on, so trace lines and the filter's NEUTRAL reach the output.
		host.environment().put("DSM_JAVA_TRACE", "yes");
		host.environment().put("DSM_CLOUD_CLIENT_TRACE", "yes");
		Path output = folder.resolve(main.getSimpleName() + ".out");
		// Standard error is merged into the same file, so the lines of both streams are read as
		// one list.
		host.redirectErrorStream(true).redirectOutput(output.toFile());
		assertEquals(0, host.start().waitFor());
		return Files.readAllLines(output, StandardCharsets.UTF_8);
	}
}
