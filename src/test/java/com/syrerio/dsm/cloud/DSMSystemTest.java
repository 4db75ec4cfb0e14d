/*
 * Tests the DSMSystem utilities by calling them directly in this JVM. The trust-store tests build
 * an empty keystore in a temporary folder to act as the JVM's cacerts, create certificates with
 * the JDK's keytool, and check both the trust store that loadJavaCertificates writes and the
 * system property it sets. The property is cleared after each test because a property that is
 * already set changes the method's result.
 */
package com.syrerio.dsm.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrerio.dsm.cloud.api.CloudHandler;
import com.syrerio.dsm.cloud.api.ReturnCode;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JVM utilities the server calls.
 */
class DSMSystemTest {

	@TempDir
	Path home;

	/**
	 * Without this, the property set by one test would make loadJavaCertificates in the next test
	 * return 1 and skip its work.
	 */
	@AfterEach
	void clearTheTrustStore() {
		System.clearProperty("javax.net.ssl.trustStore");
	}

	/** A Java keystore with no entries, as the JVM's cacerts would be, with its usual password. */
	private String javaKeystore() throws Exception {
		// load(null, null) starts an empty store; it is saved with the same password the written
		// trust store is opened with further down.
		KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		keystore.load(null, null);
		Path file = home.resolve("java-cacerts");
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			keystore.store(out, "changeit".toCharArray());
		}
		return file.toString();
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		// Runs keytool from the running JDK's java.home, so no keytool on the PATH is needed; a
		// non-zero exit fails the test.
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@Test
	void loadsTheInstanceCertificatesIntoANewTrustStore() throws Exception {
		Path certs = Files.createDirectory(home.resolve("certs"));
		Path keys = home.resolve("keys.p12");
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=server.test", "-keystore", keys.toString(), "-storepass", "secret1");
		keytool("-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-dname", "CN=ca.test", "-keystore", keys.toString(), "-storepass", "secret1");
		Path pem = certs.resolve("server.pem");
		keytool("-exportcert", "-rfc", "-alias", "server", "-keystore", keys.toString(), "-storepass", "secret1", "-file", pem.toString());
		Path ca = home.resolve("ca.pem");
		keytool("-exportcert", "-rfc", "-alias", "ca", "-keystore", keys.toString(), "-storepass", "secret1", "-file", ca.toString());
		// The server's PEM file now holds two certificates, the server's and then the CA's, which
		// is why the trust store must end up with 2 entries.
		Files.write(pem, Files.readAllBytes(ca), StandardOpenOption.APPEND);

		// The instance home is passed with a trailing slash, and the trust store is expected as
		// the cacerts file inside it.
		String instanceHome = home.toString() + "/";
		assertEquals(0, DSMSystem.loadJavaCertificates(javaKeystore(), instanceHome));
		Path trustStore = home.resolve("cacerts");
		assertEquals(trustStore.toString(), System.getProperty("javax.net.ssl.trustStore"));
		KeyStore loaded = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(trustStore.toFile())) {
			loaded.load(in, "changeit".toCharArray());
		}
		assertTrue(loaded.containsAlias(pem.toString()), "the certificate's alias is its file");
		assertEquals(2, loaded.size(), "both certificates of the file");
		// A second call sees javax.net.ssl.trustStore already set and returns 1 without loading
		// anything.
		assertEquals(1, DSMSystem.loadJavaCertificates(javaKeystore(), instanceHome), "skipped once the trust store is set");
	}

	@Test
	void withNoCertsFolderTheTrustStoreHasTheJavaCertificatesOnly() throws Exception {
		// With no certs folder the result is 2, yet a cacerts file is still written.
		assertEquals(2, DSMSystem.loadJavaCertificates(javaKeystore(), home.toString() + "/"));
		assertTrue(Files.exists(home.resolve("cacerts")));
	}

	@Test
	void readsAnIntegerFromTheEnvironment() {
		// Expects the test environment to set this variable to 4711; an unset variable and one
		// holding a URI rather than a number both give the default 5.
		assertEquals(4711, DSMSystem.getIntEnvVar("DSM_CANCEL_UPLOAD_ADDRESS", 5));
		assertEquals(5, DSMSystem.getIntEnvVar("NO_SUCH_VARIABLE", 5));
		assertEquals(5, DSMSystem.getIntEnvVar("STORAGE_EMULATOR_HOST", 5), "not a number");
	}

	@Test
	void describesTheJvm() {
		assertTrue(DSMSystem.getJVMInfo().contains("Version:         " + System.getProperty("java.version")));
		assertTrue(DSMSystem.getJVMThreads().contains("Thread Id: " + Thread.currentThread().getId() + ", " + Thread.currentThread().getName()));
		// On a JDK without IBMJCEPlus, adding the provider fails with InternalError.
		assertEquals(ReturnCode.InternalError.getValue(), DSMSystem.addSecurityProvider(), "IBMJCEPlus is not on this JDK");
		assertEquals(ReturnCode.Success.getValue(), CloudHandler.cleanupJVMEnvironment());
	}
}
