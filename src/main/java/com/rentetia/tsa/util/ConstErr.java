package com.rentetia.tsa.util;

/**
 * Messages of the error codes that the certificate and hash method calls report; they share the
 * table of ConstTSAErr.
 */
public class ConstErr {

	public static String getErrString(int errCode) {
		return ConstTSAErr.getErrString(errCode);
	}
}
