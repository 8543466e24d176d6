/*
 * Runs an interactive console menu that exercises the ZaTSAApi time-stamp calls one at a time and
 * prints each result or error code. A service connection is opened once before the menu loop and
 * closed in the finally block, however main ends. One TSHandle is shared by every call. When a
 * call returns null or a non-zero status, the failure detail is usually read back from that
 * handle. Most menu entries build a request from the fixed bytes "test", turn it into a response
 * and then verify or query that response, so each entry is self-contained. The PDF entries instead
 * read file paths from the same Scanner.
 */
package com.rentetia.tsa.test;

import com.alibaba.fastjson.JSONObject;
import com.rentetia.tsa.api.TSHandle;
import com.rentetia.tsa.api.ZaTSAApi;
import com.rentetia.tsa.api.provider.OPType;
import com.rentetia.tsa.org.bouncycastle.util.encoders.Base64;
import com.rentetia.tsa.util.ConstUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Scanner;

/**
 * Every method is static and all work happens in main, so the class only holds the shared
 * algorithm settings and two helpers.
 */
public class TSATest {
	/**
	 * Passed as the hash-algorithm argument to every request, verify and PDF call below, so
	 * changing it affects all menu entries at once.
	 */
	static int hashAlg = 2;//算法
	/**
	 * Passed as the signing-algorithm argument to every response, verify and PDF call. The PDF
	 * calls take it before hashAlg, while the other calls take it after.
	 */
	static int signAlg = 65538;//签名算法
	
	/**
	 * 读取证书文件
	 * @param fileName--证书路径
	 * @return 文件内容
	 */
	public static byte[] readCertFile(String fileName){
		// Returns null only when the file cannot be opened. The buffer is sized from available()
		// before reading, and the loop keeps calling read until it reports end of stream. If that
		// read throws, the exception is printed and whatever array was made so far is returned.
		File file = new File(fileName);
		FileInputStream reader = null;
		try {
			reader = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
		byte[] bytes = null;
		try {
			bytes = new byte[reader.available()];
			while(reader.read(bytes) != -1){}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bytes;
	}
	/**
	 * Each pass of the loop prints the menu, reads one choice and runs one entry. Results from one
	 * entry are not reused by the next, because every entry rebuilds its own request and response.
	 */
	public static void main(String[] args) {
		// Holds the int status of calls that report success as 0, which the branches below check
		// with rv != 0.
		int	rv = 0;			//返回值
		// The same handle goes to every ZaTSAApi call. After a failed call, getErrCode() on it
		// gives the detail that is printed.
		TSHandle handle = new TSHandle();
		// These variables sit outside the loop and are overwritten by each entry. Entry 2 stores a
		// full response in pucTSRequest despite its name.
		byte[] pucTSRequest = null;
		byte[] pucTSResponse = null;
		byte[] rtnData = null;
		String outFilePath = null;
		String sRequest = "";
		String certData = "";
		
		Scanner sc = new Scanner(System.in);
		// Must come before any other ZaTSAApi call. It is paired with CloseServiceConnect in the
		// finally block.
		ZaTSAApi.InitServiceConnect(null);
		try {
			while(true) {
				
				System.out.println("**********示例公司时间戳接口测试(按Q/q退出)*********");
				System.out.println("*                                                  *");
				System.out.println("* ————环境函数                                     *");
				System.out.println("*    0.初始化环境                                  *");
				System.out.println("*    1.清除环境                                    *");
				System.out.println("* ————时间戳服务函数                               *");
				System.out.println("*    2.生成时间戳请求和应答                        *");
				System.out.println("*    3.生成时间戳请求                              *");
				System.out.println("*    4.生成时间戳应答                              *");
				System.out.println("*    5.验证时间戳有效性                            *");
				System.out.println("*    6.获取时间戳有效信息                           *");
				System.out.println("*    7.解析时间戳详细信息                          *");
				System.out.println("*    8.获取时间源信息                              *");
				System.out.println("*    9.获取服务器时间(网络有延时,仅供参考)         *");
				System.out.println("*    10.验证时间戳数据有效性         *");
				System.out.println("*                                                  *");
				System.out.println("* ————RFC3161时间戳接口                           *");
				System.out.println("*    50.对PDF加盖时间戳                    *");
				System.out.println("*    51.验证PDF文件时间戳                    *");
				System.out.println("****************************************************");
				System.out.print("请选择测试接口序号: ");
				// Stays -1 when the token is not a number, which matches no case, so the switch
				// does nothing and the menu is shown again.
				int selectChoice = -1;
				// hasNextInt only peeks. The non-numeric branch must consume the token with
				// next(), or the same bad token would be seen on every pass.
				if (sc.hasNextInt()) {
					selectChoice = sc.nextInt();
				} else {
					if(sc.hasNext()) {
						// Q or q returns from main. The finally block still runs, closing the
						// Scanner again and closing the service connection.
						if (sc.next().toUpperCase().equals("Q")) {
							sc.close();
							return;
						}
					} else {
						// 输入结束
						return;
					}
				}
				
				// Choices that are not listed fall to default and do nothing.
				switch (selectChoice) {
				case 0:
					/**
					 * 初始化环境
					 */
					rv = ZaTSAApi.STF_InitEnvironment(handle);
					
					// A non-zero rv is printed as the error here, not the handle's error code.
					if (rv != 0){
						System.out.println("---------->TSA_InitEnv Err = " + rv);
					}
					else{
						System.out.println("==========>STF_InitEnvironment OK");
					}
					break;
				case 1:
					/**
					 * 清除环境
					 */
					rv = ZaTSAApi.STF_ClearEnvironment(handle);
					
					if (rv != 0){
						System.out.println("---------->TSA_ClearEnv Err = " + rv);
					}
					else{
						System.out.println("==========>STF_ClearEnvironment OK");
					}
					break;
				case 2:
					/**
					 * 生成时间戳请求和应答
					 */
					pucTSRequest = ZaTSAApi.STF_CreateTSResponse_EX(handle, "test".getBytes(), 0,"".getBytes(), hashAlg, signAlg);
					if (pucTSRequest == null){
						System.out.println("---------->STF_CreateTSResponse_Ex Err = " + handle.getErrCode());
					}
					else {
						sRequest = new String(Base64.encode(pucTSRequest));
						System.out.println("STF_CreateTSResponse_Ex=" + sRequest);
						System.out.println("STF_CreateTSResponse_ExLen=" + pucTSRequest.length);
						System.out.println("==========>STF_CreateTSResponse_Ex OK");
					}
					break;
				case 3:
					/**
					 * 生成时间戳请求
					 */
					pucTSRequest = ZaTSAApi.STF_CreateTSRequest(handle,"test".getBytes(),0,"".getBytes(), hashAlg);
					if (pucTSRequest == null) {
						System.out.println( "---------->TSA_CreateTSARequest Err = " + handle.getErrCode());
					}
					else {
						sRequest = new String(Base64.encode(pucTSRequest));
						System.out.println("TSA_CreateTSARequest=" + sRequest);
						System.out.println("TSA_CreateTSARequestLen=" + pucTSRequest.length);
						System.out.println("==========>STF_CreateTSRequest OK");
					}
					break;
				case 4:
					/**
					 * 生成时间戳应答
					 */
					pucTSRequest = ZaTSAApi.STF_CreateTSRequest(handle,"test".getBytes(),0, "".getBytes(), hashAlg);
					if (pucTSRequest == null) {
						System.out.println("---------->TSA_CreateTSARequest Err = " + handle.getErrCode());
					}
					else {
						pucTSResponse = ZaTSAApi.STF_CreateTSResponse(handle,pucTSRequest, signAlg);
						if (pucTSResponse == null) {
							System.out.println("---------->TSA_CreateTSAResponse Err = " + handle.getErrCode());
						}
						else {
							
							System.out.println("TSA_CreateTSAResponse=" + new String(Base64.encode(pucTSResponse)));
							System.out.println("TSA_CreateTSAResponseLen=" + pucTSResponse.length);
							System.out.println("==========>STF_CreateTSResponse OK");
						}
					}
					break;
				case 5:
					/**
					 * 验证时间戳有效性
					 */
					// 构造时间戳请求
					pucTSRequest = ZaTSAApi.STF_CreateTSRequest(handle,"test".getBytes(),1,"".getBytes(), hashAlg);
					if (pucTSRequest == null) {
						System.out.println("---------->TSA_CreateTSARequest Err = " + handle.getErrCode());
					}
					else {
						pucTSResponse = ZaTSAApi.STF_CreateTSResponse(handle,pucTSRequest, signAlg);
						if (pucTSResponse == null) {
							System.out.println("---------->TSA_CreateTSAResponse Err = " + handle.getErrCode());
						}
						else {	
							// A relative path, resolved against the process working directory. If
							// the file is missing, readCertFile returns null and that null is
							// passed on to the verify call.
							certData = "sm2_tsa_ok.crt";
							byte[] cert = readCertFile(certData);
							rv = ZaTSAApi.STF_VerifyTSValidity(handle, pucTSResponse,
									hashAlg,signAlg,cert);
							if (rv != 0 ){
								// On failure this prints the handle's error code, not rv.
								System.out.println("---------->TSA_VerifyTSValidity Err = " + handle.getErrCode());
							}
							else {
								System.out.println("==========>STF_VerifyTSValidity OK");
							}
						}
					}
					break;
				case 6:
					/**
					 * 获取时间戳有效信息
					 */
					// 构造时间戳请求
					pucTSRequest = ZaTSAApi.STF_CreateTSRequest(handle,"test".getBytes(),0,"".getBytes(), hashAlg);
					// 构造时间戳应答
					if (pucTSRequest == null) {
						System.out.println("---------->TSA_CreateTSARequest Err = " + handle.getErrCode());
					}
					else {
						pucTSResponse = ZaTSAApi.STF_CreateTSResponse(handle,pucTSRequest, signAlg);
						if (pucTSResponse == null) {
							System.out.println("---------->TSA_CreateTSAResponse Err = " + handle.getErrCode());
						}
						else {
							// The map values under "name" and "time" are cast to byte[] and
							// decoded with the platform default charset. The printed length counts
							// chars, so it can differ from the byte length for multi-byte text.
							Map<String, Object> map = ZaTSAApi.STF_GetTSInfo(handle,pucTSResponse);
							if (map == null) {
								System.out.println("---------->TSA_GetTSInfo Err = " + handle.getErrCode());
							}
							else {
								System.out.println("name = " + new String((byte[])map.get("name")));
								System.out.println("nameLen = " + new String((byte[])map.get("name")).length());
								System.out.println("time = " + new String((byte[])map.get("time")));
								System.out.println("timeLen = " + new String((byte[])map.get("time")).length());
								System.out.println("==========>STF_GetTSInfo OK");
							}
						}
					}
					break;
				case 7:
					/**
					 * 解析时间戳详细信息
					 */
					//构造时间戳请求
					pucTSRequest =  ZaTSAApi.STF_CreateTSRequest(handle,"test".getBytes(),0,"".getBytes(), hashAlg);
					if (pucTSRequest == null) {
						System.out.println("---------->TSA_CreateTSARequest Err = " + handle.getErrCode());
					}
					else {
						// 构造时间戳应答
						pucTSResponse =  ZaTSAApi.STF_CreateTSResponse(handle,pucTSRequest, signAlg);
		
						if (pucTSResponse == null) {
							System.out.println("---------->TSA_CreateTSAResponse Err = " + handle.getErrCode());
						}
						else {
							// A second menu, read from the same Scanner, picks which detail field
							// to extract from the response just built.
							System.out.println("********请选择需要获取的详细信息(按Q/q退出)*********");
							System.out.println("*                                                  *");
							System.out.println("*       1.签发时间                                 *");
							System.out.println("*       2.签发者的通用名                           *");
							System.out.println("*       3.时间戳请求的原始信息                     *");
							System.out.println("*       4.时间戳服务器的证书                       *");
							System.out.println("*       5.时间戳服务器的证书链                     *");
							System.out.println("*       6.时间戳的来源                             *");
							System.out.println("*       7.时间精度                                 *");
							System.out.println("*       8.响应方式                                 *");
							System.out.println("*       9.签发者国家                               *");
							System.out.println("*       10.签发者组织                              *");
							System.out.println("*       11.签发者城市                              *");
							System.out.println("*       12.签发者联系用电子信箱                    *");
							System.out.println("*                                                  *");
							System.out.println("****************************************************");
							int selectType = -1;
							if (sc.hasNextInt()) {
								selectType = sc.nextInt();
							} else {
								if(sc.hasNext()) {
									if (sc.next().toUpperCase().equals("Q")) {
										// Q here leaves main at once; the finally block still
										// closes the scanner and the connection.
										return;
									}
								}
								// This break leaves the outer switch, so a non-numeric, non-Q
								// token, or the end of input, skips the detail switch and returns
								// to the main menu.
								break;
							}
							// Numbers outside 1 to 12 match no case and print nothing.
							switch (selectType) {
							case 1:
								// Each case passes a different ConstUtil field selector to
								// STF_GetTSDetail and prints the returned bytes as text along with
								// the decoded length in chars.
								rtnData = ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_TIME_OF_STAMP);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("时间戳请求的原始信息=" + new String(rtnData));
									System.out.println("时间戳请求的原始信息长度=" + new String(rtnData).length());
								}
								break;
							case 2:
								rtnData =  ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_CN_OF_TSSIGNER);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("签发者的通用名=" + new String(rtnData));
									System.out.println("签发者的通用名长度=" + new String(rtnData).length());
								}
								break;
							case 3:
								rtnData =  ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_ORINGINAL_DATA);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("时间戳请求的原始信息=" + new String(rtnData));
									System.out.println("时间戳请求的原始信息长度=" + new String(rtnData).length());
								}
								break;
							case 4:
								rtnData =  ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_CERT_OF_TSSERVER);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("时间戳服务器的证书=" + new String(rtnData));
									System.out.println("时间戳服务器的证书长度=" + new String(rtnData).length());
								}
								break;
							case 5:
								rtnData = ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_CERTCHAIN_OF_TSSERVER);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("时间戳服务器的证书链=" + new String(rtnData));
									System.out.println("时间戳服务器的证书链长度=" + new String(rtnData).length());
								}
								break;
							case 6:
								rtnData =  ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_SOURCE_OF_TIME);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("时间源的来源=" + new String(rtnData));
									System.out.println("时间源的来源长度=" + new String(rtnData).length());
								}
								break;
							case 7:
								rtnData =  ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_TIME_PRECISION);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("时间精度=" + new String(rtnData));
									System.out.println("时间精度长度=" + new String(rtnData).length());
								}
								break;
							case 8:
								rtnData =  ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_RESPONSE_TYPE);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("响应方式=" + new String(rtnData));
									System.out.println("响应方式长度=" + new String(rtnData).length());
								}
								break;
							case 9:
								rtnData =  ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_SUBJECT_COUNTRY_OF_TSSIGNER);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("签发者国家=" + new String(rtnData));
									System.out.println("签发者国家长度=" + new String(rtnData).length());
								}
								break;
							case 10:
								rtnData =  ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_SUBJECT_ORGNIZATION_OF_TSSIGNER);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("签发者组织=" + new String(rtnData));
									System.out.println("签发者组织长度=" + new String(rtnData).length());
								}
								break;
							case 11:
								rtnData = ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_SUBJECT_CITY_OF_TSSIGNER);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("签发者城市=" + new String(rtnData));
									System.out.println("签发者城市长度=" + new String(rtnData).length());
								}
								break;
							case 12:
								rtnData = ZaTSAApi.STF_GetTSDetail(handle,pucTSResponse,ConstUtil.STF_SUBJECT_EMAIL_OF_TSSIGNER);
								if (rtnData == null){
									System.out.println("---------->TSA_GetTSDetail Err = " + handle.getErrCode());
								}
								else {
									System.out.println("签发者邮箱=" + new String(rtnData));
									System.out.println("签发者邮箱长度=" + new String(rtnData).length());
									// Only this sub-case prints the OK line.
									System.out.println("==========>STF_GetTSDetail OK");
								}
								break;
							}
						}
					}
					break;
				case 8:
					/**
					 * 获取时间源信息
					 */
					String timeSource = ZaTSAApi.STF_TimeSource(handle,OPType.DEF_TSATIMESOURCE_NULL);
					
					if (timeSource == null) {
						System.out.println("---------->STF_TimeSource Err = " + handle.getErrCode());
						
					}
					else {
						System.out.println("STF_TimeSource = " + timeSource);
						System.out.println("==========>STF_TimeSource OK");
					}
					
					timeSource = ZaTSAApi.STF_TimeSource(handle,OPType.DEF_TSATIMESOURCE_GPS);
					
					if (timeSource == null) {
						System.out.println("---------->STF_TimeSource Err = " + handle.getErrCode());
						
					}
					else {
						System.out.println("STF_TimeSource = " + timeSource);
						System.out.println("==========>STF_TimeSource OK");
					}
					
					timeSource = ZaTSAApi.STF_TimeSource(handle,OPType.DEF_TSATIMESOURCE_NTP);
					if (timeSource == null) {
						System.out.println("---------->STF_TimeSource Err = " + handle.getErrCode());	
					}
					else {
						System.out.println("STF_TimeSource = " + timeSource);
						System.out.println("==========>STF_TimeSource OK");
					}
					break;
				case 9:
					// Returns the server time as text, or null on failure with the code on the
					// handle.
					String timeStr = ZaTSAApi.STF_GetCurTime(handle);
					if (timeStr == null) {
						System.out.println("---------->STF_GetCurTime Err = " + handle.getErrCode());
						
					}
					else {
						System.out.println("STF_GetCurTime = " + timeStr);
						System.out.println("==========>STF_GetCurTime OK");
					}
					break;
				case 10:
					/**
					 * 验证时间戳数据有效性
					 */
					// 构造时间戳请求
					pucTSRequest =  ZaTSAApi.STF_CreateTSRequest(handle,"test".getBytes(),0,"".getBytes(), hashAlg);
					if (pucTSRequest == null) {
						System.out.println("---------->TSA_CreateTSARequest Err = " + handle.getErrCode());
					}
					else {
						// 构造时间戳应答
						pucTSResponse = ZaTSAApi.STF_CreateTSResponse(handle,pucTSRequest, signAlg);
						if (pucTSResponse == null) {
							System.out.println("---------->TSA_CreateTSAResponse Err = " + handle.getErrCode());
						}
						else {	
							// Same chain as entry 5, but with no certificate passed, and on
							// failure the returned rv is printed instead of the handle's error
							// code.
							rv = ZaTSAApi.STF_VerifyTSValidity(handle, pucTSResponse, hashAlg, signAlg, null);
							if (rv != 0 ){
								System.out.println("---------->STF_VerifyTSValidity_Data Err = " + rv);
							}
							else {
								System.out.println("==========>STF_VerifyTSValidity_Data OK");
							}
						}
					}
					break;
				case 50:
					/**
					 * 对PDF加盖时间戳
					 */
					String inFilePath = GetInputString(sc, "源文件路径:");
					// GetInputString repeats until it gets a non-empty token, so an empty answer
					// cannot be entered here despite the prompt.
					outFilePath = GetInputString(sc, "输出文件路径(可为空):");
					System.out.println("源文件路径:" + inFilePath);
					System.out.println("输出文件路径:" + outFilePath);
					// Argument order is signAlg then hashAlg. Success is judged only by a
					// non-null, non-empty returned path, which is printed as the output location.
					String result = ZaTSAApi.STF_CreateRFC3161TimeStamp_EX(handle,inFilePath, outFilePath, signAlg,
							hashAlg);
					
					if (result != null && !"".equals(result)) {
						System.out.println("加盖时间戳成功,生成路径:" + result);
					}
					else {
						System.out.println("加盖时间戳失败");
					}
					break;
				case 51:
					/**
					 * PDF时间戳验证
					 */
					String inFilePath2 = GetInputString(sc, "源文件路径:");
					// A null result means failure. Otherwise the "digest" and "timeStampToken"
					// fields are printed.
					JSONObject jsonObj = ZaTSAApi.STF_VerifyRFC3161TimeStamp_EX(handle, inFilePath2,
							signAlg, hashAlg);
					if (jsonObj != null) {
						System.out.println("验证成功");
						System.out.println("digest:" + jsonObj.getString("digest"));
						System.out.println("timeStampToken:" + jsonObj.getString("timeStampToken"));
					}
					else {
						System.out.println("验证失败");
					}
					break;
				default:
					break;
				}
				// A blank line separates one round's output from the next menu.
				System.out.println();
			}
		}
		catch(Exception e){
			// Any exception thrown inside the loop ends the program after its message is printed,
			// and the finally block then releases the Scanner and the connection.
			System.out.println(e.getMessage());
		}
		finally {
			// Runs on every exit path, including the returns for Q and end of input.
			sc.close();
			ZaTSAApi.CloseServiceConnect();
		}
	}
	
	/**
	 * Prompts and reads one token, repeating until that token is non-empty, then returns it.
	 */
	static String GetInputString(Scanner scanner, String title) {
		String retValue = null;
		while (true) {
			try {
				System.out.print(title);
				retValue = scanner.next();
			} catch (Exception e) {
				// When next() throws, this branch calls next() again to show the bad token. If
				// that call also throws, the exception leaves this method and reaches the catch in
				// main.
				System.out.println("Input error: " + scanner.next() + ", Try again.");
				continue;
			}
			
			// Tokens from next() are non-empty whenever it returns normally, so this check ends
			// the loop after the first successful read.
			if (retValue != null && retValue.length() > 0) {
				break;
			}
		}
		return retValue;
	}
}
