/*
 * Sends trace, message and FFDC text either to the storage pool's native trace through Natives or
 * to stdout. The trace entry points check isJavaTraceOn, then record builds one line from a type
 * marker, the class name, the method and the formatted arguments. write splits that line into
 * numbered parts when it is too long. write, writeMsg and writeFFDC each run firstTimeSetup on
 * first use, which probes native trace once and creates the shared SPLogWriter. useNativeTrace is
 * only set there, so until the first write every check reports trace as on and output would go to
 * stdout.
 */
package com.syrerio.dsm.cloud.log;

import com.syrerio.dsm.cloud.Natives;
import com.syrerio.dsm.cloud.api.ReturnCode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.jclouds.JcloudsVersion;

/**
 * Static class to handle all logging. Not meant to be the ONLY means of logging.
 */
public class Log
{
    /* Maximum length of one trace line; longer ones are split into parts. */
    private static int SP_MAX_VARG_SIZE = (1900 - 20);
    /**
     * Used between a message and an appended stack trace, so the separator follows the platform
     * running the code.
     */
    private static String NEW_LINE = System.getProperty("line.separator");
    /**
     * Read without the lock as a quick check; it becomes false only after the writer exists, so a
     * thread seeing false can use the writer directly.
     */
    private static volatile boolean firstTime = true;
    private static Object firstTimeLock = new Object();

    /*
     * True iff messages and traces are to go to the storage pool. Otherwise messages and traces go to stdout.
     */
    private static boolean useNativeTrace = false;

    /**
     * Used for casting out trace statements at runtime.
     */
    protected static SPLogWriter writer = null;

    

    /**
     * The marker starts each trace line so kinds can be told apart: a space for trace, ">" for
     * entry, "<" for exit and "E" for an exception.
     */
    private enum Type
    {
        TRACE(" "),
        ENTRY(">"),
        EXIT("<"),
        EXCEPTION("E");

        private final String marker;

        private Type(final String marker)
        {
            this.marker = marker;
        }

        public String getMarker()
        {
            return marker;
        }
    }

    /**
     * When native trace is not in use this returns true, so TraceFlagFilter lets every event
     * through when output goes to stdout.
     */
    public static boolean isCloudClientTraceOn()
    {
        if (useNativeTrace)
            return Natives.tsmCloudClientTraceEnabled();
        else
            return true;
    }

    /**
     * Return true iff Java trace is on.
     */
    public static boolean isJavaTraceOn()
    {
        if (useNativeTrace)
            return Natives.tsmJavaTraceEnabled();
        else
            return true;
    }

    public static void trace(final Object clazz, final String method, final String format, final Object... args)
    {
        if (isJavaTraceOn())
            record(Type.TRACE, clazz, method, format, args);
    }

    public static void entry(final Object clazz, final String method)
    {
        if (isJavaTraceOn())
            record(Type.ENTRY, clazz, method, null);
    }

    public static void entry(final Object clazz, final String method, final String format, final Object... args)
    {
        if (isJavaTraceOn())
            record(Type.ENTRY, clazz, method, format, args);
    }

    /**
     * The provider's simple class name prefixes the format, e.g. "class com.x.Foo" is cut after
     * its last '.' to give "Foo: " followed by the format.
     */
    public static void entryWithProvider(final Object clazz, final Object provider, final String method, final String format, final Object... args)
    {

        if (isJavaTraceOn())
        {
            if (provider != null)
            {
                String providerString = provider.getClass().toString();
                providerString = providerString.substring(providerString.lastIndexOf('.') + 1);
                entry(clazz, method, providerString + ": " + format, args);
            }
            else
            {
                entry(clazz, method, "Null provider: " + format, args);
            }
        }

    }

    public static void exit(Object clazz, String method)
    {
        if (isJavaTraceOn())
            record(Type.EXIT, clazz, method, null);
    }

    public static void exit(Object clazz, String method, String format, Object... args)
    {
        if (isJavaTraceOn())
            record(Type.EXIT, clazz, method, format, args);
    }

    public static void exit(Object clazz, String method, ReturnCode returnCode)
    {
        if (isJavaTraceOn())
        {
            if (returnCode != null)
            {
                // The code is written twice, once through its own toString with %s and once as its
                // numeric value with %d.
                Log.record(Type.EXIT, clazz, method, "rc = %s (%d)", returnCode, returnCode.getValue());
            }
            else
            {
                Log.record(Type.EXIT, clazz, method, "rc = null");
            }
        }
    }

    /**
     * The message and full stack are passed as a "%s" argument, so percent signs inside them are
     * not taken as format directives.
     */
    public static void exception(Object clazz, String method, Throwable t)
    {
        if (isJavaTraceOn())
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Exception: " + t.getMessage());
            sb.append(NEW_LINE);

            Log.getCompleteExceptionStack(sb, t);
            record(Type.EXCEPTION, clazz, method, "%s", sb.toString());
        }
    }

    public static void ffdc(Object clazz, String method, String text)
    {
        ffdc(clazz, method, text, null);
    }

    /**
     * No isJavaTraceOn check here, so FFDC text is written even when trace is off; with a null
     * clazz the text and throwable are dropped and only an error line is written.
     */
    public static void ffdc(Object clazz, String method, String text, Throwable t)
    {
        StringBuilder sb = new StringBuilder();

        if (clazz != null)
        {
            sb.append(clazz.getClass().getName() + " " + method);
            if (text != null)
            {
                sb.append(" ").append(text);
            }
            sb.append(NEW_LINE);

            if (t != null)
                Log.getCompleteExceptionStack(sb, t);
        }
        else
        {
            sb.append("ERROR: Given Object to log is null");
        }
        Log.writeFFDC(sb.toString());
    }

    /**
     * The stack trace is printed into an in-memory UTF-8 stream and decoded back, so it can be
     * appended to the builder instead of going to stderr.
     */
    private static void getCompleteExceptionStack(StringBuilder sb, Throwable t)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            PrintStream ps = new PrintStream(out, true, "UTF-8");
            t.printStackTrace(ps);
            ps.close();

            sb.append(new String(out.toByteArray(), StandardCharsets.UTF_8));

        }
        catch (UnsupportedEncodingException uee)
        {
            sb.append("FFDC Error UnsupportedEncodingException");
        }
    }

    /**
     * With a null format, String.format is skipped and any args are ignored, which is how the
     * entry and exit overloads without text log just the marker, class and method.
     */
    private static void record(Type t, Object clazz, String method, String format, Object... args)
    {
        StringBuilder sb = new StringBuilder();

        try
        {

            if (clazz != null)
            {
                String className;
                // Callers in static code can pass a Class object, which is named by its canonical
                // name; any other object is named by its runtime class.
                if (clazz instanceof Class)
                    className = ((Class) clazz).getCanonicalName();
                else
                    className = clazz.getClass().getName();

                sb.append(t.getMarker() + " " + className + " " + method);

                if (format != null)
                {
                    sb.append(" ").append(String.format(format, args));
                }
            }
            else
            {
                sb.append("ERROR: Given Object to log is null");
            }
        }
        catch (Exception e)
        {
            // A failure while formatting, such as a format/argument mismatch, keeps whatever was
            // built so far and appends the exception text and stack, so the call still produces
            // output.
            sb.append(NEW_LINE);
            sb.append(" Exception when trying to build trace string.");
            sb.append(NEW_LINE);

            sb.append(e.getMessage());
            sb.append(NEW_LINE);
            for (StackTraceElement element : e.getStackTrace())
            {
                sb.append("\t");
                sb.append(element.toString());
                sb.append(NEW_LINE);
            }
        }

        // Break apart the string into multiple pieces to be traced.
        write(sb, SP_MAX_VARG_SIZE);
    }

    /**
     * Writes the text, split into numbered parts of at most maxSize characters if it is longer.
     */
    protected static void write(final StringBuilder sb, final int maxSize)
    {
        // With a size of zero, start and end would both stay at 0 and the split loop below would
        // never finish.
        assert maxSize != 0;

        if (sb.length() <= maxSize)
        {
            write(sb.toString());
        }
        else
        {
            // Example with maxSize 1880 and 4000 characters: parts cover [0,1880), [1880,3760) and
            // [3760,4000), labelled part 1 to part 3; end is clamped to the length for the last
            // part.
            int start = 0;
            int end = maxSize;
            int i = 1;

            while (start < sb.length())
            {
                write("[part " + i + "] " + sb.substring(start, end));
                start = end;
                end = (sb.length() < end + maxSize) ? sb.length() : end + maxSize;
                i++;
            }
        }
    }

    public static class SPLogWriter
    {
        public void write(final String text)
        {
            // If the native call throws, an error and its stack go to stdout but the trace text
            // itself is not printed.
            if (useNativeTrace)
            {
                try
                {
                    Natives.tsmNativeTrace(text);
                }
                catch (Throwable t)
                {
                    System.out.println("ERROR: Could not log to native trace");
                    t.printStackTrace();
                }

            }
            else
                System.out.println(text);
        }

        public void writeMsg(final Message msg, final String[] params)
        {
            if (useNativeTrace)
            {
                try
                {
                    Natives.tsmPrintMessage(msg.getValue(), params);
                }
                catch (Throwable t)
                {
                    System.out.println("ERROR: Could not print msg natively");
                    t.printStackTrace();
                }
            }
            else
            {
                // Without native trace the message is only shown as its numeric value and
                // parameters, e.g. "msg 5 with params a, b, ." for two parameters.
                System.out.print("msg " + msg.getValue() + " with params ");
                for (String s : params)
                {
                    System.out.print(s + ", ");
                }
                System.out.println(".");
            }
        }

        /**
         * Writes the FFDC for the Storage Pool. If native trace is not available, then stdout is used.
         */
        public void writeFFDC(String text)
        {
            if (useNativeTrace)
            {
                try
                {
                    Natives.tsmNativeFFDC(text);
                }
                catch (Throwable t)
                {
                    // Unlike trace, a failed native FFDC still prints the text itself to stdout,
                    // so the data is not lost.
                    System.out.println("ERROR: Could not log FFDC: " + text);
                }
            }
            else
                System.out.println(text);
        }
    }

    /**
     * Does the actual writing to the proper logger.
     */
    protected static void write(final String text)
    {
        // Every write goes through this lazy check, so the first log call of the process decides
        // where all later output goes.
        if (firstTime)
            firstTimeSetup();

        writer.write(text);
    }

    /**
     * Writes a message through the writer.
     */
    public static void writeMsg(final Message msg, final String[] params)
    {
        if (firstTime)
            firstTimeSetup();

        writer.writeMsg(msg, params);
    }

    /**
     * FFDC calls {@link SPLogWriter#writeFFDC(String)}.
     */
    private static void writeFFDC(String text)
    {
        if (firstTime)
            firstTimeSetup();

        writer.writeFFDC(text);
    }

    /**
     * Initialize the writer if it is not set. See if the native trace is available and, if so, trace the jclouds version.
     */
    private static void firstTimeSetup()
    {
        synchronized (firstTimeLock)
        {
            // Checked again under the lock, because another thread may have finished setup while
            // this one waited.
            if (!firstTime)
                return;

            // A writer already set skips the native probe, so useNativeTrace stays false and that
            // writer is used as is.
            if (writer != null)
            {
                firstTime = false;
                return;
            }

            try
            {
                // A successful native call is the test that native trace is loaded; any Throwable,
                // such as a missing library, leaves output on stdout.
                Natives.tsmNativeTrace("Java trace -- useNativeTrace is now enabled.");
                useNativeTrace = true;
            }
            catch (Throwable e)
            {
                // could have been UnsatisfiedLinkError
            }

            writer = new SPLogWriter();
            // Called before firstTime is cleared; it calls Natives directly rather than write, so
            // it cannot re-enter this setup.
            traceJcloudsVersion();
            firstTime = false;
        }
    }

    /**
     * Write current JClouds version to the trace if Native trace is enabled.
     */
    private static void traceJcloudsVersion()
    {
        if (useNativeTrace)
        {
            try
            {
                JcloudsVersion version = JcloudsVersion.get();
                Natives.tsmNativeTrace("==================================");
                Natives.tsmNativeTrace("Apache jclouds " + version.toString());
                Natives.tsmNativeTrace("==================================");
            }
            catch (Throwable e)
            {
                // version tracing is best effort
            }
        }
    }
}
