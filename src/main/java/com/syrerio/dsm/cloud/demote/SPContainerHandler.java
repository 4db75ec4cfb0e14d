package com.syrerio.dsm.cloud.demote;

import com.google.common.collect.Iterables;
import com.syrerio.dsm.cloud.Natives;
import com.syrerio.dsm.cloud.api.CloudStorageClass;
import com.syrerio.dsm.cloud.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Handles Storage Pool container information. Container candidates are collected here and sent to the
 * Storage Pool in batches from a separate thread.
 */
public class SPContainerHandler implements Runnable
{

    /**
     * Read at the top of every loop pass without holding MONITOR, so volatile makes the flag
     * visible to the worker thread.
     */
    private static volatile boolean shutdown = false;

    private static final Object MONITOR = new Object();
    private static final ConcurrentHashMap<String, SPContainer> toUpdate = new ConcurrentHashMap<>();

    /**
     * Add this container candidate to the queue.
     */
    public static void add(final String cntrName, final CloudStorageClass cloudStorageClass)
    {
    	// A different storage class replaces the queued entry; the same class only refreshes its
    	// last-read time.
    	final Optional<SPContainer> optionalCntr = Optional.ofNullable(toUpdate.get(cntrName));
        if (optionalCntr.isPresent() && optionalCntr.get().getCloudStorageClass()==cloudStorageClass.ordinal())
        {
            optionalCntr.get().refreshLastRead();
        }
        else
            toUpdate.put(cntrName, new SPContainer(cntrName, cloudStorageClass));
    }

    /**
     * Signal containers are available, so that the process can happen immediately rather than waiting.
     */
    public static void signal()
    {
        // This blocks while the worker holds MONITOR to send batches, and gets it only once the
        // worker is back in wait(). So a signal during a send still wakes the next wait.
        synchronized (MONITOR)
        {
            MONITOR.notify();
        }
    }

    /**
     * Shutdown and no longer wait for new Storage Pool entries. Only sets the flag; the worker exits after its next wakeup.
     */
    public static void shutdown()
    {
        // The worker still drains and sends whatever is queued after that wakeup before it leaves
        // the loop. Call signal() to avoid waiting up to an hour.
        shutdown = true;
    }

    @Override
    public void run()
    {
        final String METHOD = "run";

        synchronized (MONITOR)
        {
            // Run a 60 minutes by default, or until new work comes.
            while (!shutdown)
            {
                try
                {
                    Log.trace(this, METHOD, "Waiting for container work...");
                    // Wakes on signal(), on the 60-minute timeout (3,600,000 ms) or spuriously.
                    // Each wakeup processes whatever is queued, which may be nothing.
                    MONITOR.wait(TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES));

                    // If triggered, begin the work of updating the information. The entries are taken out
                    // of toUpdate first, so that those added or refreshed meanwhile are sent the next time.
                    final Collection<SPContainer> cntrCandidates = new ArrayList<>();
                    for (final String cntrName : toUpdate.keySet())
                        Optional.ofNullable(toUpdate.remove(cntrName)).ifPresent(cntrCandidates::add);
                    // For example, 250 candidates become batches of 100, 100 and 50. An empty
                    // queue makes no batches and no native call.
                    final Iterable<List<SPContainer>> batches = Iterables.partition(cntrCandidates, 100);
                    Log.trace(this, METHOD, "Sending over batches of containers.");
                    for (final List<SPContainer> batch : batches)
                    	Natives.tsmNativeUpdateContainer(batch);
                    Log.trace(this, METHOD, "Finished updating.");
                }
                catch (final InterruptedException e)
                {
                    Log.exception(this, METHOD, e);
                    // Restore the interrupt flag for whoever runs this Runnable, since the loop is
                    // abandoned.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            Log.trace(this, METHOD, "SPContainerHandler shutting down!");
        }
    }
}
