/*
 * Exposes a remote time-stamp server's operations as static methods and adds PDF time-stamping and
 * verification on top of them. Each server call follows the same path. It checks its arguments,
 * and SocketPackageEncode.HSMRequest wraps an operation code around a body built by ReqAsn1Encode.
 * SocketService.ZAYK_SendAndReceive exchanges the bytes, and
 * SocketPackageDecode.encDerToStruct_little_TSA turns the reply into a map whose "errCode",
 * "intData", "byte1Data" and "byte2Data" entries carry the outcome. The connection is configured
 * once in Global and SocketService by InitServiceConnect. The TSHandle passed to each call carries
 * the value that STF_InitEnvironment stores and later requests send back, plus the last error code
 * and, in some methods, message. Methods report failure in one of three ways, depending on the
 * method: a null result, a nonzero int result, or a thrown ZAYKException.
 */
package com.rentetia.tsa.api;

import com.alibaba.fastjson.JSONObject;
import com.rentetia.tsa.api.debug.Log;
import com.rentetia.tsa.api.exception.ZAYKException;
import com.rentetia.tsa.api.provider.Global;
import com.rentetia.tsa.api.provider.OPType;
import com.rentetia.tsa.api.socket.SocketService;
import com.rentetia.tsa.api.socketMessage.SocketPackageDecode;
import com.rentetia.tsa.api.socketMessage.SocketPackageEncode;
import com.rentetia.tsa.org.apache.pdfbox.signature.CreateSignedTimeStamp;
import com.rentetia.tsa.org.apache.pdfbox.signature.ShowSignature;
import com.rentetia.tsa.util.ConstErr;
import com.rentetia.tsa.util.ConstTSAErr;
import com.rentetia.tsa.util.ConstUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state; every method is static, and all of them share the endpoint configured
 * in Global and SocketService, so one process talks to one server at a time.
 */
public class ZaTSAApi {

	/**
	 * 连接时间戳中心接口
	 * 
	 * @param ipStr
	 * @param port
	 * @return 0 成功 !0 失败
	 */
	public static int InitServiceConnect(String ipStr, int port) {
		// Global and SocketService receive the same host and port, and the method returns 0 on
		// every path that does not throw.
		Global.init(ipStr, port);
		SocketService.init(ipStr, port);
		return 0;
	}

	/**
	 * Overload that takes its settings from a file name instead of a host and port; sendMsg calls
	 * it with null on each invocation.
	 */
	public static int InitServiceConnect(String filename) {
		Global.init(filename);
		SocketService.init(filename);
		return 0;
	}

	/**
	 * 关闭时间戳中心接口
	 */
	public static void CloseServiceConnect() {
		// Ends the socket service that InitServiceConnect set up; nothing here resets Global or
		// any TSHandle.
		SocketService.ZAYK_End();
	}

	/**
	 * Round-trips inValue through the M_TSA_Echo operation and returns the reply's byte1Data.
	 * Because there is no handle to carry an error code, every failure (null input, undecodable
	 * reply, nonzero errCode, missing data or an exception) is only logged and returned as null.
	 */
	private static byte[] Echo(byte[] inValue) {
		Log.LOG_DEBUG("==========>> Echo() => begain");
		byte[] byte1Data = null;
		if (inValue == null) {
			Log.LOG_ERROR("---------->> Echo() => hashValue==null");
			return null;
		}
		try {
			// The request is built in two layers: ReqAsn1Encode packs the arguments into a body,
			// then HSMRequest prefixes the operation code that tells the server which function to
			// run.
			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_TSA_Echo,
					SocketPackageEncode.ReqAsn1Encode(inValue));
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG_ERROR("---------->> Echo() => Error! Get mapData==null");
				return null;
			}
			// errCode arrives as a String in the decoded map; a missing or non-numeric value makes
			// parseInt throw, which the catch below turns into a null result.
			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG_ERROR("---------->> Echo() => Error! Get ErrCode="
						+ errCode);
				return null;
			}
			byte1Data = (byte[]) mapData.get("byte1Data");
			if (byte1Data == null) {
				Log.LOG_ERROR("---------->> Echo() pubData Is null ");
				return null;
			}
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> Echo Exp=" + e.getMessage());
			return null;
		}
		Log.LOG_DEBUG("==========>> Echo() => end");
		return byte1Data;
	}

	/**
	 * Opens a server-side environment: sends the handle's current value and, on success, replaces
	 * it with the "intData" returned by the server. Returns 0 on success; otherwise it returns the
	 * error code after storing it and its message on the handle. A null handle yields
	 * STF_ERR_PARAMETER with nothing sent.
	 */
	public static int STF_InitEnvironment(TSHandle handle) {
		Log.LOG_DEBUG("==========>> STF_InitEnvironment() => begain");
		if (handle == null) {
			Log.LOG_ERROR("---------->> STF_InitEnvironment() => Error! handle==null");
			return ConstTSAErr.STF_ERR_PARAMETER;
		}

		try {
			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_STF_InitEnvironment,

					SocketPackageEncode.ReqAsn1Encode(handle.getHandle()));
			// Writes the raw request bytes to a trace file under a fixed name; the response is
			// traced only after the null check below, so a missing reply leaves just the request
			// on record.
			Log.writeTransData(seq, "STF_InitEnvironment_req.cer");
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			// No reply at all is reported as a server error, while a reply that cannot be decoded
			// is reported as a system failure, so callers can tell transport problems from content
			// problems.
			if (resq == null) {
				Log.LOG_ERROR("---------->> STF_InitEnvironment() => Error! Get resq==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				handle.setErrMsg(ConstTSAErr
						.getErrString(ConstTSAErr.STF_TS_SERVER_ERROR));
				return handle.getErrCode();
			}
			Log.writeTransData(resq, "STF_InitEnvironment_resp.cer");
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG_ERROR("---------->>STF_InitEnvironment() => Error! Get mapData==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
				handle.setErrMsg(ConstTSAErr
						.getErrString(ConstTSAErr.STF_TS_SYSTEM_FAILURE));
				return handle.getErrCode();
			}
			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG_ERROR("---------->>STF_InitEnvironment() => Error! Get ErrCode="
						+ errCode);
				handle.setErrCode(errCode);
				handle.setErrMsg(ConstTSAErr.getErrString(errCode));
				return handle.getErrCode();
			}
			// intData is a decimal string; for example "12345" becomes handle value 12345L, which
			// every later request then encodes through handle.getHandle().
			handle.setHandle(Long.parseLong((String) mapData.get("intData")));
		} catch (Exception e) {
			// Any exception, including a failed parse of errCode or intData, is mapped to
			// STF_TS_SERVER_ERROR, and the handle value is left unchanged.
			e.printStackTrace();
			Log.LOG("----------------->> STF_InitEnvironment Exp="
					+ e.getMessage(), Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			handle.setErrMsg(ConstTSAErr
					.getErrString(ConstTSAErr.STF_TS_SERVER_ERROR));
			return handle.getErrCode();
		}
		Log.LOG_DEBUG("==========>> STF_InitEnvironment() => end");
		return 0;
	}

	/**
	 * Closes the server-side environment named by the handle value through M_STF_ClearEnvironment.
	 * It returns 0 or the error code using the same three-level error mapping as
	 * STF_InitEnvironment, and it does not reset the handle value.
	 */
	public static int STF_ClearEnvironment(TSHandle handle) {
		Log.LOG_DEBUG("==========>> STF_ClearEnvironment() => begain");
		if (handle == null) {
			Log.LOG_ERROR("---------->> STF_ClearEnvironment() => Error! handle==null");
			return ConstTSAErr.STF_ERR_PARAMETER;
		}
		try {

			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_STF_ClearEnvironment,
					SocketPackageEncode.ReqAsn1Encode(handle.getHandle()));
			Log.writeTransData(seq, "STF_ClearEnvironment_req.cer");
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			if (resq == null) {
				Log.LOG_ERROR("---------->> STF_ClearEnvironment() => Error! Get resq==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				handle.setErrMsg(ConstTSAErr
						.getErrString(ConstTSAErr.STF_TS_SERVER_ERROR));
				return handle.getErrCode();
			}
			Log.writeTransData(resq, "STF_ClearEnvironment_resp.cer");
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG_ERROR("---------->> STF_ClearEnvironment() => Error! Get mapData==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
				handle.setErrMsg(ConstTSAErr
						.getErrString(ConstTSAErr.STF_TS_SYSTEM_FAILURE));
				return handle.getErrCode();
			}
			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG_ERROR("---------->> STF_ClearEnvironment() => Error! Get ErrCode="
						+ errCode);
				handle.setErrCode(errCode);
				handle.setErrMsg(ConstTSAErr.getErrString(errCode));
				return handle.getErrCode();
			}
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> STF_ClearEnvironment Exp="
					+ e.getMessage());
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			handle.setErrMsg(ConstTSAErr
					.getErrString(ConstTSAErr.STF_TS_SERVER_ERROR));
			return handle.getErrCode();
		}
		Log.LOG_DEBUG("==========>> STF_ClearEnvironment() => end");
		return 0;
	}

	/**
	 * Asks the server to build and sign a time-stamp response directly from pucInData and returns
	 * the reply's byte1Data. Unlike _CreateTSResponse_EX it sends no inDataType, and on failure it
	 * sets only the handle's error code, not its message.
	 */
	public static byte[] STF_CreateTSResponse_EX(TSHandle handle,
			byte[] pucInData, int reqType, byte[] pucTSExt, int hashAlg,
			int signAlg) {
		Log.LOG_DEBUG("==========>> STF_CreateTSResponse_EX() => begain");
		if (handle == null) {
			Log.LOG_ERROR("---------->> STF_CreateTSResponse_EX() => Error! handle==null");
			return null;
		}
		// reqType must be exactly 0 or 1 and the input non-empty; for example reqType 2 or a
		// zero-length array is rejected here with STF_ERR_PARAMETER before anything is sent.
		if (pucInData == null
				|| pucInData.length < 1
				|| (reqType != 0 && reqType != 1)) {
			Log.LOG_ERROR("---------->> STF_CreateTSResponse_EX() => Error! (pucInData == null || pucInData.length < 1 || (reqType != 0 && reqType != 1))");
			handle.setErrCode(ConstTSAErr.STF_ERR_PARAMETER);
			return null;
		}
		byte[] byte1Data = null;
		try {
			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_STF_CreateTSResponseEx,
					SocketPackageEncode.ReqAsn1Encode(handle.getHandle(),
							pucInData, reqType, pucTSExt, hashAlg, signAlg));
			Log.writeTransData(seq, "STF_CreateTSRequest_req.cer");
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			if (resq == null) {
				Log.LOG_ERROR("---------->> STF_CreateTSRequest() => Error! Get resq==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}
			Log.writeTransData(resq, "STF_CreateTSResponse_EX.cer");
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG_ERROR("---------->> STF_CreateTSResponse_EX() => Error! Get mapData==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
				// byte1Data is still null at this point, so this return has the same null result
				// as the other failure paths.
				return byte1Data;
			}
			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG_ERROR("---------->> STF_CreateTSResponse_EX() => Error! Get ErrCode="
						+ errCode);
				handle.setErrCode(errCode);
				return byte1Data;
			}
			byte1Data = (byte[]) mapData.get("byte1Data");
			if (byte1Data == null) {
				Log.LOG_ERROR("---------->> STF_CreateTSResponse_EX() => Error!byte1Data ==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return byte1Data;
			}
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> STF_CreateTSResponse_EX Exp="
					+ e.getMessage());
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			return null;
		}
		Log.LOG_DEBUG("==========>> STF_CreateTSResponse_EX() => end");
		return byte1Data;
	}

	/**
	 * Has the server build a time-stamp request from pucInData and returns the encoded request
	 * bytes. pucTSExt and hashAlg are passed to the encoder unchecked, so their validity is judged
	 * by the server.
	 */
	public static byte[] STF_CreateTSRequest(TSHandle handle, byte[] pucInData,
			int reqType, byte[] pucTSExt, int hashAlg) {
		Log.LOG_DEBUG("==========>> STF_CreateTSRequest() => begain");
		if (handle == null) {
			Log.LOG_ERROR("---------->> STF_CreateTSRequest() => Error! handle==null");
			return null;
		}
		if (pucInData == null
				|| pucInData.length < 1
				|| (reqType != 0 && reqType != 1)) {
			Log.LOG_ERROR("---------->> STF_CreateTSRequest() => Error! (pucInData == null || pucInData.length < 1 || (reqType != 0 && reqType != 1))");
			handle.setErrCode(ConstTSAErr.STF_ERR_PARAMETER);
			return null;
		}
		byte[] byte1Data = null;
		try {
			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_STF_CreateTSRequest,
					SocketPackageEncode.ReqAsn1Encode(handle.getHandle(),
							pucInData, reqType, pucTSExt, hashAlg));
			Log.writeTransData(seq, "STF_CreateTSRequest_req.cer");
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			if (resq == null) {
				Log.LOG_ERROR("---------->> STF_CreateTSRequest() => Error! Get resq==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}
			Log.writeTransData(resq, "STF_CreateTSRequest_resp.cer");
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG_ERROR("---------->> STF_CreateTSRequest() => Error! Get mapData==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
				return null;
			}
			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG_ERROR("---------->> STF_CreateTSRequest() => Error! Get ErrCode="
						+ errCode);
				handle.setErrCode(errCode);
				return null;
			}

			byte1Data = (byte[]) mapData.get("byte1Data");
			if (byte1Data == null) {
				Log.LOG_ERROR("---------->> STF_CreateTSRequest() => Error! byte1Data==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}

		} catch (Exception e) {
			Log.LOG_ERROR("---------->> STF_CreateTSRequest Exp="
					+ e.getMessage());
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			return null;
		}
		Log.LOG_DEBUG("==========>> STF_CreateTSRequest() => end");
		return byte1Data;
	}

	/**
	 * Sends an already-encoded time-stamp request plus a signature algorithm id and returns the
	 * server's response bytes; sendMsg is the in-file caller that supplies a fixed algorithm id.
	 */
	public static byte[] STF_CreateTSResponse(TSHandle handle,
			byte[] pucTSRequest, int signAlgID) {
		Log.LOG_DEBUG("==========>> STF_CreateTSResponse() => begain");
		if (handle == null) {
			Log.LOG_ERROR("---------->> STF_CreateTSResponse() => Error! handle==null");
			return null;
		}

		// Unlike most methods here, the error code is set before logging; the order has no effect
		// on the result.
		if (pucTSRequest == null || pucTSRequest.length < 1) {
			handle.setErrCode(ConstTSAErr.STF_ERR_PARAMETER);
			Log.LOG_ERROR("---------->> STF_CreateTSResponse() => Error! (pucTSRequest == null || pucTSRequest.length < 1)");
			return null;
		}

		byte[] byte1Data = null;
		try {
			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_STF_CreateTSResponse,
					SocketPackageEncode.ReqAsn1Encode(handle.getHandle(),
							pucTSRequest, signAlgID));
			Log.writeTransData(seq, "STF_CreateTSResponse_req.cer");
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			if (resq == null) {
				Log.LOG_ERROR("---------->> STF_CreateTSResponse() => Error! Get resq==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}
			Log.writeTransData(resq, "STF_CreateTSResponse_resp.cer");
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG_ERROR("---------->> STF_CreateTSResponse() => Error! Get mapData==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
				return byte1Data;
			}
			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG_ERROR("---------->> STF_CreateTSResponse() => Error! Get ErrCode="
						+ errCode);
				handle.setErrCode(errCode);
				return byte1Data;
			}
			byte1Data = (byte[]) mapData.get("byte1Data");
			if (byte1Data == null) {
				Log.LOG_ERROR("---------->> STF_CreateTSResponse() => Error!byte1Data ==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return byte1Data;
			}
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> STF_CreateTSResponse Exp="
					+ e.getMessage());
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			// byte1Data is assigned only after every step that can throw, so it is always null
			// when an exception reaches this return.
			return byte1Data;
		}
		Log.LOG_DEBUG("==========>> STF_CreateTSResponse() => end");
		return byte1Data;
	}

	/**
	 * Verifies a response without a caller-supplied digest by delegating to _VerifyTSValidity with
	 * digest null; STF_VerifyTSValidity_Ex is the variant that passes one.
	 */
	public static int STF_VerifyTSValidity(TSHandle handle,
			byte[] pucTSResponse, int uiHashAlgID, int uiSignatureAlgID,
			byte[] pucTSCert) {
		return _VerifyTSValidity(handle, pucTSResponse, uiHashAlgID,
				uiSignatureAlgID, pucTSCert, null);
	}

	/**
	 * Returns a new map with two raw byte arrays from the reply: "name" from byte1Data and "time"
	 * from byte2Data. Both entries must be present; if either is missing the whole call returns
	 * null, so a non-null result always holds both keys.
	 */
	public static Map<String, Object> STF_GetTSInfo(TSHandle handle,
			byte[] pucTSResponse) {
		Log.LOG_DEBUG("==========>> STF_GetTSInfo() => begain");
		if (handle == null) {
			Log.LOG_ERROR("---------->> STF_GetTSInfo() => Error! handle==null");
			return null;
		}
		if (pucTSResponse == null || pucTSResponse.length < 1) {
			Log.LOG_ERROR("---------->> STF_GetTSInfo() => Error! (pucTSResponse == null || pucTSResponse.length < 1))");
			handle.setErrCode(ConstTSAErr.STF_ERR_PARAMETER);
			return null;
		}
		byte[] byte1Data = null;
		// The map is filled step by step, but every failure path returns null, so a partly filled
		// map is never handed to the caller.
		Map<String, Object> retData = new HashMap<String, Object>();
		try {
			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_STF_GetTSInfo,

					SocketPackageEncode.ReqAsn1Encode(handle.getHandle(),
							pucTSResponse));
			Log.writeTransData(seq, "STF_GetTSInfo_req.cer");
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			if (resq == null) {
				Log.LOG_ERROR("---------->> STF_GetTSInfo() => Error! Get resq==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}
			Log.writeTransData(resq, "STF_GetTSInfo_resp.cer");
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG_ERROR("---------->> STF_GetTSInfo() => Error! Get mapData==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
				return null;
			}
			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG_ERROR("---------->> STF_GetTSInfo() => Error! Get ErrCode="
						+ errCode);
				handle.setErrCode(errCode);
				return null;
			}

			byte1Data = (byte[]) mapData.get("byte1Data");
			if (byte1Data == null) {
				Log.LOG_ERROR("---------->> STF_GetTSInfo() => Error! byte1Data == null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}
			retData.put("name", byte1Data);

			// byte1Data is reused to hold the second field; the first value is already stored in
			// retData under "name", so overwriting the local loses nothing.
			byte1Data = (byte[]) mapData.get("byte2Data");
			if (byte1Data == null) {
				Log.LOG_ERROR("---------->> STF_GetTSInfo() => Error! byte2Data == null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}
			retData.put("time", byte1Data);
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> STF_GetTSInfo Exp=" + e.getMessage());
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			return null;
		}
		Log.LOG_DEBUG("==========>> STF_GetTSInfo() => end");
		return retData;
	}

	/**
	 * Returns one detail item of a time-stamp response as raw bytes; uiItemNumber is sent
	 * unchecked, so choosing which item it selects, and rejecting bad numbers, is left to the
	 * server.
	 */
	public static byte[] STF_GetTSDetail(TSHandle handle, byte[] pucTSResponse,
			int uiItemNumber) {
		Log.LOG_DEBUG("==========>> STF_GetTSDetail() => begain");
		if (handle == null) {
			Log.LOG_ERROR("---------->> STF_GetTSDetail() => Error! handle==null");
			return null;
		}

		if (pucTSResponse == null || pucTSResponse.length < 1) {
			Log.LOG_ERROR("---------->> STF_GetTSDetail() => Error! (pucTSResponse == null || pucTSResponse.length < 1))");
			handle.setErrCode(ConstTSAErr.STF_ERR_PARAMETER);
			return null;
		}
		byte[] byte1Data = null;
		try {
			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_STF_GetTSDetail,

					SocketPackageEncode.ReqAsn1Encode(handle.getHandle(),
							pucTSResponse, uiItemNumber));
			Log.writeTransData(seq, "STF_GetTSDetail_req.cer");
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			if (resq == null) {
				Log.LOG_ERROR("---------->> STF_GetTSDetail() => Error! Get resq==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}
			Log.writeTransData(resq, "STF_GetTSDetail_resp.cer");
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG_ERROR("---------->> STF_GetTSDetail() => Error! Get mapData==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
				return null;
			}

			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG_ERROR("---------->> STF_GetTSDetail() => Error! Get ErrCode="
						+ errCode);
				handle.setErrCode(errCode);
				return null;
			}

			byte1Data = (byte[]) mapData.get("byte1Data");
			if (byte1Data == null) {
				Log.LOG_ERROR("---------->> STF_GetTSDetail() => Error!byte1Data ==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}

		} catch (Exception e) {
			Log.LOG_ERROR("---------->> STF_GetTSDetail Exp=" + e.getMessage());
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			return null;
		}
		Log.LOG_DEBUG("==========>> STF_GetTSDetail() => end");
		return byte1Data;
	}

	/**
	 * Queries the server's time source of the given type and returns its reply as text. A null
	 * handle is logged at debug level only, unlike the other methods, which log it as an error.
	 */
	public static String STF_TimeSource(TSHandle handle, int uiTimeSourceType) {
		Log.LOG_DEBUG("==========>> STF_TimeSource() => begain");
		if (handle == null) {
			Log.LOG_DEBUG("---------->> STF_TimeSource() => Error! handle==null");
			return null;
		}
		byte[] byte1Data = null;
		try {
			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_STF_TimeSource,
					SocketPackageEncode.ReqAsn1Encode(handle.getHandle(),
							uiTimeSourceType));
			Log.writeTransData(seq, "STF_TimeSource_req.cer");
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			if (resq == null) {
				Log.LOG_ERROR("---------->> STF_TimeSource() => Error! Get resq==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}
			Log.writeTransData(resq, "STF_TimeSource_resp.cer");
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG_ERROR("---------->> STF_TimeSource() => Error! Get mapData==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
				return null;
			}
			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG_ERROR("---------->> STF_TimeSource() => Error! Get ErrCode="
						+ errCode);
				handle.setErrCode(errCode);
				return null;
			}

			byte1Data = (byte[]) mapData.get("byte1Data");
			if (byte1Data == null) {
				Log.LOG_ERROR("---------->> STF_TimeSource() => Error!byte1Data ==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> STF_TimeSource Exp=" + e.getMessage());
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			return null;
		}
		Log.LOG_DEBUG("==========>> STF_TimeSource() => end");
		// new String(byte[]) decodes with the platform default charset, so non-ASCII content from
		// the server can read differently across JVMs.
		return new String(byte1Data);
	}

	/**
	 * Returns the server's current time as text; it follows the same exchange and error mapping as
	 * STF_TimeSource but sends only the handle value.
	 */
	public static String STF_GetCurTime(TSHandle handle) {
		Log.LOG_DEBUG("==========>> STF_GetCurTime() => begain");
		if (handle == null) {
			Log.LOG_DEBUG("---------->> STF_GetCurTime() => Error! handle==null");
			return null;
		}
		byte[] byte1Data = null;
		try {
			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_STF_GetCurTime,
					SocketPackageEncode.ReqAsn1Encode(handle.getHandle()));
			Log.writeTransData(seq, "STF_GetCurTime_req.cer");
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			if (resq == null) {
				Log.LOG_ERROR("---------->> STF_GetCurTime() => Error! Get resq==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}

			Log.writeTransData(resq, "STF_GetCurTime_resp.cer");
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG_ERROR("---------->> STF_GetCurTime() => Error! Get mapData==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
				return null;
			}
			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG_ERROR("---------->> STF_GetCurTime() => Error! Get ErrCode="
						+ errCode);
				handle.setErrCode(errCode);
				return null;
			}

			byte1Data = (byte[]) mapData.get("byte1Data");
			if (byte1Data == null) {
				Log.LOG_ERROR("---------->> STF_GetCurTime() => Error!byte1Data ==null");
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				return null;
			}
		} catch (Exception e) {
			Log.LOG_ERROR("---------->> STF_GetCurTime Exp=" + e.getMessage());
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			return null;
		}
		Log.LOG_DEBUG("==========>> STF_GetCurTime() => end");
		return new String(byte1Data);
	}

	/**
	 * One-shot helper: it re-initialises the connection from InitServiceConnect(null) on each
	 * call, then creates a response for asn1Req with a fixed signature algorithm id. The TSHandle
	 * is new and never passed through STF_InitEnvironment, and it is discarded afterwards, so a
	 * caller sees only a null result on failure and no error code.
	 */
	public static byte[] sendMsg(byte[] asn1Req) {

		TSHandle handle = new TSHandle();
		InitServiceConnect(null);
		return STF_CreateTSResponse(handle, asn1Req,
				131585);
	}

	/**
	 * Convenience overload that fixes callMode to ConstUtil.STF_TIMESTAMP_CALL_MODE_ZAYK.
	 */
	public static String STF_CreateRFC3161TimeStamp_EX(TSHandle handle,
			String inFilePath, String outFilePath, int signAlgo, int hashAlgo) {
		return STF_CreateRFC3161TimeStamp_EX(handle, inFilePath, outFilePath,
				ConstUtil.STF_TIMESTAMP_CALL_MODE_ZAYK, signAlgo, hashAlgo);
	}

	/**
	 * Time-stamps a PDF: it checks the input path, derives an output path when none is given, then
	 * lets CreateSignedTimeStamp write a detached signature. There are three outcomes: the output
	 * path on success, null with an error on the handle for an empty input path, or "" after
	 * printing the message for any exception.
	 */
	public static String STF_CreateRFC3161TimeStamp_EX(TSHandle handle,
			String inFilePath, String outFilePath, String callMode,
			int signAlgo, int hashAlgo) {

		try {
			// 输入文件路径不存在
			if (inFilePath == null || "".equals(inFilePath)) {
				Log.LOG_ERROR("---------->> inFilePath() => Error! byte2Data == null");

				// An empty path is reported with STF_ERR_INVALID_IN_DATA_LENGTH and a literal
				// message instead of one from ConstTSAErr.getErrString.
				handle.setErrCode(ConstTSAErr.STF_ERR_INVALID_IN_DATA_LENGTH);
				handle.setErrMsg("输入参数错误");
				return null;
			}

			// The input file's existence is not checked here; a missing or unreadable file
			// surfaces as an exception from signDetached and ends in the "" result.
			File inFile = new File(inFilePath);

			// 为指定输出文件路径
			if (outFilePath == null || "".equals(outFilePath)) {

				String name = inFile.getName();

				// For example "/data/contract.pdf" gives name "contract.pdf", the substring
				// "contract" and the output "/data/contract_TimeStamp.pdf". The name must contain
				// a dot; otherwise lastIndexOf returns -1, substring throws and the method returns
				// "".
				String substring = name.substring(0, name.lastIndexOf('.'));

				outFilePath = inFile.getParent() + "/" + substring
						+ "_TimeStamp.pdf";

			}

			// The signer receives the handle, so its server calls use the handle value and record
			// their errors on the same handle the caller holds.
			CreateSignedTimeStamp signing = new CreateSignedTimeStamp(handle, callMode,signAlgo, hashAlgo);

			File outFile = new File(outFilePath);
			// sign the PDF
			signing.signDetached(inFile, outFile);

			// Returns the path of the File built from the given or derived output path.
			return outFile.getPath();

		} catch (Exception e) {
			System.out.println("---------------------->SignData system Err  msg:"+ e.getMessage());
			return "";
		}
	}

	/**
	 * Convenience overload that verifies without a password and in
	 * ConstUtil.STF_TIMESTAMP_CALL_MODE_ZAYK mode.
	 */
	public static JSONObject STF_VerifyRFC3161TimeStamp_EX(TSHandle handle,
			String filePath, int signAlgo, int hashAlgo) {

		return STF_VerifyRFC3161TimeStamp_EX(
				handle,filePath,null,signAlgo, hashAlgo, ConstUtil.STF_TIMESTAMP_CALL_MODE_ZAYK);
	}
	
	
	/**
	 * Verifies the time-stamp signatures in a PDF through ShowSignature and returns its JSON with
	 * "code" set to 0. An empty path returns null with an error on the handle; any exception is
	 * printed and also returns null, so null alone does not say which case occurred.
	 */
	public static JSONObject STF_VerifyRFC3161TimeStamp_EX(TSHandle handle,
			String filePath,String password,int signAlgo, int hashAlgo,String callMode)   
	{
		JSONObject json = new JSONObject();
		try {
			// 输入文件路径不存在
			if (filePath == null || "".equals(filePath)) {
				Log.LOG_ERROR("---------->> inFilePath() => Error! filePath == null");
				handle.setErrCode(ConstTSAErr.STF_ERR_INVALID_IN_DATA_LENGTH);
				handle.setErrMsg("输入参数错误");
				return null;
			}
			ShowSignature show = new ShowSignature(handle,signAlgo, hashAlgo);

			// password is handed unchanged to showSignature along with callMode and the path; the
			// algorithm ids were fixed when ShowSignature was constructed.
			json = show.showSignature(callMode,filePath,password);
			
			// put replaces any "code" entry showSignature may have set, so every non-null result
			// carries code 0.
			json.put("code", 0);
			
			return json;
		} catch (Exception e) {
			System.out.println("---------------------->ShowSignature system Err  msg:"+ e.getMessage());
			return null;
		}
	}

	/**
	 * Creates a response through _CreateTSResponse_EX with inDataType 2; the data, request type,
	 * extension and algorithm ids pass through unchanged.
	 */
	public static byte[] STF_CreateTSResponse_EX_notToDB(TSHandle handle,
			byte[] pucInData, int reqType, byte[] pucTSExt, int hashAlg,
			int signAlg) {
		return _CreateTSResponse_EX(handle, pucInData,
				2, reqType, pucTSExt,
				hashAlg, signAlg);

	}

	/**
	 * Same as the method above but with inDataType 1 for a supplied digest; neither public wrapper
	 * here passes 0, although the private method accepts it.
	 */
	public static byte[] STF_CreateTSResponseByDigest_EX(TSHandle handle,
			byte[] digest, int reqType, byte[] pucTSExt, int hashAlg, int signAlg)
	 {

		return _CreateTSResponse_EX(handle, digest,
				1, reqType, pucTSExt,
				hashAlg, signAlg);
	}

	/**
	 * Shared builder for responses that carry an inDataType; on failure it sets both the error
	 * code and the message on the handle. Only the send is inside a try, so an exception from
	 * encoding, decoding or parsing errCode propagates to the caller instead of becoming a null
	 * result.
	 */
	private static byte[] _CreateTSResponse_EX(TSHandle handle,
			byte[] inData, int inDataType, int reqType, byte[] pucTSExt,
			int hashAlg, int signAlg) {

		Log.LOG("==============>> STF_CreateTSResponse_EX() => begain", Global.LOG_DEBUG);
		if (handle == null) {
			Log.LOG("----------------->> STF_CreateTSResponse_EX() => Error! handle==null",
					Global.LOG_FATAL);
			return null;
		}
		// The accepted inputs are non-empty data, reqType 0 or 1, and inDataType 0, 1 or 2; for
		// example reqType 1 with inDataType 2 passes, while inDataType 3 is rejected with
		// STF_ERR_PARAMETER.
		if (inData == null
				|| inData.length < 1
				|| (reqType != 0 && reqType != 1)
				|| (inDataType != 0
						&& inDataType != 1 && inDataType != 2)) {
			Log.LOG("----------------->> STF_CreateTSResponse_EX() => Error! (pucInData == null || pucInData.length < 1 || (reqType != 0 && reqType != 1) || (inDataType != 0 && inDataType != 1 && inDataType != 2))",
					Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_ERR_PARAMETER);
			handle.setErrMsg(ConstTSAErr
					.getErrString(ConstTSAErr.STF_ERR_PARAMETER));
			return null;
		}
		byte[] byte1Data = null;

		byte[] seq = SocketPackageEncode.HSMRequest(
				OPType.M_STF_CreateTSResponseEx,
				SocketPackageEncode.ReqAsn1Encode(handle.getHandle(), inData,
						inDataType, reqType, pucTSExt, hashAlg, signAlg));
		
		// The trace names are shared with STF_CreateTSResponse_EX, so both methods write to the
		// same request and response trace files.
		Log.writeTransData(seq, "STF_CreateTSRequest_req.cer");
		
		byte[] resq = null;
		try
		{
			 resq = SocketService.ZAYK_SendAndReceive(seq);
		}catch(Exception e)
		{
			Log.LOG("----------------->> STF_CreateTSRequest() => Error! Get resq exp "+e, Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			handle.setErrMsg(ConstTSAErr
					.getErrString(ConstTSAErr.STF_TS_SERVER_ERROR));
			return null;
		}
		if (resq == null) {
			Log.LOG("----------------->> STF_CreateTSRequest() => Error! Get resq==null",
					Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			handle.setErrMsg(ConstTSAErr
					.getErrString(ConstTSAErr.STF_TS_SERVER_ERROR));
			return null;
		}
		Log.writeTransData(resq, "STF_CreateTSResponse_EX.cer");
		Map<String, Object> mapData = SocketPackageDecode
				.encDerToStruct_little_TSA(resq);
		if (mapData == null) {
			Log.LOG("----------------->> STF_CreateTSResponse_EX() => Error! Get mapData==null",
					Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
			handle.setErrMsg(ConstTSAErr
					.getErrString(ConstTSAErr.STF_TS_SYSTEM_FAILURE));
			return null;
		}
		// This parse is outside any try, so a missing or non-numeric errCode throws
		// NumberFormatException (or NullPointerException) out of the method.
		int errCode = Integer.parseInt((String) mapData.get("errCode"));
		if (errCode != 0) {
			Log.LOG("----------------->> STF_CreateTSResponse_EX() => Error! Get ErrCode="
					+ errCode, Global.LOG_FATAL);
			handle.setErrCode(errCode);
			handle.setErrMsg(ConstTSAErr.getErrString(errCode));
			return null;
		}
		byte1Data = (byte[]) mapData.get("byte1Data");
		if (byte1Data == null) {
			Log.LOG("----------------->> STF_CreateTSResponse_EX() => Error!byte1Data ==null",
					Global.LOG_FATAL);
			// Here a reply without byte1Data counts as a system failure, while the public
			// STF_CreateTSResponse_EX reports the same case as a server error.
			handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
			handle.setErrMsg(ConstTSAErr
					.getErrString(ConstTSAErr.STF_TS_SYSTEM_FAILURE));
			return null;
		}

		Log.LOG("===================>> STF_CreateTSResponse_EX() => end", Global.LOG_DEBUG);
		return byte1Data;
	}

	/**
	 * Verification variant that forwards a caller-supplied digest to the server alongside the
	 * response, algorithm ids and certificate.
	 */
	public static int STF_VerifyTSValidity_Ex(TSHandle handle,
			byte[] pucTSResponse, int uiHashAlgID, int uiSignatureAlgID,
			byte[] pucTSCert, byte[] digest) {
		return _VerifyTSValidity(handle, pucTSResponse, uiHashAlgID,
				uiSignatureAlgID, pucTSCert, digest);
	}

	/**
	 * Shared verification: returns 0 only when the server's errCode is 0, and the reply's data
	 * fields are never read. pucTSCert and digest may be null; they are passed to the encoder as
	 * they are, and the server decides what their absence means.
	 */
	private static int _VerifyTSValidity(TSHandle handle, byte[] pucTSResponse,
			int uiHashAlgID, int uiSignatureAlgID, byte[] pucTSCert,
			byte[] digest) {
		Log.LOG("==============>> STF_VerifyTSValidity() => begain", Global.LOG_DEBUG);
		if (handle == null) {
			Log.LOG("----------------->> STF_VerifyTSValidity() => Error! handle==null",
					Global.LOG_FATAL);
			return ConstTSAErr.STF_ERR_PARAMETER;
		}

		if (pucTSResponse == null || pucTSResponse.length < 1) {
			Log.LOG("----------------->> STF_VerifyTSValidity() => Error! (pucTSResponse == null || pucTSResponse.length < 1))",
					Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_ERR_PARAMETER);
			// The message gets a suffix naming the argument, which the other parameter errors in
			// this file do not add.
			handle.setErrMsg(ConstTSAErr
					.getErrString(ConstTSAErr.STF_ERR_PARAMETER)
					+ "  pucTSResponse == null");
			return handle.getErrCode();
		}

		// Unlike _CreateTSResponse_EX, encoding is inside the try here, so every exception,
		// including a failed errCode parse, becomes STF_TS_SERVER_ERROR on the handle.
		try {
			byte[] seq = SocketPackageEncode.HSMRequest(
					OPType.M_STF_VerifyTSValidity,
					SocketPackageEncode.ReqAsn1Encode(handle.getHandle(),
							pucTSResponse, uiHashAlgID, uiSignatureAlgID,
							pucTSCert, digest));

			Log.writeTransData(seq, "STF_VerifyTSValidity_req.cer");
			byte[] resq = SocketService.ZAYK_SendAndReceive(seq);
			if (resq == null) {
				Log.LOG("----------------->> STF_VerifyTSValidity() => Error! Get resq==null",
						Global.LOG_FATAL);
				handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
				handle.setErrMsg(ConstTSAErr
						.getErrString(ConstTSAErr.STF_TS_SERVER_ERROR));
				return handle.getErrCode();
			}
			Log.writeTransData(resq, "STF_VerifyTSValidity_resp.cer");
			Map<String, Object> mapData = SocketPackageDecode
					.encDerToStruct_little_TSA(resq);
			if (mapData == null) {
				Log.LOG("----------------->> STF_VerifyTSValidity() => Error! Get mapData==null",
						Global.LOG_FATAL);
				handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
				handle.setErrMsg(ConstTSAErr
						.getErrString(ConstTSAErr.STF_TS_SYSTEM_FAILURE));
				return handle.getErrCode();
			}
			int errCode = Integer.parseInt((String) mapData.get("errCode"));
			if (errCode != 0) {
				Log.LOG("----------------->> STF_VerifyTSValidity() => Error! Get ErrCode="
						+ errCode, Global.LOG_FATAL);
				handle.setErrCode(errCode);
				handle.setErrMsg(ConstTSAErr.getErrString(errCode));
				return handle.getErrCode();
			}

		} catch (Exception e) {
			Log.LOG("----------------->> STF_VerifyTSValidity Exp="
					+ e.getMessage(), Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_TS_SERVER_ERROR);
			handle.setErrMsg(ConstTSAErr
					.getErrString(ConstTSAErr.STF_TS_SERVER_ERROR));
			return handle.getErrCode();
		}

		Log.LOG("===================>> STF_VerifyTSValidity() => end", Global.LOG_DEBUG);
		return 0;
	}

	/**
	 * Fetches a certificate by id and type and throws ZAYKException instead of returning null. The
	 * handle must be non-null, because getHandle is called without a check. It records an error
	 * code on the handle for decode, server and missing-data failures, but not for a null id or an
	 * unbuilt request.
	 */
	public static byte[] _ExportCert(TSHandle handle ,byte[] id, Integer type)
			throws ZAYKException, Exception {
		byte[] certData = null;
		Log.LOG_DEBUG("==========>> ExportCert() => begain");

		if (id == null) {
			Log.LOG_ERROR("---------->> ExportCert() => id == null");
			throw new ZAYKException(ConstErr.getErrString(ConstTSAErr.STF_ERR_PARAMETER) + ", id = null",
					ConstTSAErr.STF_ERR_PARAMETER);
		}

		// The type Integer is passed as it is into the encoder; STF_ExportCert passes 1 and
		// STF_QueryExportCert passes 0.
		byte[] asn1Request = SocketPackageEncode.HSMRequest(
				OPType.M_STF_ExportCert, SocketPackageEncode
						.ReqAsn1Encode(handle.getHandle(), id, type));
		if (asn1Request == null) {
			Log.LOG_ERROR("---------->> ExportCert() => asn1Request == null");
			throw new ZAYKException(ConstErr.getErrString(ConstTSAErr.STF_ERR_PARAMETER) + ", asn1Request = null",
					ConstTSAErr.STF_ERR_PARAMETER);
		}
		Log.writeTransData(asn1Request, "ExportCert_req.cer");
		// Exceptions from the send are not caught here; they propagate as declared by the throws
		// clause, leaving the handle's error code unchanged.
		byte[] resq = SocketService.ZAYK_SendAndReceive(asn1Request);
		Log.writeTransData(resq, "ExportCert_resp.cer");
		Map<String, Object> mapData = SocketPackageDecode
				.encDerToStruct_little_TSA(resq);
		if (mapData == null) {
			Log.LOG("----------------->> STF_CreateTSResponse_EX() => Error! Get mapData==null",
					Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
			throw new ZAYKException("mapData Err "+ ConstTSAErr.getErrString(ConstTSAErr.STF_TS_SYSTEM_FAILURE),ConstTSAErr.STF_TS_SYSTEM_FAILURE);
		}
		// A non-numeric errCode throws NumberFormatException instead of ZAYKException, so callers
		// catching only ZAYKException will not see it.
		int errCode = Integer.parseInt((String) mapData.get("errCode"));
		if (errCode != 0) {
			Log.LOG("----------------->> STF_CreateTSResponse_EX() => Error! Get ErrCode="
					+ errCode, Global.LOG_FATAL);
			handle.setErrCode(errCode);
			throw new ZAYKException("get errCode Err"+ ConstErr.getErrString(errCode),errCode);
		}
		certData = (byte[]) mapData.get("byte1Data");
		if (certData == null) {
			Log.LOG("----------------->> STF_CreateTSResponse_EX() => Error!byte1Data ==null",
					Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
			throw new ZAYKException("get byte1Data Err "+ ConstErr.getErrString(ConstTSAErr.STF_TS_SYSTEM_FAILURE),ConstTSAErr.STF_TS_SYSTEM_FAILURE);
		}
		Log.LOG_DEBUG("==========>> ExportCert() => end");

		return certData;
	}

	public static byte[] STF_ExportCert(TSHandle handle)
			throws ZAYKException, Exception {

		// Sends a fixed ten-byte id with type 1, so the result does not depend on any
		// caller-chosen id.
		byte[] id = new byte[10];

		return ZaTSAApi._ExportCert(handle,id, 1);

	}

	public static byte[] STF_QueryExportCert(TSHandle handle ,byte[] id)
			throws ZAYKException, Exception {

		// Passes the caller's id with type 0; a null id makes _ExportCert throw ZAYKException with
		// STF_ERR_PARAMETER.
		return ZaTSAApi._ExportCert(handle,id, 0);

	}

	/**
	 * Asks the server for its hash method through M_STF_GetHashMethod and returns the raw
	 * byte1Data. It follows _ExportCert's sequence and exception rules, including the unchecked
	 * handle, and it traces under the ExportCert file names.
	 */
	public static byte[] TS_GetHashMethod(TSHandle handle)throws ZAYKException, Exception
	{
		byte[] certData = null;
		
		Log.LOG_DEBUG("==========>> TS_GetHashMethod() => begain");

		
		byte[] asn1Request = SocketPackageEncode.HSMRequest(
				OPType.M_STF_GetHashMethod, SocketPackageEncode
						.ReqAsn1Encode(handle.getHandle()));
		if (asn1Request == null) {
			Log.LOG_ERROR("---------->> TS_GetHashMethod() => asn1Request == null");
			throw new ZAYKException(ConstErr.getErrString(ConstTSAErr.STF_ERR_PARAMETER) + ", asn1Request = null",
					ConstTSAErr.STF_ERR_PARAMETER);
		}
		Log.writeTransData(asn1Request, "ExportCert_req.cer");
		byte[] resq = SocketService.ZAYK_SendAndReceive(asn1Request);
		Log.writeTransData(resq, "ExportCert_resp.cer");
		Map<String, Object> mapData = SocketPackageDecode
				.encDerToStruct_little_TSA(resq);
		if (mapData == null) {
			Log.LOG("----------------->> TS_GetHashMethod() => Error! Get mapData==null",
					Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
			throw new ZAYKException("mapData Err "+ ConstTSAErr.getErrString(ConstTSAErr.STF_TS_SYSTEM_FAILURE),ConstTSAErr.STF_TS_SYSTEM_FAILURE);
		}
		// As in _ExportCert, a failed parse throws NumberFormatException rather than
		// ZAYKException, and the handle keeps its previous error code.
		int errCode = Integer.parseInt((String) mapData.get("errCode"));
		if (errCode != 0) {
			Log.LOG("----------------->> TS_GetHashMethod() => Error! Get ErrCode="
					+ errCode, Global.LOG_FATAL);
			handle.setErrCode(errCode);
			throw new ZAYKException("get errCode Err"+ ConstErr.getErrString(errCode),errCode);
		}
		certData = (byte[]) mapData.get("byte1Data");
		if (certData == null) {
			Log.LOG("----------------->> TS_GetHashMethod() => Error!byte1Data ==null",
					Global.LOG_FATAL);
			handle.setErrCode(ConstTSAErr.STF_TS_SYSTEM_FAILURE);
			throw new ZAYKException("get byte1Data Err "+ ConstErr.getErrString(ConstTSAErr.STF_TS_SYSTEM_FAILURE),ConstTSAErr.STF_TS_SYSTEM_FAILURE);
		}
		
		Log.LOG_DEBUG("==========>> TS_GetHashMethod() => end");
		
		
		// The returned bytes are passed on without interpretation; how they name the hash method
		// is left to the caller.
		return certData; 
	}
	
	
}
