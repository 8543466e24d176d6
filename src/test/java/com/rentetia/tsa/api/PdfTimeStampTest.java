/*
 * Checks the PDF time stamp round trip of ZaTSAApi against the server that StandIn starts. Each
 * test reconnects and opens a new environment, writes one-page PDFs into a temporary directory,
 * stamps them and verifies them. The second test fixes the failure values: an empty string from
 * stamping and null from verifying.
 */
package com.rentetia.tsa.api;

import com.alibaba.fastjson.JSONObject;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import static org.junit.jupiter.api.Assertions.*;

class PdfTimeStampTest {

	/**
	 * JUnit creates a new instance for each test method by default, so every test starts with a
	 * fresh handle that connect then fills.
	 */
	final TSHandle handle = new TSHandle();

	@TempDir
	Path dir;

	@BeforeEach
	void connect() throws Exception {
		// Earlier tests may point the API at other servers, so each test reconnects first;
		// STF_InitEnvironment needs that connection, and a non-zero result stops the test here.
		StandIn.connect();
		assertEquals(0, ZaTSAApi.STF_InitEnvironment(handle));
	}

	/**
	 * Writes a PDF with one blank page and no signature, so it can be stamped or used as the "no
	 * time stamp" case.
	 */
	Path pdf(String name) throws Exception {
		Path file = dir.resolve(name);
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(file.toFile());
		}
		return file;
	}

	@Test
	void stampsAPdfThenVerifiesIt() throws Exception {
		// With a null output path, the name takes "_TimeStamp" before the last dot:
		// "report.v1.pdf" becomes "report.v1_TimeStamp.pdf", so the inner ".v1" stays in place.
		String out = ZaTSAApi.STF_CreateRFC3161TimeStamp_EX(handle, pdf("report.v1.pdf").toString(), null, 65538, 2);
		assertEquals(dir.resolve("report.v1_TimeStamp.pdf").toString(), out);
		byte[] signedContent;
		try (PDDocument doc = Loader.loadPDF(Paths.get(out).toFile())) {
			PDSignature signature = doc.getLastSignatureDictionary();
			assertEquals("ETSI.RFC3161", signature.getSubFilter());
			// The signed content comes from the saved file's bytes by the signature's byte range,
			// so the expected digest covers the same bytes the server stamped.
			signedContent = signature.getSignedContent(Files.readAllBytes(Paths.get(out)));
		}
		JSONObject json = ZaTSAApi.STF_VerifyRFC3161TimeStamp_EX(handle, out, 65538, 2);
		// Hash id 2 is SHA-1 in CreateSignedTimeStamp.digest, so the JDK's SHA-1 over the same
		// content must give the same hex.
		assertEquals(Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(signedContent)), json.getString("digest"));
		assertEquals(0, json.getIntValue("code"));
	}

	@Test
	void failuresGiveEmptyOrNull() throws Exception {
		// A path with no dot in it makes stamping fail, and the expected result is "" rather than
		// null or an exception.
		assertEquals("", ZaTSAApi.STF_CreateRFC3161TimeStamp_EX(handle, dir.resolve("nodot").toString(), null, 65538, 2));
		Path plain = pdf("plain.pdf");
		// A file with no ETSI.RFC3161 signature makes verifying return null rather than throw.
		assertNull(ZaTSAApi.STF_VerifyRFC3161TimeStamp_EX(handle, plain.toString(), 65538, 2));
		Path stamped = Paths.get(ZaTSAApi.STF_CreateRFC3161TimeStamp_EX(handle, plain.toString(),
				dir.resolve("stamped.pdf").toString(), 65538, 2));
		byte[] bytes = Files.readAllBytes(stamped);
		bytes[10] ^= 1; // in the binary comment below the header: signed, and the file still loads
		Files.write(stamped, bytes);
		// The flipped byte changes the digest of the signed content, so the server refuses the
		// token and the call returns null.
		assertNull(ZaTSAApi.STF_VerifyRFC3161TimeStamp_EX(handle, stamped.toString(), 65538, 2));
	}
}
