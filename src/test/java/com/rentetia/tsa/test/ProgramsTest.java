package com.rentetia.tsa.test;

import com.rentetia.tsa.api.StandIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import tsastub.TsaServerStub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.net.BindException;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/**
 * The console programs as a user runs them, with the default settings file pointing at the
 * stand-in.
 */
class ProgramsTest {

	/** Runs main with one typed line a read and returns what it printed. */
	static String run(Executable main, String... lines) throws Throwable {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setIn(new SequenceInputStream(Collections.enumeration(Arrays.stream(lines)
				.map(line -> new ByteArrayInputStream((line + "\n").getBytes())).collect(Collectors.toList()))));
		System.setOut(new PrintStream(printed, true));
		try {
			StandIn.withDefaultSettings(main);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void tsaTestMenuRunsEachCall() throws Throwable {
		// menu 5 with no sm2_tsa_ok.crt in the working directory goes on without it
		String printed = run(() -> TSATest.main(new String[0]), "0", "2", "4", "5", "10", "1", "Q");
		for (String ok : new String[] { "STF_InitEnvironment OK", "STF_CreateTSResponse_Ex OK",
				"STF_CreateTSResponse OK", "STF_VerifyTSValidity_Data OK", "STF_ClearEnvironment OK" }) {
			assertTrue(printed.contains("==========>" + ok), ok);
		}
	}

	@Test
	void speedTestPrintsItsRate() throws Throwable {
		// a shorter answer after a longer one
		String printed = run(() -> speedTestTsa.main(new String[0]), "6", "100", "1");
		assertTrue(printed.contains("Run Time: "), printed);
		assertFalse(printed.contains("Err"), printed);
		// 7 is no call: 2200 threads of 1000 empty loops, over 2^31 / 1000 calls in all
		printed = run(() -> speedTestTsa.main(new String[0]), "7", "2200", "1000");
		Matcher rate = Pattern.compile("Run Time: (\\d+) ms, (-?\\d+) tps").matcher(printed);
		assertTrue(rate.find(), printed);
		assertEquals(2200000000L / Long.parseLong(rate.group(1)), Long.parseLong(rate.group(2)));
	}

	@Test
	void multiThreadTestRunsAgainstTheGivenAddress() throws Throwable {
		TsaServerStub server;
		try {
			server = new TsaServerStub(13559);
		} catch (BindException e) {
			assumeTrue(false, "port 13559 is taken");
			return;
		}
		new Thread(server).start();
		System.setProperty("com.rentetia.svs.HsmIp", "127.0.0.1");
		try {
			String printed = run(() -> MultiThreadTest.main(new String[0]));
			assertTrue(printed.contains("STF_InitEnvironment OK"), printed);
			assertTrue(printed.endsWith("Test end.\n"), printed);
			assertFalse(printed.contains("Err") || printed.contains("err"), printed);
		} finally {
			System.clearProperty("com.rentetia.svs.HsmIp");
			server.close();
		}
	}
}
