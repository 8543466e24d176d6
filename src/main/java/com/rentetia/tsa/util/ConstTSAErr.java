package com.rentetia.tsa.util;

/**
 * Error codes of the time stamp calls and the one message table for them. Besides the codes that
 * the API sets itself, the table holds every code that the time stamp server returns.
 */
public class ConstTSAErr {

	public static final int STF_TS_SERVER_ERROR = 0x0400A003;

	public static final int STF_ERR_PARAMETER = 0x0400A00A;

	public static final int STF_ERR_INVALID_IN_DATA_LENGTH = 0x0400A00B;

	public static final int STF_TS_SYSTEM_FAILURE = 0x0400A034;

	public static String getErrString(int errCode) {
		switch (errCode) {
		case STF_TS_SERVER_ERROR:
			return "时间戳服务器错误";
		case 0x0400A004:
			return "数据格式错误";
		case 0x0400A005:
			return "无效的详细信息项";
		case 0x0400A006:
			return "时间戳签名无效";
		case 0x0400A007:
			return "不支持的算法";
		case 0x0400A008:
			return "无效的请求";
		case 0x0400A009:
			return "时间戳与摘要不符";
		case STF_ERR_PARAMETER:
			return "输入参数错误";
		case STF_ERR_INVALID_IN_DATA_LENGTH:
			return "输入数据长度错误";
		case 0x0400A00C:
			return "时间源不可用";
		case 0x0400A00D:
			return "证书不存在";
		case 0x0400A00E:
			return "无效的句柄";
		case STF_TS_SYSTEM_FAILURE:
			return "系统失败";
		default:
			return "未知错误 " + errCode;
		}
	}
}
