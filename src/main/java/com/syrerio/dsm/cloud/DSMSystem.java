package com.syrerio.dsm.cloud;

import com.syrerio.dsm.cloud.api.ReturnCode;
import com.syrerio.dsm.cloud.log.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * Class for general utility methods that don't belong elsewhere. 
 */
public class DSMSystem 
{    
    /**
     * Eagerly created singleton; the private constructor keeps it the only instance. All other
     * members are static and do not need it.
     */
    private static final DSMSystem instance      = new DSMSystem();
    /**
     * Return codes of loadJavaCertificates: 0 when every step succeeded, 1 when a trust store was
     * already configured and nothing was done, 2 when the instance certs directory could not be
     * listed, 3 when any exception occurred.
     */
    private static final int       RC_SUCCESS    = 0;
    private static final int       RC_SKIP       = 1;
    private static final int       RC_NOCERTSSPEC = 2;
    private static final int       RC_EXCEPTION  = 3;

    /**
     * Private constructor to prevent instantiation. 
     */
    private DSMSystem() 
    {
        
    }
    
    /**
     * Returns the DSMSystem singleton.
     * 
     * @return Returns the DSMSystem singleton.
     */
    public static DSMSystem getSystem() 
    {
        return instance;
    }
    
    /**
     * Returns the value of the supplied TSM option. If the option is not found, 
     * the default value is returned. 
     *
     * @param optionKey  The key of the option for which to return the value. Must be the actual 
     *                   TSM option name. Example: COMPRESSION, INSTANCE_NAME.
     * 
     * @param defaultValue  The value to return if the option is not found.
     * 
     * @return The value of the option, or the default value if the option is not found. 
     */
    public static int getIntOption (String optionKey, int defaultValue) 
    {
        // With no current value, the lookup is traced every time.
        return getIntOption(optionKey, defaultValue, null);  
    }
    
    /**
     * Returns the value of the supplied TSM option. If the option is not found, 
     * the default value is returned. 
     *
     * @param optionKey  The key of the option for which to return the value. Must be the actual 
     *                   TSM option name. Example: COMPRESSION, INSTANCE_NAME.
     * 
     * @param defaultValue  The value to return if the option is not found.
     * @param currentValue  The current value of the option which was previously looked up. If this parm 
     *                      is supplied and it equals the returned value then trace won't be written. 
     * 
     * @return The value of the option, or the default value if the option is not found. 
     */
    public static int getIntOption (String optionKey, int defaultValue, Integer currentValue) 
    {
        final Class<?> CLASS = DSMSystem.class; 
        final String METHOD = "getIntOption";
        int value = defaultValue; 
        
        try
        {
            // The key is upper-cased before the native lookup, so "compression" and "COMPRESSION"
            // resolve alike. A null key throws NullPointerException, which is logged, and the
            // default is returned.
            value = Natives.tsmNativeGetIntOption(optionKey.toUpperCase());
            
            // The null check must stay first. The != unboxes currentValue and would throw on null.
            if (currentValue == null || value != currentValue) {
                // Only trace when no value was known before or the value has changed, to avoid repeated trace noise.
                Log.trace (CLASS, METHOD, "%s value is %d", optionKey, value);
            }
        } 
        catch (UnsatisfiedLinkError ule)  {
            // Native library unavailable; keep the default value.
        } catch (Exception e) { 
            // UnsatisfiedLinkError is an Error, not an Exception, so it needs the separate catch
            // above. Without it, a missing native library would escape to the caller.
            Log.exception(CLASS, METHOD, e); 
        }
        
        return value;        
    }
    
    /**
     * Returns the value of the supplied TSM option. If the option is not found, 
     * the default value is returned. 
     *
     * @param optionKey  The key of the option for which to return the value. Must be the actual 
     *                   TSM option name. Example: COMPRESSION, INSTANCE_NAME.
     * 
     * @param defaultValue  The value to return if the option is not found.
     * 
     * @return The value of the option, or the default value if the option is not found. 
     */
    public static boolean getBooleanOption (String optionKey, boolean defaultValue) 
    {
        final Class<?> CLASS = DSMSystem.class; 
        final String METHOD = "getBooleanOption";
        boolean value = defaultValue; 
        
        try
        {
            value = Natives.tsmNativeGetBooleanOption(optionKey.toUpperCase());
            // Unlike getIntOption, this traces on every call.
            Log.trace (CLASS, METHOD, "%s value is %b", optionKey, value);
        }  
        catch (UnsatisfiedLinkError ule)  {
            // Native library unavailable; keep the default value.
        } catch (Exception e) { 
            Log.exception(CLASS, METHOD, e); 
        }
        
        return value;        
    }
    
    /**
     * Returns the value of the supplied TSM option. If the option is not found, 
     * the default value is returned. 
     *
     * @param optionKey  The key of the option for which to return the value. Must be the actual 
     *                   TSM option name. Example: COMPRESSION, INSTANCE_NAME.
     * 
     * @param defaultValue  The value to return if the option is not found.
     * 
     * @return The value of the option, or the default value if the option is not found. 
     */
    public static String getStringOption (String optionKey, String defaultValue) 
    {
        final Class<?> CLASS = DSMSystem.class; 
        final String METHOD = "getStringOption";
        String value = defaultValue; 
        
        try {
            String result = Natives.tsmNativeGetStringOption(optionKey.toUpperCase());
            
            // Null, empty and whitespace-only results all fall back to the default. A non-blank
            // result is returned untrimmed, e.g. " abc " stays " abc ".
            if (result == null) { 
                Log.trace (CLASS, METHOD, "%s value is null. Using default value of '%s'", optionKey, value); 
            } else if (result.trim().length() == 0) {
                Log.trace (CLASS, METHOD, "%s value is empty. Using default value of '%s'", optionKey, value);
            } else {               
                value=result; 
                Log.trace (CLASS, METHOD, "%s value is '%s'", optionKey, value);
            } 
        } 
        catch (UnsatisfiedLinkError ule)  {
            // Native library unavailable; keep the default value.
        } catch (Exception e) {
            Log.exception(CLASS, METHOD, e); 
        } 
        
        return value;        
    }
    
    // This routine fetches a string-based environment variable from the process environment and
    // returns its value if it parses as an integer and is not null or empty.  Otherwise,
    // it returns the specified default value.
    public static int getIntEnvVar (String key, int defaultValue) {
        try {
            String optValue = System.getenv(key);
        
            // Examples: "42" gives 42. "4x" and " 42" fail parseInt and give the default.
            if (optValue == null || optValue.isEmpty()) {
                return defaultValue;
            }
        
            return Integer.parseInt(optValue);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
    
    }
    
    /**
     * Returns a string representation of the JVM's threads (excluding thread groups) and stack. 
     * 
     * @return JVM's threads and stack. 
     */
    public static String getJVMThreads() 
    {
        final Class<DSMSystem> CLASS = DSMSystem.class; 
        final String METHOD = "getJVMThreads"; 
                        
        StringBuilder sb = new StringBuilder();
        
        try
        { 
            sb.append("\nJVM Thread Table\n");
            // Snapshot of all live threads; they are printed in no guaranteed order.
            Map<Thread, StackTraceElement[]> threadMap = Thread.getAllStackTraces(); 
            
            for (Thread t : threadMap.keySet()) {
                sb.append("  ========================================\n");
                sb.append("  Thread Id: " + t.getId() + ", " + t.getName() 
                        + ", State: " + t.getState() + ", Daemon: " + t.isDaemon()
                        + "\n  Stack:");
                // The stack is read again per thread, not taken from the map, so it shows the
                // thread at the moment it is printed.
                StackTraceElement[] ste = t.getStackTrace(); 
               
                for (StackTraceElement elem : ste) {
                    sb.append("\n  " + elem);                    
                }
                
                sb.append("\n");
            }
        }
        catch (Exception e) {
            // On failure the partial table built so far is still returned.
            Log.exception(CLASS, METHOD, e);
        }
        
        return sb.toString();
    }
    
    /**
     * Returns a string representation of information about the JVM (e.g., 
     * Java version, paths, memory utilization, etc.). 
     * 
     * @return JVM information
     */
    public static String getJVMInfo () {
        StringBuilder sb = new StringBuilder();
        Runtime runtime = Runtime.getRuntime();
        // Requests a collection first so the free and total memory figures below reflect collected
        // heap. gc() is only a request.
        runtime.gc(); 
        
        try {
        
            sb.append("\nJVM Information\n");
            sb.append("Version:         " + System.getProperty("java.version")).append("\n");
            sb.append("Runtime Version: " + System.getProperty("java.runtime.version")).append("\n");
            sb.append("JRE install dir: " + System.getProperty("java.home")).append("\n");
            sb.append("JRE vendor:      " + System.getProperty("java.vendor")).append("\n");
            sb.append("User directory:  " + System.getProperty("user.dir")).append("\n");
            sb.append("User home:       " + System.getProperty("user.home")).append("\n");
            sb.append("User name:       " + System.getProperty("user.name")).append("\n");
            sb.append("JAVA_HOME:       " + System.getenv("JAVA_HOME")).append("\n");
            sb.append("Max memory:      " + runtime.maxMemory() + " bytes").append("\n");
            sb.append("Total memory:    " + runtime.totalMemory() + " bytes").append("\n");
            sb.append("Free memory:     " + runtime.freeMemory() + " bytes").append("\n");
            sb.append("\n");
            sb.append("java.library.path:    ").append(System.getProperty("java.library.path")); 
            sb.append("\n");

            // If the classpath is longer than 150 characters, print its elements one per line
            // with a label for the first element.
            StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));

            // Long class paths are split one element per line. Example with ':' and
            // "a.jar:b.jar:c.jar": "Class path: a.jar", then indented "b.jar", and the loop leaves
            // "c.jar" to be printed after it.
            if (classPath.length() > 150) {
               String classPathSeparator = System.getProperty("path.separator");
               sb.append("Path separator:  '" + classPathSeparator + "'\n");
               int index = classPath.indexOf(classPathSeparator);
               Boolean firstItem = true;

               while (index > 0) {
                  String item = classPath.substring(0, index);
                  
                  if (firstItem) {
                      sb.append("Class path:      " + item + "\n");
                      firstItem = false;
                  }else {
                      sb.append("                 " + item + "\n");
                  }

                  // Removes the element and its one-character separator, so the next indexOf finds
                  // the following separator.
                  classPath.delete(0, index + 1);
                  index = classPath.indexOf(classPathSeparator);
               } 

               // The last element has no trailing separator, so it is left over after the loop.
               sb.append("                 " + classPath.toString() + "\n");
            } else {
               sb.append("Class path:      " + classPath + "\n");
            }
           
             // Called inside the try, so a failure here appends exception text instead of the
             // provider list.
             listProviders(sb);
        } catch (Exception e) {
          // Errors become part of the report rather than being logged, so callers always get a
          // string.
          sb.append(e.toString());
        }      
        return sb.toString(); 
    }
    
    
     /**
      * Builds instanceHome + "cacerts" from the JVM trust store file javaCert plus every file
      * under instanceHome + "certs", then points javax.net.ssl.trustStore at it. instanceHome is
      * concatenated as is, so it must end with a path separator.
      */
     public static int loadJavaCertificates(String javaCert, String instanceHome)
    {


        final Class<DSMSystem> CLASS = DSMSystem.class;
        final String METHOD = "loadJavaCertificates";
        int rc = RC_SUCCESS;

        try
        {

            File javaCertFile = new File(javaCert);
            File newTrustStore = new File(instanceHome + "cacerts");
            String trustStoreCred = "changeit";
            String instCertDirName = "certs";
            File[] instanceCertDirList;
            String fileName = "";
            InputStream javaCertStream;
            OutputStream out;
            CertificateFactory cf;
            if (null != System.getProperty("javax.net.ssl.trustStore")) {
                return RC_SKIP;
            }
                
            try {
                javaCertStream = new FileInputStream(javaCertFile);
                KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
                File instanceCertDir = new File(instanceHome + instCertDirName);
                instanceCertDirList = instanceCertDir.listFiles();
                keystore.load(javaCertStream, trustStoreCred.toCharArray());
                javaCertStream.close();
            
                if (null != instanceCertDirList) {
                    for (File importCertFile : instanceCertDirList)
                    {

                        fileName = importCertFile.toString();
                        // Aliases are the certificate file's path, so a file whose path is already
                        // an alias is not imported again.
                        if (!keystore.containsAlias(importCertFile.toString())) {
                            try {

                                // The whole file is read into memory, so available() in the loop
                                // below reports exactly the bytes left and reaches 0 at end of
                                // data.
                                InputStream certIn = getStream(importCertFile.toString());
                                BufferedInputStream bis = new BufferedInputStream(certIn);
                                cf = CertificateFactory.getInstance("X.509");
                                int certCount = 0;
                                
                                while (bis.available() > 0) {                    
                                    X509Certificate cert = (X509Certificate) cf 
                                            .generateCertificate(bis);
                                    // the first certificate of a file is stored under its name, the others numbered
                                    certCount++;
                                    // A file holding three certificates yields the aliases path,
                                    // path#2 and path#3.
                                    keystore.setCertificateEntry(importCertFile.toString() + (certCount > 1 ? "#" + certCount : ""), cert);
                                }
                                certIn.close();
                            }
                            
                            catch (Exception e) {
                                // One bad file does not stop the others. Certificates it added
                                // before failing stay in the store, and later successes do not
                                // reset rc.
                                rc = RC_EXCEPTION;
                                Log.exception (CLASS, METHOD, e);
                                Log.ffdc(CLASS, METHOD, "Exception " + fileName 
                                        + " " + e.getClass().getName() + e.getMessage() + " " + e.getStackTrace() + ". Continuing to attempt other files.", e);
                            }
                        }
                    }
                }
                else {
                    // listFiles returns null when the directory is missing or unreadable. The new
                    // store is still written, holding only the JVM certificates.
                    rc=RC_NOCERTSSPEC;                    
                }
                // Written even when some files failed to import.
                out = new FileOutputStream(newTrustStore);
                keystore.store(out, trustStoreCred.toCharArray());
                out.close();
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
                rc = RC_EXCEPTION;
                Log.exception(CLASS, METHOD, e);
                Log.ffdc (CLASS, METHOD, "Exception " + fileName 
                          + " " + e.getClass().getName() + e.getMessage() + " " + e.getStackTrace(), e);                
            }
            // Set whenever the file exists, including one left by an earlier call when this call
            // failed before storing.
            if (newTrustStore.exists()) {
                System.setProperty("javax.net.ssl.trustStore", newTrustStore.toString());
            }
        }

        catch (Exception e)
        {
            handleException(METHOD, e);
            rc = RC_EXCEPTION;
        }
        catch (Throwable t)
        {
            handleThrowable (METHOD, t);
            // Exceptions are caught above, so only Errors reach here, and rethrowing needs no
            // throws clause.
            throw t;
        }
        return rc;
    }

  
    /**
     * This method adds the IBMJCEPlus provider and marks it as preferred.
     * @return ReturnCode - Success if the method is successful or InternalError otherwise
     */
    public static int addSecurityProvider()
    {
        final Class<DSMSystem> CLASS = DSMSystem.class;
        final String METHOD = "addSecurityProvider";
        ReturnCode rc = ReturnCode.Success;
        Log.entry(CLASS,METHOD);
        try
        {
            // Loaded by reflection so this class still loads without the provider on the class
            // path. A missing provider gives InternalError instead.
            Class<?> providerClass = Class.forName("com.ibm.crypto.plus.provider.IBMJCEPlus");
            Provider p = (Provider) providerClass.newInstance();

            // Any registered copy is removed first, because insertProviderAt does nothing and
            // returns -1 when a provider of that name is installed.
            Security.removeProvider("com.ibm.crypto.plus.provider.IBMJCEPlus");
            Security.removeProvider("IBMJCEPlus");

            // Position 1 makes it the most preferred provider.
            Security.insertProviderAt(p, 1);
        }
        catch (ClassNotFoundException cnfe) 
        { 
            Log.ffdc(CLASS, METHOD, "No Class for IBMJCEPlus Provider", cnfe);
            rc = ReturnCode.InternalError; 
        }
        catch (InstantiationException ie)
        { 
            Log.ffdc(CLASS, METHOD, "Cannot Instantiate IBMJCEPlus Provider", ie);
            rc = ReturnCode.InternalError; 
        }
        catch (IllegalAccessException iae)
        { 
            Log.ffdc(CLASS, METHOD, "Illegal Access adding IBMJCEPlus Provider", iae);
            rc = ReturnCode.InternalError; 
        }
        catch (Exception e)
        { 
            Log.ffdc(CLASS, METHOD, "Unknown Exception adding IBMJCEPlus Provider", e);
            rc = ReturnCode.InternalError; 
        }

        Log.exit(CLASS, METHOD, rc);
        // Callers get the numeric code, not the enum.
        return rc.getValue();
    }

    /* 
     * Append the list of security providers in preferential order 
     */   
    private static void listProviders(StringBuilder sb)
    {

        try
        {
            sb.append("\nCrypto Security Providers: ");
            Provider[] providers = Security.getProviders();
            // Numbered from 1 to match Security's provider positions, most preferred first.
            int i = 1;
             
            for (Provider p : providers)
            { 
                try
                {
                    sb.append(i).append(". ").append(p.getName()) .append(" ");
                }
                catch (Exception e)
                { 
                    sb.append(i).append("Exception: " ).append(e.toString()); 
                }
                i++; 
            }
        }
        catch (Exception e)
        {
            sb.append("Exception listing providers " + e.toString());
        }
        sb.append("\n");
       
    }
    
     private static InputStream getStream(String fileName) throws IOException{
        FileInputStream f = new FileInputStream(fileName); 
        DataInputStream d = new DataInputStream(f);
        // The buffer is sized by available(), which for a local file is its remaining length.
        byte[] b = new byte[d.available()];
        d.readFully(b);
        return new ByteArrayInputStream(b);
    }
    
    /**
     * Catch all for Exceptions where we don't have a specific handler.
     * 
     * @param method  The calling method.
     * @param e  The Exception. 
     */
    private static void handleException(final String method, final Exception e) {
        final Class<DSMSystem> CLASS = DSMSystem.class; 
               
        Log.exception (CLASS, method, e); 
        Log.ffdc(CLASS, method, "Unhandled Exception " + e.getClass().getName() + " " + e.getMessage() + " " + e.getStackTrace(), e);
    }
    
    /**
     * Catch all for Throwables where we don't have a specific handler. 
     * 
     * @param method  The calling method. 
     * @param t  The throwable.
     */
    private static void handleThrowable(final String method, final Throwable t) {
        final Class<DSMSystem> CLASS = DSMSystem.class; 
                
        Log.exception (CLASS, method, t); 
        Log.ffdc(CLASS, method,"Unhandled Throwable " + t.getClass().getName()+ " " + t.getMessage(), t);  
    }    
}
