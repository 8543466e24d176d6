/*
 * Runs a concurrency test against the time-stamp service. It opens one service connection, then
 * starts eight threads that each repeatedly build a time-stamp request and a response from it.
 * Main waits for every thread and only then closes the connection, so the connection stays open
 * across all worker calls.
 */
package com.rentetia.tsa.test;

import com.rentetia.tsa.api.TSHandle;
import com.rentetia.tsa.api.ZaTSAApi;

public class MultiThreadTest {
	public static void main(String[]args){
		int thrdNum = 8;
		int loopNum = 10;
		// The array holds 128 slots, so thrdNum must stay at or below 128; only the first thrdNum
		// entries are filled and joined.
		Thread []t = new Thread[128];
		int hashAlg = 2;
		int signAlg = 65538;
		
		// The host comes from the com.rentetia.svs.HsmIp system property, with a built-in default
		// when it is unset, and the port is fixed.
		ZaTSAApi.InitServiceConnect(System.getProperty("com.rentetia.svs.HsmIp", "203.0.113.10"),13559);
		
		for(int i = 0;i< thrdNum;i++){
			// Each thread owns its handle and runs init, request, response and clear loopNum
			// times; a null request or response clears and ends that thread.
			t[i] = new Thread(()->{
				TSHandle handle = new TSHandle();
				byte[] pucTSRequest = null;
				byte[] pucTSResponse = null;
				
				for(int j=0;j< loopNum;j++){
					//初始化
					int rv = ZaTSAApi.STF_InitEnvironment(handle);
					// A failed init is only logged; the iteration still goes on to build a request
					// with this handle.
					if( rv != 0 )	{
						System.out.println("----->TSA_InitEnv Err = "+rv);
					}
					else	{
						System.out.println("=====>STF_InitEnvironment OK");
					}
					
					pucTSRequest = ZaTSAApi.STF_CreateTSRequest(handle,"test".getBytes(), 0, "".getBytes(), hashAlg);
					if( pucTSRequest == null )	{
						System.out.println("----->STF_CreateTSRequest err");
						ZaTSAApi.STF_ClearEnvironment(handle);
						return;
					}
					pucTSResponse = ZaTSAApi.STF_CreateTSResponse(handle, pucTSRequest, signAlg);
					if( pucTSResponse == null )	{
						System.out.println("----->STF_CreateTSResponse err");
						ZaTSAApi.STF_ClearEnvironment(handle);
						return;
					}
					
					 ZaTSAApi.STF_ClearEnvironment(handle);
				}
			});
			t[i].start();
		}
		
		for(int i = 0;i< thrdNum;i++){
				try {
					t[i].join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		
		// Runs only after every join has returned or been interrupted.
		ZaTSAApi.CloseServiceConnect();
		
		System.out.println("Test end.");
		
	}

}
