/*
 * Integer constants shared across the API in three groups: certificate-usage bit flags, operation
 * codes numbered 0 to 13, and time-source codes.
 */
package com.rentetia.tsa.api.provider;

public class OPType {
    
   
    /**
     * Each of these is a single bit, so they can be ORed, e.g. SIGN | VERIFY = 3.
     */
    public static final int CERT_USAGE_SIGN = 1;
    public static final int CERT_USAGE_VERIFY = 2;
    public static final int CERT_USAGE_DEC = 4;
    public static final int CERT_USAGE_ENC = 8;
    public static final int CERT_USAGE_TSA = 16;
    
    public static final int M_TSA_Error = 0;
    public static final int M_TSA_Echo = 1;
    public static final int M_STF_InitEnvironment = 2;
    public static final int M_STF_ClearEnvironment = 3;
    public static final int M_STF_CreateTSRequest = 4;
    public static final int M_STF_CreateTSResponse = 5;
    public static final int M_STF_VerifyTSValidity = 6;
    public static final int M_STF_GetTSInfo = 7;
    public static final int M_STF_GetTSDetail = 8;
    public static final int M_STF_CreateTSResponseEx = 9;
    public static final int M_STF_TimeSource = 10;
    public static final int M_STF_GetCurTime = 11;
    public static final int M_STF_ExportCert = 12;
    public static final int M_STF_GetHashMethod = 13;
    
    
    /**
     * The values 0, 1, 2, 4 and 8 are zero or single bits, while 22, 50 and 100 are not.
     */
    public static final int DEF_TSATIMESOURCE_NULL  = 0;
    public static final int DEF_TSATIMESOURCE_LOCAL = 1;
    public static final int DEF_TSATIMESOURCE_NTP   = 2;
    public static final int DEF_TSATIMESOURCE_LTE   = 4;
    public static final int DEF_TSATIMESOURCE_BD    = 8;
    public static final int DEF_TSATIMESOURCE_GPS   = 22;
    public static final int DEF_TSATIMESOURCE_ATOM   = 50;
    public static final int DEF_TSATIMESOURCE_BPL_BPM   = 100;
    

}
