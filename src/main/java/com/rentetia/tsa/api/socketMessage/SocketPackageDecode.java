package com.rentetia.tsa.api.socketMessage;

import com.rentetia.tsa.api.debug.Log;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the DER replies of the time stamp server.
 */
public class SocketPackageDecode {

	/**
	 * The reply SEQUENCE { INTEGER errCode, then INTEGER and OCTET STRINGs } as a map: "errCode"
	 * and "intData" as decimal strings, the OCTET STRINGs as "byte1Data", "byte2Data" in order.
	 * Null for null, empty or undecodable input.
	 */
	public static Map<String, Object> encDerToStruct_little_TSA(byte[] resq) {
		if (resq == null || resq.length < 1) {
			Log.LOG_ERROR("---------->> encDerToStruct_little_TSA() => Error! resq is empty");
			return null;
		}
		try {
			ASN1Sequence seq = ASN1Sequence.getInstance(resq);
			Map<String, Object> mapData = new HashMap<String, Object>();
			mapData.put("errCode", ASN1Integer.getInstance(seq.getObjectAt(0)).getValue().toString());
			int octets = 0;
			for (int i = 1; i < seq.size(); i++) {
				ASN1Encodable item = seq.getObjectAt(i);
				if (item instanceof ASN1Integer) {
					mapData.put("intData", ((ASN1Integer) item).getValue().toString());
				} else {
					mapData.put("byte" + (++octets) + "Data", ASN1OctetString.getInstance(item).getOctets());
				}
			}
			return mapData;
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> encDerToStruct_little_TSA() => Error! " + e);
			return null;
		}
	}
}
