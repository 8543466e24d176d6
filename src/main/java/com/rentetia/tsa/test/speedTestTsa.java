/*
 * Measures throughput of one chosen time-stamp operation. Main reads an operation number, a thread
 * count and a loop count from standard input, then opens the service. It prepares one request and
 * one response, starts threadNum workers that each repeat the chosen call loop times, and prints
 * the elapsed milliseconds and calls per second. All workers share the static handle, algorithm
 * values, request and response. Main must fill these before any thread starts, because operation 2
 * reads the request and operations 3 to 5 read the response. Operations 1 and 6 build their input
 * from a fixed message instead.
 */
package com.rentetia.tsa.test;

import com.rentetia.tsa.api.TSHandle;
import com.rentetia.tsa.api.ZaTSAApi;
import com.rentetia.tsa.util.ConstUtil;

import java.util.Map;

public class speedTestTsa implements Runnable {
	// 全局变量
	static int hashAlg = 2;
	static int signAlg = 65538;
	/**
	 * Both are set by main from console input before any worker starts; each worker reads loop for
	 * its iteration count.
	 */
	public static int loop = 0;
	public static int threadNum = 0;
	
	/**
	 * One handle is used by main's setup, by every worker thread and by the final clear.
	 */
	static TSHandle handle = new TSHandle();
	/**
	 * The operation number picked from the menu; a value outside 1 to 6 makes run loop without
	 * calling the service.
	 */
	private int iAlg = 0;

	/**
	 * Holds the last result for this instance only; each worker is a separate instance.
	 */
	byte[] outData = null;
	/**
	 * Filled once in main. The request feeds operation 2, and the response feeds operations 3, 4
	 * and 5.
	 */
	static byte[] pucTSRequest = null;
	static byte[] pucTSResponse = null;

	public speedTestTsa(int alg) {
		iAlg = alg;
	}

	@Override
	public void run() {
		// A null result in operations 1, 2 or 4 ends this worker early. Operations 3, 5 and 6 only
		// log and keep looping. An exception is logged, and the loop moves on to the next
		// iteration.
		for (int j = 0; j < loop; j++) {
			try {
				switch (iAlg) {
				case 1:
					outData = ZaTSAApi.STF_CreateTSRequest(handle,
							"test".getBytes(), 0, "".getBytes(), hashAlg);
					if (outData == null) {
						System.out.println("----->STF_CreateTSRequest err");
						return;
					}
					break;
				case 2:
					outData = ZaTSAApi.STF_CreateTSResponse(handle,
							pucTSRequest, signAlg);
					if (outData == null) {
						System.out.println("----->STF_CreateTSRequest err");
						return;
					}
					break;
				case 3:
					int rv = ZaTSAApi.STF_VerifyTSValidity(handle,
							pucTSResponse, hashAlg, signAlg, null);
					if (rv != 0) {
						System.out.println("----->TSA_VerifyTSValidity Err = "
								+ handle.getErrCode());
					}
					break;
				case 4:
					Map<String, Object> map = ZaTSAApi.STF_GetTSInfo(handle,
							pucTSResponse);
					if (map == null) {
						System.out.println("----->TSA_GetTSInfo Err = "
								+ handle.getErrCode());
						return;
					}
					break;
				case 5:
					// Asks for the detail selected by ConstUtil.STF_TIME_OF_STAMP from the shared
					// response.
					outData = ZaTSAApi.STF_GetTSDetail(handle, pucTSResponse,ConstUtil.STF_TIME_OF_STAMP);
					if (outData == null) {
						System.out.println("----->TSA_VerifyTSValidity Err = "
								+ handle.getErrCode());
					}
					break;
				case 6:
					outData = ZaTSAApi.STF_CreateTSResponse_EX(handle,
							"test".getBytes(), 0, "".getBytes(), hashAlg,
							signAlg);
					if (outData == null) {
						System.out
								.println("----->STF_CreateTSResponse_EX Err = "
										+ handle.getErrCode());
					}
					break;
				default:
					break;
				}
			} catch (Exception ex) {
				System.out.println("Speed Test Exp=" + ex.getMessage());
				ex.printStackTrace();
			}
		}
	}

	static void printHead() {
		System.out.println("************************************************************");
		System.out.println("*                                                          *");
		System.out.println("*          ZAYK TSA PRESS                                  *");
		System.out.println("*                                                          *");
		System.out.println("*        1.Gen TSA Request                                 *");
		System.out.println("*                                                          *");
		System.out.println("*        2.Gen TSA Response                                *");
		System.out.println("*                                                          *");
		System.out.println("*        3.VerifyTSValidity                                *");
		System.out.println("*                                                          *");
		System.out.println("*        4.GetTSInfo                                       *");
		System.out.println("*                                                          *");
		System.out.println("*        5.GetTSDetail                                     *");
		System.out.println("*                                                          *");
		System.out.println("*        6.Gen Request And Response                        *");
		System.out.println("*                                                          *");
		System.out.println("*        0.Exit                \t\t                       *");
		System.out.println("*                                                          *");
		System.out.println("************************************************************");
	}

	public static void main(String[] args) {		
		printHead();
		int iAlg = 0;
		try {
			byte[] inChar = new byte[10];
			System.out.println("Select Alg:");
			// Every answer is read into the same 10-byte buffer; only the bytes that this read
			// returned are parsed, and trim drops the line break.
			int len = System.in.read(inChar, 0, 10);
			iAlg = Integer.parseInt(new String(inChar, 0, len).trim());
			// Entering 0 exits before any count is read or the service is opened.
			if(iAlg == 0) return;
			
			System.out.println("Input Thread Num:");
			len = System.in.read(inChar, 0, 10);
			threadNum = Integer.parseInt(new String(inChar, 0, len).trim());
			System.out.println("Thread Num:"+threadNum);
			
			System.out.println("Input Loop Num:");
			len = System.in.read(inChar, 0, 10);
			loop = Integer.parseInt(new String(inChar, 0, len).trim());
			System.out.println("Loop Num:"+loop);
			
			// 初始化
			ZaTSAApi.InitServiceConnect(null);
			// As in the workers, a failed init is only logged, and setup continues with the same
			// handle.
			int rv = ZaTSAApi.STF_InitEnvironment(handle);
			if( rv != 0 )	{
				System.out.println("----->TSA_InitEnv Err = "+rv);
			}
			else	{
				System.out.println("=====>STF_InitEnvironment OK");
			}
			// The request and response are built before timing starts, so their cost stays out of
			// the measurement. If either is null, main returns before any thread is created.
			pucTSRequest = ZaTSAApi.STF_CreateTSRequest(handle,"test".getBytes(), 0, "".getBytes(), hashAlg);
			if(pucTSRequest == null) {
				System.out.println("----->STF_CreateTSRequest err");
				return;
			}
			pucTSResponse = ZaTSAApi.STF_CreateTSResponse(handle, pucTSRequest, signAlg);
			if( pucTSResponse == null ){
				System.out.println("----->STF_CreateTSResponse err");
				return;
			}		
			Thread[] threads = new Thread[threadNum];
			// The measured span includes creating and starting the threads as well as waiting for
			// all of them.
			long timeStart = System.currentTimeMillis();
			for (int i = 0; i < threadNum; i++) {
				speedTestTsa r = new speedTestTsa(iAlg);
				threads[i] = new Thread(r);
				threads[i].start();
			}
			for (int i = 0; i < threadNum; i++) {
				threads[i].join();
			}
			long timeEnd = System.currentTimeMillis();
			
			// Calls per second, e.g. 10 threads × 1000 loops in 2000 ms gives 5000 tps. The
			// product is long arithmetic; zero elapsed ms throws into the catch.
			System.out.println("Run Time: " + (timeEnd - timeStart) + " ms, "
					+ 1000L * loop * threadNum / (timeEnd - timeStart) + " tps.");
			
		    // The shared handle is cleared only on the path that printed the report; the early
		    // returns and any exception skip it.
		    ZaTSAApi.STF_ClearEnvironment(handle);
		} catch (Exception ex) {
			System.out.println("Test Exp=" + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
