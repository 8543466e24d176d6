package com.rentetia.tsa.api.socketMessage;

import com.rentetia.tsa.api.debug.Log;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * Builds the DER requests that ZaTSAApi sends to the time stamp server.
 */
public class SocketPackageEncode {

	/**
	 * One DER SEQUENCE with an element for each argument in order: Integer or Long as INTEGER,
	 * byte[] as OCTET STRING, null as NULL. Any other argument gives null.
	 */
	public static byte[] ReqAsn1Encode(Object... items) {
		ASN1EncodableVector v = new ASN1EncodableVector();
		try {
			for (Object item : items) {
				if (item == null) {
					v.add(DERNull.INSTANCE);
				} else if (item instanceof byte[]) {
					v.add(new DEROctetString((byte[]) item));
				} else {
					v.add(new ASN1Integer(((Number) item).longValue()));
				}
			}
			return new DERSequence(v).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> ReqAsn1Encode() => Error! " + e);
			return null;
		}
	}

	/**
	 * SEQUENCE { INTEGER code, the body's SEQUENCE }; null when the body is not DER.
	 */
	public static byte[] HSMRequest(int code, byte[] body) {
		try {
			return new DERSequence(new ASN1Encodable[] { new ASN1Integer(code),
					ASN1Primitive.fromByteArray(body) }).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> HSMRequest() => Error! " + e);
			return null;
		}
	}
}
