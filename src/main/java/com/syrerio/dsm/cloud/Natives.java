package com.syrerio.dsm.cloud;

import com.syrerio.dsm.cloud.demote.SPContainer;

import java.util.List;

/**
 * Contains methods implemented natively using JNI.
 */
public class Natives 
{
	/**
	 * Writes a trace entry. 
	 * 
	 * @param msg  The text to write to the trace.
	 */
    public static native void tsmNativeTrace(String msg);

	/**
	 * Writes a FFDC. 
	 * 
	 * @param msg  The text to write to the FFDC.
	 */
    public static native void tsmNativeFFDC(String msg);	    
    
    /**
     * Writes a message with an associated message ID.   
     * 
     * @param messageID  The ID of the message
     * @param msgText  Array of strings to substitute into the NLS message.
     */
    public static native void tsmPrintMessage(int messageID, String[] msgText);

    /**
     * Determine whether cloud client error traces are enabled.
     */
    public static native boolean tsmCloudClientTraceEnabled();

    /**
     * Determine whether Java API traces are enabled.
     */
    public static native boolean tsmJavaTraceEnabled();
    
    /**
     * These two have no Javadoc. Like every method here, they are bound only once the native
     * library is loaded. Until then a call throws UnsatisfiedLinkError, which the DSMSystem option
     * getters catch, returning the default.
     */
    public static native void tsmNativeUpdateContainer(List<SPContainer> containers);
    /**
     * The long argument goes to native code as is; nothing on the Java side checks or interprets
     * it.
     */
    public static native boolean tsmNativeIsUploadCanceled(long ctlAddress);

    /**
     * Retrieve an integer option via a JNI callout.
     * 
     * @param optionKey  The name of the option to retrieve. 
     */
    public static native int tsmNativeGetIntOption(String optionKey);

    /**
     * Retrieve a boolean option via a JNI callout.
     * 
     * @param optionKey  The name of the option to retrieve. 
     */
    public static native boolean tsmNativeGetBooleanOption(String optionKey);
   
    /**
     * Retrieve a string option via a JNI callout.
     * 
     * @param optionKey  The name of the option to retrieve. 
     */
    public static native String tsmNativeGetStringOption(String optionKey);

    /**
     * Consume cloud statistics and store them in the cloud client statistics.
     * 
     * @param stats  The array of timings and sizes to be stored.
     * 
     * @param id  The id the statistics belong to.
     *
     */
    public static native void tsmNativeRecordCloudStats(long[] stats, int id);

    /**
     * Send read cache IO statistics.
     *
     * @param stats  The array of timings and sizes to be stored.
     *
     * @param id  The id the statistics belong to.
     *
     */
    public static native void tsmNativeSendCloudReadCacheStats(long[] stats, int id);

}
