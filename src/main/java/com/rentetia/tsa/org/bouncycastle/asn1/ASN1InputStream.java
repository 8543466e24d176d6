package com.rentetia.tsa.org.bouncycastle.asn1;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * The relocated name of Bouncy Castle's ASN1InputStream that SocketService reads replies with.
 */
public class ASN1InputStream extends org.bouncycastle.asn1.ASN1InputStream {

	/**
	 * No limit from the buffer's size: the buffer may hold only the first part of the encoding.
	 */
	public ASN1InputStream(byte[] input) {
		super(new ByteArrayInputStream(input), Integer.MAX_VALUE);
	}

	/**
	 * The content length that the DER header at the start of the buffer gives.
	 */
	public int getDataLen() throws IOException {
		read();
		return readLength();
	}
}
