/*
 * A checked exception that can carry a numeric code and message; only the two-argument constructor
 * sets them, otherwise the code is 0 and getErrMsg returns null.
 */
package com.rentetia.tsa.api.exception;

public class ZAYKException extends Exception {  
    
private int iErrCode;  
private String iErrMsg;  
  
public  ZAYKException(){  
    super();     
}    

public ZAYKException(String msg) {  
    super(msg);  
}
  
public ZAYKException(String msg, int err) {
    super(msg);
    iErrCode = err;
    iErrMsg = msg;
}  
  
public int getErrCode() { return iErrCode; }

public void setErrCode(int iErrCode) {
    this.iErrCode = iErrCode;
}

public String getErrMsg() {  
    return iErrMsg;  
}  

}
