package com.rentetia.tsa.util;

/**
 * The call mode of the PDF time stamps and the detail items of STF_GetTSDetail, numbered as in
 * GM/T 0033.
 */
public class ConstUtil {

	/** The time stamps come from this API's own server. */
	public static final String STF_TIMESTAMP_CALL_MODE_ZAYK = "ZAYK";

	public static final int STF_TIME_OF_STAMP = 1;
	public static final int STF_CN_OF_TSSIGNER = 2;
	public static final int STF_ORINGINAL_DATA = 3;
	public static final int STF_CERT_OF_TSSERVER = 4;
	public static final int STF_CERTCHAIN_OF_TSSERVER = 5;
	public static final int STF_SOURCE_OF_TIME = 6;
	public static final int STF_TIME_PRECISION = 7;
	public static final int STF_RESPONSE_TYPE = 8;
	public static final int STF_SUBJECT_COUNTRY_OF_TSSIGNER = 9;
	public static final int STF_SUBJECT_ORGNIZATION_OF_TSSIGNER = 10;
	public static final int STF_SUBJECT_CITY_OF_TSSIGNER = 11;
	public static final int STF_SUBJECT_EMAIL_OF_TSSIGNER = 12;
}
