/*
 * Tests the ZaTSAApi calls against the server that StandIn starts. It covers connecting by address
 * list and by settings file, issuing and clearing handles, building requests and responses,
 * verifying them, reading token details, exporting and looking up certificates, and how parameter,
 * decode and connection failures are reported on the handle. Helpers re-read the returned bytes
 * with Bouncy Castle's TSP classes and the JDK's digests, so the checks do not depend on the API's
 * own parsing. The last two tests start their own loopback servers to cause connection faults and
 * watch Global.hsmSocketQueue[0], whose size the tests tie to ConnectCount and Global.SOCKETNUM.
 */
package com.rentetia.tsa.api;

import com.rentetia.tsa.api.exception.ZAYKException;
import com.rentetia.tsa.api.provider.Global;
import com.rentetia.tsa.api.socketMessage.SocketPackageDecode;
import com.rentetia.tsa.util.ConstTSAErr;
import com.rentetia.tsa.util.ConstUtil;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

class ZaTSAApiTest {

	static final byte[] DATA = "test".getBytes();

	final TSHandle handle = new TSHandle();

	@BeforeEach
	void connect() throws Exception {
		// The connection tests point the API at other ports, so each test reconnects to StandIn
		// before asking for a new environment.
		StandIn.connect();
		assertEquals(0, ZaTSAApi.STF_InitEnvironment(handle));
	}

	/**
	 * Uses the JDK's default provider, so the expected digests do not come from the API being
	 * tested.
	 */
	static byte[] digest(String alg, byte[] data) throws Exception {
		return MessageDigest.getInstance(alg).digest(data);
	}

	/**
	 * Fails the test unless the response status is 0; a byte array that is not a TSP response
	 * throws in the constructor.
	 */
	static TimeStampToken token(byte[] response) throws Exception {
		TimeStampResponse resp = new TimeStampResponse(response);
		assertEquals(0, resp.getStatus());
		return resp.getTimeStampToken();
	}

	/**
	 * Picks the certificate in the token's store that matches its signer id; next() throws when
	 * the token carries none, so it is only used on response(1) tokens, whose request asks for the
	 * certificate.
	 */
	static X509CertificateHolder signer(TimeStampToken token) {
		return (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
	}

	static String rdn(X509CertificateHolder cert, ASN1ObjectIdentifier type) {
		// Takes the first RDN of that type; index 0 throws when the subject lacks the attribute,
		// which fails the test.
		return IETFUtils.valueToString(cert.getSubject().getRDNs(type)[0].getFirst().getValue());
	}

	/** A request and a response as the programs make them: SHA-1, SHA1withRSA. */
	byte[] response(int reqType) {
		byte[] request = ZaTSAApi.STF_CreateTSRequest(handle, DATA, reqType, "".getBytes(), 2);
		// The request bytes go to the server unchanged, with sign algorithm id 65538, which every
		// verify call below repeats.
		return ZaTSAApi.STF_CreateTSResponse(handle, request, 65538);
	}

	/** A loopback server that hands each connection it accepts to answer. */
	static int server(Consumer<Socket> answer) throws IOException {
		// Port 0 lets the system pick a free port, which the caller reads from the return value.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			try (server) {
				// Serves at most 100 connections and then closes; an IOException from accept or
				// close ends the thread quietly, and the daemon flag keeps it from holding the JVM
				// open.
				for (int i = 0; i < 100; i++) {
					answer.accept(server.accept());
				}
			} catch (IOException e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return server.getLocalPort();
	}

	@Test
	void connectsByAddressListAndBySettingsFileInBothKeyStyles(@TempDir Path dir) throws Exception {
		// The host argument can be a comma-separated list, here the same address twice.
		assertEquals(0, ZaTSAApi.InitServiceConnect("127.0.0.1,127.0.0.1", StandIn.port()));
		assertNotNull(ZaTSAApi.STF_GetCurTime(handle));
		// The settings file is read both with plain keys and with keys prefixed by
		// "com.rentetia.svs."; ConnectCount=301 must give a first socket queue of 301, and the
		// prefix is the failure message.
		for (String prefix : new String[] { "", "com.rentetia.svs." }) {
			Path ini = dir.resolve("tsa.ini");
			Files.write(ini, (prefix + "HsmIp=127.0.0.1\n" + prefix + "HsmPort=" + StandIn.port() + "\n"
					+ prefix + "ConnectCount=301\n").getBytes());
			assertEquals(0, ZaTSAApi.InitServiceConnect(ini.toString()));
			assertNotNull(ZaTSAApi.STF_GetCurTime(handle), prefix);
			assertEquals(301, Global.hsmSocketQueue[0].size(), prefix);
		}
	}

	@Test
	void environmentIsIssuedAndCleared() {
		TSHandle other = new TSHandle();
		assertEquals(0, ZaTSAApi.STF_InitEnvironment(other));
		assertNotEquals(0, handle.getHandle());
		// Two environments must get different non-zero handle values.
		assertNotEquals(handle.getHandle(), other.getHandle());
		assertEquals(0, ZaTSAApi.STF_ClearEnvironment(handle));
	}

	@Test
	void serverErrorLandsOnTheHandleWithItsMessage() {
		assertEquals(0, ZaTSAApi.STF_ClearEnvironment(handle));
		// Clearing an already cleared handle must fail with a code that the handle records, and
		// whose message comes from a real entry in the table rather than from the default branch
		// of getErrString.
		int rv = ZaTSAApi.STF_ClearEnvironment(handle);
		assertNotEquals(0, rv);
		assertEquals(rv, handle.getErrCode());
		assertEquals(ConstTSAErr.getErrString(rv), handle.getErrMsg());
		assertFalse(handle.getErrMsg().startsWith("未知错误"), handle.getErrMsg());
		// an unknown signature algorithm
		assertNull(ZaTSAApi.STF_CreateTSResponseByDigest_EX(handle, new byte[20], 0, null, 2, 12345));
		// Sign algorithm 12345 must give a different code, also with a known message.
		assertNotEquals(rv, handle.getErrCode());
		assertEquals(ConstTSAErr.getErrString(handle.getErrCode()), handle.getErrMsg());
		assertFalse(handle.getErrMsg().startsWith("未知错误"), handle.getErrMsg());
	}

	@Test
	void createsRequestForTheDigestOfTheData() throws Exception {
		// Request type 1 with hash id 4 must give a SHA-256 imprint of DATA and set the
		// certificate request flag.
		TimeStampRequest request = new TimeStampRequest(ZaTSAApi.STF_CreateTSRequest(handle, DATA, 1, null, 4));
		assertEquals(NISTObjectIdentifiers.id_sha256, request.getMessageImprintAlgOID());
		assertArrayEquals(digest("SHA-256", DATA), request.getMessageImprintDigest());
		assertTrue(request.getCertReq());
	}

	@Test
	void createsSignedResponseLongerThanOneRead() throws Exception {
		byte[] response = response(1);
		// SocketService reads past its first 1024 bytes by the DER length
		assertTrue(response.length > 1024, "length " + response.length);
		TimeStampToken token = token(response);
		assertArrayEquals(digest("SHA-1", DATA), token.getTimeStampInfo().getMessageImprintDigest());
		// Checks the token's signature with the signer certificate that the token itself carries.
		token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(signer(token)));
	}

	@Test
	void createsRequestAndResponseInOneCall() throws Exception {
		byte[] digest = digest("SHA-1", DATA);
		// All three calls must stamp the same SHA-1 digest; the ByDigest call is given that digest
		// instead of DATA.
		assertArrayEquals(digest, token(ZaTSAApi.STF_CreateTSResponse_EX(handle, DATA, 0, "".getBytes(), 2, 65538))
				.getTimeStampInfo().getMessageImprintDigest());
		assertArrayEquals(digest, token(ZaTSAApi.STF_CreateTSResponse_EX_notToDB(handle, DATA, 0, null, 2, 65538))
				.getTimeStampInfo().getMessageImprintDigest());
		assertArrayEquals(digest, token(ZaTSAApi.STF_CreateTSResponseByDigest_EX(handle, digest, 0, null, 2, 65538))
				.getTimeStampInfo().getMessageImprintDigest());
	}

	@Test
	void verifiesTheSignatureAndTheDigest() throws Exception {
		byte[] response = response(0);
		// Item 4 returns the signer certificate, so verifying with it must match verifying with
		// null; the _Ex call also compares the token with the given digest.
		byte[] cert = ZaTSAApi.STF_GetTSDetail(handle, response, ConstUtil.STF_CERT_OF_TSSERVER);
		assertEquals(0, ZaTSAApi.STF_VerifyTSValidity(handle, response, 2, 65538, null));
		assertEquals(0, ZaTSAApi.STF_VerifyTSValidity(handle, response, 2, 65538, cert));
		assertEquals(0, ZaTSAApi.STF_VerifyTSValidity_Ex(handle, response, 2, 65538, null, digest("SHA-1", DATA)));
	}

	@Test
	void refusesTamperedResponseOtherDigestAndOtherCertificate() throws Exception {
		byte[] response = response(0);
		// A digest of other data and a certificate from STF_ExportCert are each expected to make
		// verification fail.
		assertNotEquals(0, ZaTSAApi.STF_VerifyTSValidity_Ex(handle, response, 2, 65538, null,
				digest("SHA-1", "other".getBytes())));
		assertNotEquals(0, ZaTSAApi.STF_VerifyTSValidity(handle, response, 2, 65538, ZaTSAApi.STF_ExportCert(handle)));
		byte[] tampered = response.clone();
		tampered[tampered.length - 1] ^= 1; // the last byte of the signature
		assertNotEquals(0, ZaTSAApi.STF_VerifyTSValidity(handle, tampered, 2, 65538, null));
		// The tampered case must also leave a code on the handle with its message from the table.
		assertEquals(ConstTSAErr.getErrString(handle.getErrCode()), handle.getErrMsg());
	}

	@Test
	void infoNamesTheSignerAndTheTime() throws Exception {
		byte[] response = response(1);
		Map<String, Object> info = ZaTSAApi.STF_GetTSInfo(handle, response);
		// The "name" entry holds the signer's common name as raw bytes, and "time" must not be
		// empty.
		assertEquals(rdn(signer(token(response)), BCStyle.CN), new String((byte[]) info.get("name")));
		assertTrue(((byte[]) info.get("time")).length > 0);
	}

	@Test
	void detailItemsMatchTheSignerCertificate() throws Exception {
		byte[] response = response(1);
		TimeStampToken token = token(response);
		X509CertificateHolder cert = signer(token);
		assertArrayEquals(cert.getEncoded(), ZaTSAApi.STF_GetTSDetail(handle, response, ConstUtil.STF_CERT_OF_TSSERVER));
		// Item 3 returns the imprint digest, not DATA itself.
		assertArrayEquals(token.getTimeStampInfo().getMessageImprintDigest(),
				ZaTSAApi.STF_GetTSDetail(handle, response, ConstUtil.STF_ORINGINAL_DATA));
		// items and types are parallel arrays: each detail item must equal the subject attribute
		// at the same index.
		int[] items = { ConstUtil.STF_CN_OF_TSSIGNER, ConstUtil.STF_SUBJECT_COUNTRY_OF_TSSIGNER,
				ConstUtil.STF_SUBJECT_ORGNIZATION_OF_TSSIGNER, ConstUtil.STF_SUBJECT_CITY_OF_TSSIGNER,
				ConstUtil.STF_SUBJECT_EMAIL_OF_TSSIGNER };
		ASN1ObjectIdentifier[] types = { BCStyle.CN, BCStyle.C, BCStyle.O, BCStyle.L, BCStyle.E };
		for (int i = 0; i < items.length; i++) {
			assertEquals(rdn(cert, types[i]), new String(ZaTSAApi.STF_GetTSDetail(handle, response, items[i])));
		}
		// These items are only checked for being present, not for their value.
		for (int item : new int[] { ConstUtil.STF_TIME_OF_STAMP, ConstUtil.STF_CERTCHAIN_OF_TSSERVER,
				ConstUtil.STF_SOURCE_OF_TIME, ConstUtil.STF_TIME_PRECISION, ConstUtil.STF_RESPONSE_TYPE }) {
			assertNotNull(ZaTSAApi.STF_GetTSDetail(handle, response, item), "item " + item);
		}
		// 13 is one past the highest detail item, 12, so it must give null and an error code.
		assertNull(ZaTSAApi.STF_GetTSDetail(handle, response, 13));
		assertNotEquals(0, handle.getErrCode());
	}

	@Test
	void timeSourceIsTheLocalClockOnly() {
		// Only time source 0 is expected to answer; 22 gives null and sets the error code.
		assertNotNull(ZaTSAApi.STF_TimeSource(handle, 0));
		assertNull(ZaTSAApi.STF_TimeSource(handle, 22));
		assertNotEquals(0, handle.getErrCode());
	}

	@Test
	void currentTimeComesFromTheServer() {
		assertFalse(ZaTSAApi.STF_GetCurTime(handle).isEmpty());
	}

	@Test
	void exportedCertificateIsFoundAgainBySerialNumber() throws Exception {
		byte[] cert = ZaTSAApi.STF_ExportCert(handle);
		// BigInteger.toByteArray gives two's complement, with a leading zero byte when the high
		// bit is set; that is the form passed to the lookup.
		byte[] serial = new X509CertificateHolder(cert).getSerialNumber().toByteArray();
		assertArrayEquals(cert, ZaTSAApi.STF_QueryExportCert(handle, serial));
		// An unknown serial throws, and the exception's code must equal the one left on the
		// handle; null must throw with STF_ERR_PARAMETER.
		ZAYKException e = assertThrows(ZAYKException.class, () -> ZaTSAApi.STF_QueryExportCert(handle, new byte[] { 0 }));
		assertEquals(handle.getErrCode(), e.getErrCode());
		assertEquals(ConstTSAErr.STF_ERR_PARAMETER,
				assertThrows(ZAYKException.class, () -> ZaTSAApi.STF_QueryExportCert(handle, null)).getErrCode());
	}

	@Test
	void hashMethodsAreListed() throws Exception {
		assertTrue(ZaTSAApi.TS_GetHashMethod(handle).length > 0);
	}

	@Test
	void sendMsgSignsWithSm2UnderTheDefaultSettings() throws Throwable {
		// Hash id 1 is SM3 in CreateSignedTimeStamp.digest. The certificate is exported before the
		// settings swap, while still connected to StandIn.
		byte[] request = ZaTSAApi.STF_CreateTSRequest(handle, DATA, 1, null, 1);
		X509CertificateHolder sm2Cert = new X509CertificateHolder(ZaTSAApi.STF_ExportCert(handle));
		StandIn.withDefaultSettings(() -> {
			// each call connects anew
			for (int i = 0; i < 2; i++) {
				// sendMsg takes no handle and reads /etc/zayktsa.ini, which withDefaultSettings
				// writes, so the test needs write access there; the Bouncy Castle provider is
				// given because the JDK has no SM2 verifier.
				token(ZaTSAApi.sendMsg(request)).validate(new JcaSimpleSignerInfoVerifierBuilder()
						.setProvider(new BouncyCastleProvider()).build(sm2Cert));
			}
		});
	}

	@Test
	void nullOrEmptyArgumentsAreRefusedBeforeSending() {
		// A null handle returns the code directly; the calls below leave the code and its table
		// message on the handle.
		assertEquals(ConstTSAErr.STF_ERR_PARAMETER, ZaTSAApi.STF_InitEnvironment(null));
		assertNull(ZaTSAApi.STF_CreateTSRequest(handle, new byte[0], 0, null, 2));
		assertEquals(ConstTSAErr.STF_ERR_PARAMETER, handle.getErrCode());
		assertNull(ZaTSAApi.STF_CreateTSResponseByDigest_EX(handle, null, 0, null, 2, 65538));
		assertEquals(ConstTSAErr.getErrString(ConstTSAErr.STF_ERR_PARAMETER), handle.getErrMsg());
		assertEquals(ConstTSAErr.STF_ERR_PARAMETER, ZaTSAApi.STF_VerifyTSValidity(handle, null, 2, 65538, null));
	}

	@Test
	void undecodableRepliesGiveNoMap() {
		// The first two fail the decoder's length check, and the third fails in its catch block.
		assertNull(SocketPackageDecode.encDerToStruct_little_TSA(null));
		assertNull(SocketPackageDecode.encDerToStruct_little_TSA(new byte[0]));
		assertNull(SocketPackageDecode.encDerToStruct_little_TSA("not DER".getBytes()));
	}

	@Test
	void noServerListeningOrADroppedConnectionIsAServerError() throws Exception {
		int port;
		// Binding and then closing yields a port that nothing listens on, so the connection is
		// refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = s.getLocalPort();
		}
		ZaTSAApi.InitServiceConnect("127.0.0.1", port);
		assertNull(ZaTSAApi.STF_GetCurTime(handle));
		assertEquals(ConstTSAErr.STF_TS_SERVER_ERROR, handle.getErrCode());
		// a server that resets every connection: the send or receive fails
		ZaTSAApi.InitServiceConnect("127.0.0.1", server(s -> {
			try {
				// Linger 0 makes close send a TCP reset instead of a normal close.
				s.setSoLinger(true, 0);
				s.close();
			} catch (IOException e) {
			}
		}));
		assertNull(ZaTSAApi.STF_GetCurTime(handle));
		assertEquals(ConstTSAErr.STF_TS_SERVER_ERROR, handle.getErrCode());
	}

	@Test
	void reconnectingWhileACallWaitsQueuesEachSocketOnce() throws Exception {
		// The server keeps each accepted socket open and never answers, so the call blocks on its
		// reply.
		List<Socket> silent = new CopyOnWriteArrayList<>();
		int port = server(silent::add);
		ZaTSAApi.InitServiceConnect("127.0.0.1", port);
		Thread call = new Thread(() -> ZaTSAApi.STF_GetCurTime(new TSHandle()));
		call.start();
		// Waits up to 2 s (100 × 20 ms) for the call to take one socket out of the queue, leaving
		// SOCKETNUM - 1.
		for (int i = 0; i < 100 && Global.hsmSocketQueue[0].size() == Global.SOCKETNUM; i++) {
			Thread.sleep(20);
		}
		assertEquals(Global.SOCKETNUM - 1, Global.hsmSocketQueue[0].size());
		// closes the socket that the call waits on, and queues every socket anew
		ZaTSAApi.InitServiceConnect("127.0.0.1", port);
		// The reconnect must end the blocked call within 10 s. The queue must then hold SOCKETNUM
		// distinct sockets: the socket that the waiting call held must not be added on top of the
		// new ones.
		call.join(10000);
		assertFalse(call.isAlive());
		assertEquals(Global.SOCKETNUM, new HashSet<>(Global.hsmSocketQueue[0]).size());
		assertEquals(Global.SOCKETNUM, Global.hsmSocketQueue[0].size());
	}
}
