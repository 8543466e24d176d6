/*
 * Holds process-wide static settings and fixed-size connection tables for up to 10 HSMs with 1024
 * sockets each. It also sets up the HSM address, log level and file-dump flag in one of two ways:
 * directly from an IP and port, or from a properties file. Both init methods push their log
 * settings into Log and return 0 on success or -1 on failure. _ReadConfig reopens and reparses the
 * file for every key.
 */
package com.rentetia.tsa.api.provider;

import com.rentetia.tsa.api.debug.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;

public class Global {
        //日志等级: 0(FATAL) ~ 5(TRACE); 数值越大越详细
    public final static int LOG_FATAL = 0;
    public final static int LOG_ERR   = 1;
    public final static int LOG_WARN  = 2;
    public final static int LOG_INFO  = 3;
    public final static int LOG_DEBUG = 4;
    public final static int LOG_TRACE = 5;


    //数据最大长度, 默认为100M
    public static int MaxDataLen  = 100*1024*1024;

    public final static int MAXSOCKETNUM  = 1024;
    public final static int MAXHSMNUM  = 10;
    //可连接的服务器端socket数量
    public static int SOCKETNUM  = 300;
    public static int HSMNUM  = 10;

    //各个服务器端socket连接
    public static Socket[][] ZAYK_Socket = new Socket[MAXHSMNUM][MAXSOCKETNUM];
    //input各个服务器端socket连接
    public static InputStream[][] ZAYK_InputStreams = new InputStream[MAXHSMNUM][MAXSOCKETNUM];
    //output各个服务器端socket连接
    public static OutputStream[][] ZAYK_OutputStreams = new OutputStream[MAXHSMNUM][MAXSOCKETNUM];
    //各个服务器端socket连接状态
    public static int[][] ZAYK_SocketState = new int[MAXHSMNUM][MAXSOCKETNUM];

    /**
     * Holds 10 queue references, each null until assigned.
     */
    public static ArrayBlockingQueue<Integer>[] hsmSocketQueue = new ArrayBlockingQueue[MAXHSMNUM];


    public static int GETKEYDEVICE = 0;
    public static int JCEVERSION  = 1;
    public static int TIMEOUT  = 0;
    public static int SELECTTIME  = 0;
    public static String HsmIp  = null;
    public static int HsmPort  = 0;

    private static String os = System.getProperty("os.name");
    public static String configPath  = null;
    /**
     * On Linux this is "/etc/zayktsa.ini", and elsewhere "zayktsa.ini" in the user's home.
     */
    private static String defConfigPath = (os.toLowerCase().indexOf("linux") >= 0) ? "/etc/zayktsa.ini" : System.getProperty("user.home")+"/zayktsa.ini";
    
    /**
     * Sets the HSM address, forces the log level to TRACE and file dumps off, and sets JCEVERSION
     * to 1. The warning line appears only if the log directory exists.
     */
    public static int init(String ip, int port) {
        try{
            HsmIp = ip;
            HsmPort = port;
            Log.setLevel(LOG_TRACE);
            Log.setWriteFile(false);
            
            JCEVERSION = 1;
            Log.LOG_WARN("======================>>>> Global.init ip port() => jceVersion = "+Global.JCEVERSION);
        }
        catch(Exception e)
        {
            Log.LOG_ERROR("----------------->>>> Global.init ip port() => Error! "+e.getMessage());
            return -1;
        }
        return 0;
    }    

    /**
     * Reads up to five keys, each with a fresh parse of the file. If the file cannot be read,
     * every read returns null with no defaults applied. Integer.valueOf(null) then throws, and the
     * method returns -1. A non-numeric LogLevel, such as "abc", also returns -1, after HsmIp has
     * already been set. writeFile is true only for "true" in any case.
     */
    public static int init(String cfgPath) {
        try{
            String HsmIpKey = "";
            String LogLevelKey = "";
            String WriteFileKey = "";
            String JCEVersionKey = "";
            String logLevel = "";
            String writeFile = "";
            String jceVersion = "";
        
            if(cfgPath == null || cfgPath.length() == 0){
                cfgPath = defConfigPath;
            }
            // Recorded before any read, so it keeps the chosen path even when init fails.
            configPath = cfgPath;

            // The presence of com.rentetia.svs.HsmIp only selects the key style. Values are then read
            // from com.rentetia.tsa.* keys, or from unprefixed keys when the probe key is absent.
            // HsmIp ends up null if the chosen key is missing.
            HsmIp = _ReadConfig(cfgPath, "com.rentetia.svs.HsmIp", null);
            if(HsmIp == null){
                HsmIpKey = "HsmIp";
                LogLevelKey = "LogLevel";
                WriteFileKey = "writeFile";
                JCEVersionKey = "jceVersion";

                HsmIp = _ReadConfig(cfgPath, HsmIpKey, null);
                logLevel = _ReadConfig(cfgPath, LogLevelKey, String.valueOf(LOG_TRACE));
                writeFile = _ReadConfig(cfgPath, WriteFileKey, "false");
                jceVersion = _ReadConfig(cfgPath, JCEVersionKey, "1");
            }
            else{
                HsmIpKey = "com.rentetia.tsa.HsmIp";
                LogLevelKey = "com.rentetia.tsa.LogLevel";
                WriteFileKey = "com.rentetia.tsa.writeFile";
                JCEVersionKey = "com.rentetia.tsa.jceVersion";

                HsmIp = _ReadConfig(cfgPath, HsmIpKey, null);
                logLevel = _ReadConfig(cfgPath, LogLevelKey, String.valueOf(LOG_TRACE));
                writeFile = _ReadConfig(cfgPath, WriteFileKey, "false");
                jceVersion = _ReadConfig(cfgPath, JCEVersionKey, "1");
            }

            Log.setLevel(Integer.valueOf(logLevel));
            Log.setWriteFile(Boolean.parseBoolean(writeFile));
            
            JCEVERSION = Integer.valueOf(jceVersion);
            Log.LOG_WARN("======================>>>> Global.readConfig() => jceVersion = "+JCEVERSION);
        }
        catch(Exception e)
        {
            Log.LOG_ERROR("----------------->>>> Global.readConfig() => Error! "+e.getMessage());
            return -1;
        }
        return 0;
    }

    /**
     * A missing key yields defaultValue. Any failure to open or load the file yields null whatever
     * the default, and the error is logged.
     */
    public static String _ReadConfig(String path, String item, String defaultValue) {
        Log.LOG_DEBUG("==================>Global._ReadConfig().");
        Properties prop = new Properties();
        InputStream in = null;
        String value=null;
        try {
            in = new FileInputStream(path);
            prop.load(in);
            value = prop.getProperty(item, defaultValue);
        }
        catch(Exception e) {
            Log.LOG_ERROR("==================>Global._ReadConfig() = "+e.getMessage());
        }
        finally{
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                
            }
        }
        return value;
    }
}
