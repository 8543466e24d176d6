/*
 * A static, level-filtered logger that appends timestamped text lines to one file per day under a
 * directory picked from the operating system. Each call checks the shared level and whether that
 * directory already exists. The logger never creates the directory, so logging stays off until
 * something else makes it. The level and the writeFile flag are static state, set from outside
 * through the setters. writeTransData is a separate path that dumps raw bytes to files, and only
 * when writeFile is on.
 */
package com.rentetia.tsa.api.debug;

import com.rentetia.tsa.api.provider.Global;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log
{
    //日志等级: 0(FATAL) ~ 5(TRACE); 设置的等级越大, 输出的日志越详细
    private static int Level = Global.LOG_TRACE;
    /**
     * Gates only writeTransData; the text log ignores it.
     */
    private static boolean writeFile = false;

    public static void setLevel(int level){
        Level = level;
    }

    public static int getLevel(){
        return Level;
    }

    public static void setWriteFile(boolean write){
        writeFile = write;
    }
    public static boolean isWriteFile(){
        return writeFile;
    }

    private static String os = System.getProperty("os.name");
    private static String path_home = System.getProperty("user.home");
    /**
     * Worked once at class load: a null os.name gives "/var/log"; an os.name containing "linux" in
     * any case gives "/tmp"; anything else gives the user's home. Each is then followed by
     * "/zayk_log/", so on Linux the result is "/tmp/zayk_log/".
     */
    private static String path_prefix = ((os == null) ? "/var/log" : (os.toLowerCase().indexOf("linux") >= 0) ? "/tmp" : path_home) + "/zayk_log/";
    /**
     * Both formatters are shared and are used only inside the synchronized _Log.
     */
    private static SimpleDateFormat dfFilename = new SimpleDateFormat("yyyy_MM_dd");  
    private static SimpleDateFormat dfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");  
    
    public static void LOG_FATAL(String message) {
        LOG(message,Global.LOG_FATAL);
    }
    public static void LOG_ERROR(String message) {
        LOG(message,Global.LOG_ERR);
    }
    public static void LOG_WARN(String message) {
        LOG(message,Global.LOG_WARN);
    }
    public static void LOG_INFO(String message) {
        LOG(message,Global.LOG_INFO);
    }
    public static void LOG_DEBUG(String message) {
        LOG(message,Global.LOG_DEBUG);
    }
    public static void LOG_TRACE(String message) {
        LOG(message,Global.LOG_TRACE);
    }
    
    public static boolean isLogEnableFatal(){
        return isLogEnable(Global.LOG_FATAL);
    }
    public static boolean isLogEnableError(){
        return isLogEnable(Global.LOG_ERR);
    }
    public static boolean isLogEnableWarn(){
        return isLogEnable(Global.LOG_WARN);
    }
    public static boolean isLogEnableInfo(){
        return isLogEnable(Global.LOG_INFO);
    }
    public static boolean isLogEnableDebug(){
        return isLogEnable(Global.LOG_DEBUG);
    }
    public static boolean isLogEnableTrace(){
        return isLogEnable(Global.LOG_TRACE);
    }
    
    
    /**
     * Applies the same two gates as LOG, so a caller can skip building a costly message that would
     * be dropped. The directory is checked again on every call, so creating or deleting it turns
     * logging on or off at runtime.
     */
    public static boolean isLogEnable(int logLevel) {
        boolean bReturn = false;
        if(logLevel <= getLevel()){
            if(new File(path_prefix).isDirectory()){
                bReturn = true;
            }
        }
        
        return bReturn;
    }
    
    /**
     * Any level outside 0–4 that passes the gate is labelled TRACE. For example, with Level 5,
     * LOG(msg, -1) is written as TRACE, while LOG(msg, 7) is dropped because 7 > 5.
     */
    public static void LOG(String message, int logLevel) {
        if(logLevel <= getLevel()){
            if(new File(path_prefix).isDirectory()){
                if(logLevel <= getLevel()){
                    switch(logLevel){
                    case Global.LOG_FATAL:
                        _Log(new Date(),"FATAL",message);
                        break;
                    case Global.LOG_ERR:
                        _Log(new Date(),"ERROR",message);
                        break;
                    case Global.LOG_WARN:
                        _Log(new Date(),"WARN",message);
                        break;
                    case Global.LOG_INFO:
                        _Log(new Date(),"INFO",message);
                        break;
                    case Global.LOG_DEBUG:
                        _Log(new Date(),"DEBUG",message);
                        break;
                    default:
                        _Log(new Date(),"TRACE",message);
                        break;
                    }
                }        
            }
        }
    }
    
    /**
     * Synchronized because the two shared SimpleDateFormat instances are not thread-safe, and so
     * appends from different threads do not interleave. The file name is ZAYK_TSA_ plus yyyy_MM_dd
     * plus .log, so each calendar day gets a new file. Each line is "time - LEVEL - message",
     * encoded in the platform default charset. Any exception, including a null message, drops the
     * entry silently; the file is closed all the same.
     */
    public static synchronized void _Log(Date date, String level, String message) {
        FileOutputStream logFile = null;
        try {
            String dateStr = dfFilename.format(date);
            String FileName = path_prefix + "ZAYK_TSA_" + dateStr + ".log";
            logFile = new FileOutputStream(FileName, true);
            logFile.write(dfTime.format(date).getBytes());
            logFile.write(" - ".getBytes());
            logFile.write(level.getBytes());
            logFile.write(" - ".getBytes());
            logFile.write(message.getBytes());
            logFile.write("\n".getBytes());
        }
        catch (Exception e){
        }
        finally {
            try {
                if (logFile != null) {
                    logFile.close();
                }
            } catch (IOException e){
            }
        }
    }    

    /**
     * Returns at once unless writeFile is set. The subdirectory zayk_test_file is created under
     * path_prefix when it is absent. The named file is then overwritten, not appended to. An
     * IOException is printed to stderr instead of being thrown.
     */
    public static void writeTransData(byte[] data, String FileName){
        if(!isWriteFile()) return;
        File fD = new File(path_prefix + "/zayk_test_file/");
        if (!fD.isDirectory()){
            fD.mkdirs();
        }
        FileOutputStream fos = null;  
        try {
            fos = new FileOutputStream(path_prefix + "/zayk_test_file/" + FileName);
            fos.write(data);
        } catch (IOException e){
            e.printStackTrace();  
        }finally{  
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e){
            }  
        }  
    }  
}
