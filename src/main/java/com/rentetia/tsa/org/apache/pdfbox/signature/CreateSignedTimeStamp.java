package com.rentetia.tsa.org.apache.pdfbox.signature;

import com.rentetia.tsa.api.TSHandle;
import com.rentetia.tsa.api.ZaTSAApi;
import com.rentetia.tsa.api.debug.Log;
import com.rentetia.tsa.util.ConstUtil;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.TimeStampResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.Provider;

/**
 * Adds a document time stamp (Filter Adobe.PPKLite, SubFilter ETSI.RFC3161) to a PDF. Its
 * contents are the RFC 3161 token that the time stamp server makes over the digest of the signed
 * byte ranges.
 */
public class CreateSignedTimeStamp implements SignatureInterface {

	private static final Provider BC = new BouncyCastleProvider();

	private final TSHandle handle;
	private final String callMode;
	private final int signAlgo;
	private final int hashAlgo;

	public CreateSignedTimeStamp(TSHandle handle, String callMode, int signAlgo, int hashAlgo) {
		this.handle = handle;
		this.callMode = callMode;
		this.signAlgo = signAlgo;
		this.hashAlgo = hashAlgo;
	}

	/**
	 * Loads inFile, adds the document time stamp and saves it incrementally to outFile.
	 */
	public void signDetached(File inFile, File outFile) throws IOException {
		Log.LOG_DEBUG("==========>> signDetached() => begain");
		try (PDDocument doc = Loader.loadPDF(inFile);
				FileOutputStream out = new FileOutputStream(outFile)) {
			PDSignature signature = new PDSignature();
			signature.setType(COSName.DOC_TIME_STAMP);
			signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
			signature.setSubFilter(COSName.getPDFName("ETSI.RFC3161"));
			doc.addSignature(signature, this);
			doc.saveIncremental(out);
		}
		Log.LOG_DEBUG("==========>> signDetached() => end");
	}

	/**
	 * The token of the server's response over the digest of the signed content.
	 */
	@Override
	public byte[] sign(InputStream content) throws IOException {
		if (!ConstUtil.STF_TIMESTAMP_CALL_MODE_ZAYK.equals(callMode)) {
			throw new IOException("unknown call mode " + callMode);
		}
		byte[] response = ZaTSAApi.STF_CreateTSResponseByDigest_EX(handle,
				digest(hashAlgo, content.readAllBytes()), 1, null, hashAlgo, signAlgo);
		if (response == null) {
			Log.LOG_ERROR("---------->> sign() => Error! STF_CreateTSResponseByDigest_EX ErrCode=" + handle.getErrCode());
			throw new IOException("STF_CreateTSResponseByDigest_EX Err = " + handle.getErrCode());
		}
		try {
			return new TimeStampResponse(response).getTimeStampToken().getEncoded();
		} catch (Exception e) {
			throw new IOException("bad time stamp response: " + e.getMessage(), e);
		}
	}

	/**
	 * The digest of data under a hash id: 1 SM3, 2 SHA-1, 4 SHA-256.
	 */
	static byte[] digest(int hashAlgo, byte[] data) throws IOException {
		String name = hashAlgo == 1 ? "SM3" : hashAlgo == 2 ? "SHA-1" : hashAlgo == 4 ? "SHA-256" : null;
		if (name == null) {
			throw new IOException("unknown hash algorithm " + hashAlgo);
		}
		try {
			return MessageDigest.getInstance(name, BC).digest(data);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
