package com.rentetia.tsa.api;

import org.junit.jupiter.api.function.Executable;
import tsastub.TsaServerStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The stand-in time stamp server of stubs/, started once for the test JVM on a free loopback port.
 */
public class StandIn {

	private static TsaServerStub server;

	public static synchronized int port() throws Exception {
		if (server == null) {
			server = new TsaServerStub(0);
			Thread t = new Thread(server);
			t.setDaemon(true);
			t.start();
		}
		return server.getPort();
	}

	public static void connect() throws Exception {
		ZaTSAApi.InitServiceConnect("127.0.0.1", port());
	}

	/** Runs body with /etc/zayktsa.ini pointing at the stand-in, then puts back what was there. */
	public static void withDefaultSettings(Executable body) throws Throwable {
		Path ini = Paths.get("/etc/zayktsa.ini");
		byte[] saved = Files.exists(ini) ? Files.readAllBytes(ini) : null;
		Files.write(ini, ("HsmIp=127.0.0.1\nHsmPort=" + port() + "\n").getBytes());
		try {
			body.execute();
		} finally {
			if (saved == null) {
				Files.delete(ini);
			} else {
				Files.write(ini, saved);
			}
		}
	}
}
