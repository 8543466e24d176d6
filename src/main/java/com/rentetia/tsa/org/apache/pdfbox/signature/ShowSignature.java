package com.rentetia.tsa.org.apache.pdfbox.signature;

import com.alibaba.fastjson.JSONObject;
import com.rentetia.tsa.api.TSHandle;
import com.rentetia.tsa.api.ZaTSAApi;
import com.rentetia.tsa.api.debug.Log;
import com.rentetia.tsa.util.ConstUtil;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Verifies the document time stamp of a PDF with the time stamp server.
 */
public class ShowSignature {

	private final TSHandle handle;
	private final int signAlgo;
	private final int hashAlgo;

	public ShowSignature(TSHandle handle, int signAlgo, int hashAlgo) {
		this.handle = handle;
		this.signAlgo = signAlgo;
		this.hashAlgo = hashAlgo;
	}

	/**
	 * Has the server verify the ETSI.RFC3161 token of the file against the digest of its signed
	 * content. Returns "digest" (hex) and "timeStampToken" (Base64); throws when the file has no
	 * time stamp or the verify fails.
	 */
	public JSONObject showSignature(String callMode, String filePath, String password) throws IOException {
		Log.LOG_DEBUG("==========>> showSignature() => begain");
		if (!ConstUtil.STF_TIMESTAMP_CALL_MODE_ZAYK.equals(callMode)) {
			throw new IOException("unknown call mode " + callMode);
		}
		byte[] pdf = Files.readAllBytes(Paths.get(filePath));
		try (PDDocument doc = Loader.loadPDF(pdf, password)) {
			for (PDSignature sig : doc.getSignatureDictionaries()) {
				if (!"ETSI.RFC3161".equals(sig.getSubFilter())) {
					continue;
				}
				byte[] digest = CreateSignedTimeStamp.digest(hashAlgo, sig.getSignedContent(pdf));
				// the contents are padded with zeros behind the token
				byte[] token;
				try (ASN1InputStream in = new ASN1InputStream(sig.getContents())) {
					token = in.readObject().getEncoded();
				}
				int rv = ZaTSAApi.STF_VerifyTSValidity_Ex(handle, token, hashAlgo, signAlgo, null, digest);
				if (rv != 0) {
					Log.LOG_ERROR("---------->> showSignature() => Error! STF_VerifyTSValidity_Ex ErrCode=" + rv);
					throw new IOException("STF_VerifyTSValidity_Ex Err = " + rv);
				}
				JSONObject json = new JSONObject();
				json.put("digest", Hex.toHexString(digest));
				json.put("timeStampToken", Base64.toBase64String(token));
				Log.LOG_DEBUG("==========>> showSignature() => end");
				return json;
			}
		}
		Log.LOG_ERROR("---------->> showSignature() => Error! no time stamp in " + filePath);
		throw new IOException("no time stamp in " + filePath);
	}
}
