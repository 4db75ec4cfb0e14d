package com.syrerio.dsm.cloud.api;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.inject.CreationException;
import com.google.inject.Module;
import com.syrerio.dsm.cloud.log.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.ContainerNotFoundException;
import org.jclouds.blobstore.domain.Blob;
import org.jclouds.blobstore.domain.BlobBuilder;
import org.jclouds.blobstore.domain.BlobMetadata;
import org.jclouds.blobstore.domain.PageSet;
import org.jclouds.blobstore.domain.StorageMetadata;
import org.jclouds.blobstore.domain.StorageType;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.jclouds.http.HttpResponseException;
import org.jclouds.io.MutableContentMetadata;
import org.jclouds.io.Payload;
import org.jclouds.logging.slf4j.config.SLF4JLoggingModule;
import org.jclouds.rest.AuthorizationException;
import org.jclouds.rest.ResourceNotFoundException;

/**
 * Cloud provider backed by a jclouds BlobStore. connect must succeed before container or object
 * calls, since they use bStore directly. Deletes run on one static pool shared across instances.
 */
public class ProviderJClouds extends AbstractCloudProvider
{
    // This is so that we can get jclouds logs through our logging system.
    private static final Iterable<Module> jcloudsLog = ImmutableSet.<Module> of(new SLF4JLoggingModule());

    /**
     * Bound of the shared delete queue. Once 20 threads are busy and 800 tasks are waiting,
     * CallerRunsPolicy makes the thread calling invokeAll run further deletes itself, so
     * submission slows instead of failing.
     */
    private static final int DELETE_QUEUE_SIZE = 800;

    private static final int CORE_THREADS_SIZE = 20;

    /**
     * Equal to CORE_THREADS_SIZE, so the pool never grows past 20 threads. Extra work waits in the
     * queue instead.
     */
    private static final int MAX_THREADS_SIZE = 20;

    // 1 minute
    private static final int KEEP_ALIVE_TIME = 1;

    // Maximum number of results per get.
    protected static final int LIST_MAX_RESULTS = 9998;

    /**
     * One pool is shared by every instance and by overlapping deleteObjects calls. It is created
     * lazily under THREAD_POOL_LOCK and never shut down here.
     */
    private static ThreadPoolExecutor threadPool = null;

    private static BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(DELETE_QUEUE_SIZE);

    private static Object THREAD_POOL_LOCK = new Object();

    private final String builderName;

    private final String endpoint;

    private Properties overrides = null;

    // ctx and bStore are reset by the close() method
    private BlobStoreContext ctx;

    /**
     * Volatile because delete tasks on pool threads read this field when they run. A close()
     * during deleteObjects makes later tasks see null, and those deletes fail.
     */
    private volatile BlobStore bStore;

    /**
     * Counters are updated per request, including from delete pool threads.
     */
    private CloudStats cloudStats = new CloudStats();

    // ------------------- CONSTRUCTOR ----------------------
    public ProviderJClouds(String builderName, String endpoint)
    {
        this.builderName = builderName;
        this.endpoint = endpoint;
    }

    /**
     * overrides are applied to the context builder only when non-null.
     */
    public ProviderJClouds(String builderName, String endpoint, Properties overrides)
    {
        this(builderName, endpoint);
        this.overrides = overrides;
    }

    // ------------------- PUBLIC METHODS ----------------------

    @Override
    public String getIdentifier()
    {
        // The endpoint doubles as the identifier and may be null.
        return endpoint;
    }

    /**
     * Checks given credentials are valid
     * 
     * @param id
     * @param password
     * @param bucketName - same name as cloud container
     * @param action
     * @return ValidateResult with return code (along with other optional properties)
     */
    @Override
    public ValidateResult verifyCredentials(String id, String password, String bucketName,
                    ValidateCloudAction action)
    {
        final String METHOD = "verifyCredentials";
        ValidateResult result = new ValidateResult();
        Log.entry(this, METHOD);

        result.setReturnCode(connect(id, password));

        if (result.getReturnCode() == ReturnCode.Success)
        {
            // Check for a non-existent container to make sure the connection works.

            try
            {
                // The boolean result is ignored. Only whether the call throws decides the outcome.
                bStore.containerExists("testcontainer");
                cloudStats.incrementHeadCount();
            }
            catch (ResourceNotFoundException e)
            {
                // A not-found or HTTP error during this probe means the credentials or endpoint
                // did not work, so it maps to NotConnected rather than through handleException.
                result.setErrorStringFromThrowable(e);
                result.setReturnCode(ReturnCode.NotConnected);
            }
            catch (HttpResponseException e)
            {
                result.setErrorStringFromThrowable(e);
                result.setReturnCode(ReturnCode.NotConnected);
            }
            catch (RuntimeException e)
            {
                result.setErrorStringFromThrowable(e);
                result.setReturnCode(handleException(METHOD, e));
            }
        }
        // The context is always closed, even on success. Callers must call connect again before
        // using the store.
        close();

        Log.exit(this, METHOD);
        return result;
    }

    /**
     * connect
     * 
     * @param id
     * @param password
     * @return
     */
    @Override
    public ReturnCode connect(String id, String password)
    {
        final String METHOD = "connect";
        ReturnCode rc = ReturnCode.InternalError;

        try
        {

            ContextBuilder ctxBuilder = null;
            Log.trace(this, METHOD, "Connection type: " + builderName + " endpointLocation: " + endpoint);

            // Use the system class loader as the thread context class loader so that
            // provider modules can be found outside the plugin's own class loader.

            Thread.currentThread().setContextClassLoader(ClassLoader.getSystemClassLoader());

            ctxBuilder = getContextBuilder(builderName).credentials(id, password);
            if (endpoint != null)
            {
                // For the file type the endpoint is a local path, passed as a file URI. If the
                // path does not exist, only a trace is written and the builder keeps its default
                // endpoint.
                if (builderName.equals(CloudTypes.file.getContextBuilderName()))
                {
                    File aFile = new File(endpoint);
                    if (aFile.exists())
                    {
                        ctxBuilder.endpoint(aFile.toURI().toString());
                    }
                    else
                    {
                        Log.trace(this, METHOD, "File does not exist: " + aFile.toURI().toString());
                    }
                }
                else
                {
                    ctxBuilder.endpoint(endpoint);
                }
            }
            if (overrides != null)
            {
                ctxBuilder.overrides(overrides);
            }

            ctxBuilder.modules(jcloudsLog);
            // An unknown provider or API name surfaces as NoSuchElementException, caught below as
            // NoProviderAPI.
            ctx = ctxBuilder.buildView(BlobStoreContext.class);
            if (ctx != null)
            {
                bStore = ctx.getBlobStore();
                rc = ReturnCode.Success;
            }
            else
                Log.trace(this, METHOD, "ctx is null.");
        }
        catch (NoSuchElementException nsee)
        {
            rc = ReturnCode.NoProviderAPI;
            Log.exception(this, METHOD, nsee);
        }
        catch (Exception e)
        {
            // Closes a context that was built before the failure.
            if (ctx != null)
                ctx.close();
            rc = handleException(METHOD, e);
        }

        return rc;
    }

    /**
     * close
     * 
     * @return
     */
    @Override
    public ReturnCode close()
    {
        // Can be called repeatedly or before connect. It always returns Success and leaves ctx and
        // bStore null.
        if (ctx != null)
        {
            ctx.close();
        }
        ctx = null;
        bStore = null;

        return ReturnCode.Success;
    }

    /**
     * createContainer
     * 
     * @param containerName
     * @param autoCreateBucket - not used by this provider
     * @return
     */
    @Override
    public ReturnCode createContainer(String containerName, boolean autoCreateBucket)
    {
        final String METHOD = "createContainer";
        ReturnCode rc = ReturnCode.InternalError;
        try
        {
            // A null location lets the provider choose its default location.
            bStore.createContainerInLocation(null, containerName);
            cloudStats.incrementPutCount();
            rc = ReturnCode.Success;
        }
        catch (Throwable e)
        {
            rc = handleException(METHOD, containerName, e);
        }

        return rc;
    }

    /**
     * deleteContainer
     * 
     * @param containerName
     * @return
     */
    @Override
    public ReturnCode deleteContainer(String containerName)
    {

        final String METHOD = "deleteContainer";
        ReturnCode rc = ReturnCode.InternalError;

        try
        {
            // Don't send delete if it doesn't exist
            if (bStore.containerExists(containerName))
            {
                bStore.deleteContainer(containerName);
                cloudStats.incrementDeleteCount();
            }
            else
            {
                Log.trace(this, METHOD, "WARN: Tried to delete container: " + containerName
                                + " but did not exist.");
            }
            cloudStats.incrementHeadCount();
            rc = ReturnCode.Success;
        }
        catch (Exception e)
        {
            rc = handleException(METHOD, containerName, e);
        }

        return rc;
    }

    @Override
    public UploadResult writeObject(String containerName, String key, ByteBuffer header,
                    ByteBuffer buffer, int storageClass, int lockDurationInDays,
                    ChronoUnit chronoUnit)
    {
        final String METHOD = "writeObject";
        ReturnCode rc = ReturnCode.InternalError;

        try
        {
            // Header bytes come first, then buffer, as one upload. rewind makes the read start at
            // the beginning of both.
            DualByteBufferInputStream stream = new DualByteBufferInputStream(header, buffer);
            stream.rewind();

            BlobBuilder blobBuilder = bStore.blobBuilder(key);
            Blob blob = null;

            String putResult = "";

            // The length is taken from the stream so the declared content length matches the bytes
            // sent.
            long contentLength = stream.length();
            blobBuilder.payload(stream).contentLength(contentLength);
            blob = blobBuilder.build();

            // The putBlob method returns an etag which a caller could use to verify data integrity.

            putResult = bStore.putBlob(containerName, blob);
            cloudStats.incrementPutCount();
            cloudStats.addBytesSent(contentLength);

            // A missing ETag is only logged. The write still counts as Success.
            if (putResult == null)
            {
                Log.trace(this, "writeObject", "No Etag returned");
            }
            else
            {
                Log.trace(this, "writeObject", "Returned Etag = " + putResult);
            }
            rc = ReturnCode.Success;
        }
        catch (Exception e)
        {
            rc = handleException(METHOD, containerName, e);
        }

        return new UploadResult(rc);
    }

    /**
     * readObject
     * 
     * @param containerName
     * @param key
     * @param buffer
     * @param offset
     * @param length
     * @param versionID
     * @return
     */
    @Override
    public ReturnCode readObject(String containerName, String key, ByteBuffer buffer, long offset,
                    long length, String versionID)
    {
        final String METHOD = "readObject";
        ReturnCode rc = ReturnCode.InternalError;
        try
        {
            // A null blob means the key is absent, reported as HTTP_NotFound.
            Blob blob = bStore.getBlob(containerName, key);
            cloudStats.incrementGetCount();

            if (blob == null)
            {
                Log.trace(this, "readObject", "blob is null; not found in cloud.");
                rc = ReturnCode.HTTP_NotFound;
            }
            else
            {
                // Bytes before offset are read and dropped, and at most length bytes are copied.
                // Example: offset 10, length 5 puts blob bytes 10..14 at buffer positions 0..4 and
                // leaves bytesRead at 15 (offset + length), or at the blob size if the stream ends
                // first.
                long bytesRead = 0;
                long bytesPut = 0;
                BufferedInputStream inStream = null;

                try
                {
                    Payload payload = blob.getPayload();
                    MutableContentMetadata metaData = payload.getContentMetadata();
                    long actualContentLength = metaData.getContentLength();

                    Log.trace(this, "readObject", "Expecting " + buffer.capacity() + " getting " + actualContentLength);

                    // The stream should come back ready to read from lowest offset.
                    inStream = new BufferedInputStream(payload.openStream());

                    // Read the entire stream into the buffer
                    buffer.clear();
                    int data = inStream.read();
                    // The buffer needs room for length bytes. Otherwise put throws
                    // BufferOverflowException, which the generic catch maps through
                    // handleException rather than the IOException branch.
                    while (data > -1 && bytesPut < length)
                    {
                        // Rather than seek on a stream, read through it.
                        if (bytesRead >= offset)
                        {
                            buffer.put( (byte) data);
                            bytesPut++;
                        }
                        data = inStream.read();
                        bytesRead++;
                    }
                    // Leaves position 0 and limit equal to bytesPut for the caller.
                    buffer.flip();
                    Log.trace(this, "readObject",
                                    new StringBuilder().append("Bytes Read: ").append(bytesRead)
                                                    .append(", Bytes Put: ").append(bytesPut)
                                                    .toString());
                    cloudStats.addBytesReceived(bytesRead);
                    rc = ReturnCode.Success;

                }
                catch (IOException e)
                {
                    Log.exception(this, METHOD, e);
                    Log.trace(this, "readObject", "Bytes Read: " + bytesRead);
                    // bytesRead counts from the start of the blob, skipped offset bytes included.
                    // A read error that arrives once that count equals the buffer capacity is
                    // still reported as Success.
                    if (bytesRead == buffer.capacity())
                    {
                        buffer.flip();
                        cloudStats.addBytesReceived(bytesRead);
                        rc = ReturnCode.Success;
                    }
                    else
                    {
                        rc = ReturnCode.JVM_InternalError;
                    }
                }
                catch (Exception e)
                {
                    Log.exception(this, METHOD, e);
                    rc = handleException(METHOD, containerName, e);
                }
                finally
                {
                    // Close the buffer and all streams
                    if (inStream != null)
                    {
                        inStream.close();
                    }
                    // The payload is released even when reading failed. An IOException from close
                    // here reaches the outer catch.
                    blob.getPayload().release();
                }
            }
        }
        catch (Exception e)
        {
            rc = handleException(METHOD, containerName, e);
        }

        return rc;
    }

    /**
     * auditObject
     * 
     * @param containerName
     * @param key
     * @param eTag 
     * @param versionID
     * @return
     */

    @Override
    public AuditResult auditObject(String containerName, String key, String eTag, String versionID)
    {

        final String METHOD = "auditObject";
        AuditResult result = new AuditResult(ReturnCode.InternalError);

        try
        {
            // A null result means the object does not exist.
            BlobMetadata obj = bStore.blobMetadata(containerName, key);
            if (obj != null)
                result.setBlobMetadata(obj);
            cloudStats.incrementHeadCount();
            if (obj == null)
            {
                // not existing means it's missing (we were assuming it is already undeleted if this method was called)
                result.setReturnCode(ReturnCode.ObjectMissing);
            }

            else if (eTag != null
                            && ! (eTag.equals( ((BlobMetadata) obj).getETag())))
            {
                // eTag mismatch means the object is damaged (we may not have the eTag passed to us)
                result.setReturnCode(ReturnCode.ObjectDamaged);
            }
            else
            {
                result.setReturnCode(ReturnCode.Success);
            }
        }
        catch (Exception e)
        {
            result.setReturnCode(handleException(METHOD, e));
        }

        return result;
    }

    /**
     * deleteObjects deletes a set of objects
     * 
     * NOTE: the versionIDs are not used in this provider. 
     * 
     * @param containerName 
     * @param key[]
     * @param versionIDs
     * @return ReturnCode
     */
    @Override
    public ReturnCode deleteObjects(final String containerName, String[] key, String[] versionIDs)

    {

        final String METHOD = "deleteObjects";
        ReturnCode rc = ReturnCode.InternalError;

        try
        {
            // Create the delete thread pool if necessary.
            // Assumption: as deletes occur in parallel 'bulk' operations, most of the time 
            // all of the threads should perform deletes, so if several
            // deleteObjects method calls overlap, assume that using this same 
            // thread pool is OK.
            synchronized (THREAD_POOL_LOCK)
            {
                // Built once, then reused by every later call.
                if (threadPool == null)
                {
                    threadPool = new ThreadPoolExecutor(CORE_THREADS_SIZE, MAX_THREADS_SIZE,
                                    KEEP_ALIVE_TIME, TimeUnit.MINUTES, queue,
                                    new ThreadPoolExecutor.CallerRunsPolicy());
                    // With core time-out allowed, all 20 threads exit after one idle minute, so no
                    // threads linger between bulk deletes.
                    threadPool.allowCoreThreadTimeOut(true);
                }
            }

            // Create a callable task to delete each object then execute
            // them all using the thread pool.

            List<Callable<Object>> tasks = new ArrayList<Callable<Object>>();
            // An empty key array builds no tasks and returns Success. A null array throws and maps
            // to JVM_InternalError.
            for (String k : key)
            {
                Callable<Object> c = new Callable<Object>()
                {
                    @Override
                    public Object call() throws Exception
                    {
                        // bStore is read when the task runs, not when it is created.
                        bStore.removeBlob(containerName, k);
                        // Counted whenever removeBlob returns, whether or not the object existed.
                        cloudStats.incrementDeleteCount();
                        return null;
                    }
                };
                tasks.add(c);
            }

            // Blocks until every task has finished or failed. An interrupt here reaches the outer
            // catch and maps to JVM_InternalError.
            List<Future<Object>> results = threadPool.invokeAll(tasks);

            // All objects are deleted when the invokeAll method returns.
            // Unpack the list of futures and check for any failures.
            for (Future<Object> future : results)
            {
                try
                {
                    // The first failing future ends the loop by throwing. Later futures are not
                    // inspected, but their deletes have already run.
                    future.get();
                }
                catch (ExecutionException ee)
                {
                    // The caller just expects objects to not be in the cloud...
                    // so don't report an error when they're not in the cloud already.
                    if (ee.getCause() instanceof ContainerNotFoundException)
                    {
                        continue;
                    }
                    else
                    {
                        if (ee.getCause() instanceof Exception)
                        {
                            // Rethrow the cause so handleException sees the jclouds exception
                            // type. An Error cause stays wrapped and maps to JVM_InternalError.
                            throw (Exception) ee.getCause();
                        }
                        else
                        {
                            throw ee;
                        }
                    }
                }
            }

            // We're through the list... so we did not fail-out
            rc = ReturnCode.Success;
        }
        catch (Exception e)
        {
            // A rejected execution is only logged, so rc keeps its InternalError default.
            if (e instanceof RejectedExecutionException)
            {
                Log.exception(this, METHOD, e);
            }
            else
            {
                rc = handleException(METHOD, containerName, e);
            }
        }
        return rc;

    }

    /**
     * sortedListOfObjects obtains a list of objects or a prefix
     * 
     * @param containerName
     * @param initialMarker 
     * @return list of objects in container, followed by the marker if there are more results
     *         and the return code value as the last element
     */
    @Override
    public String[] sortedListOfObjects(String containerName, String initialMarker)
    {
        final String METHOD = "sortedListOfObjects";
        ReturnCode rc = ReturnCode.InternalError;

        // Room for 9998 names plus the marker and the return code.
        ArrayList<String> objectList = new ArrayList<String>(10000);

        PageSet<? extends StorageMetadata> results;
        StorageMetadata storageMetadata = null;
        String objectName = "";
        String marker = initialMarker;

        try
        {
            // Set list options appropriately. Maximum number of results is 9998

            if (marker == null)
            {
                results = bStore.list(containerName,
                                ListContainerOptions.Builder.maxResults(LIST_MAX_RESULTS).recursive());
            }
            else
            {
                results = bStore.list(
                                containerName,
                                ListContainerOptions.Builder.maxResults(LIST_MAX_RESULTS).recursive().afterMarker(
                                                marker));
            }

            cloudStats.incrementListCount();

            // Create the iterator and the terms for getting the data back.
            // And get the marker to indicate if there are any more results.
            Iterator<? extends StorageMetadata> listIterator = results.iterator();
            // A null next marker means this is the last page.
            marker = results.getNextMarker();

            Log.trace(this, METHOD, "Finished getting iterator");

            while (listIterator.hasNext())
            {
                // Get the next object name
                storageMetadata = listIterator.next();
                // Only BLOB entries are returned. Folder and other entry types are skipped.
                if (storageMetadata.getType() == StorageType.BLOB)
                {
                    objectName = storageMetadata.getName();

                    // Names that are null or longer than 100 characters are dropped without a
                    // trace. A page can therefore hold fewer than LIST_MAX_RESULTS names while
                    // still returning MoreResults.
                    if (objectName == null || objectName.length() > 100)
                    {
                        // Drop an object name if it is null or greater than allowed
                        // max length.
                    }
                    else
                    {
                        objectList.add(objectName);
                    }
                }
            }

            if (marker == null)
            {
                rc = ReturnCode.Success;
            }
            else
            {
                rc = ReturnCode.MoreResults;
            }
        }
        catch (Exception e)
        {
            rc = handleException(METHOD, e);
        }

        // Check if there are more objects to retrieve. If they exist, add
        // the marker to the end of the list so that the caller can
        // try to get the more objects.
        if (rc == ReturnCode.MoreResults)
        {
            objectList.add(marker);
        }

        // Create the return code array element in the objectList using the return code value converted to a String.
        objectList.add("" + rc.getValue());

        return objectList.toArray(new String[objectList.size()]);
    }

    // ------------------- PROTECTED METHODS -------------------

    // Overridable hook for supplying the context builder
    protected ContextBuilder getContextBuilder(String name)
    {
        // Subclasses can return a preconfigured builder. The name is passed through unchanged.
        return ContextBuilder.newBuilder(name);
    }

    private ReturnCode handleException(String method, Exception e)
    {
        return handleException(method, null, e);
    }

    /**
     * Maps an exception to a return code, logging as appropriate.
     */
    private ReturnCode handleException(String method, String containerName, Throwable e)
    {

        Log.trace(this, method, "%s", e.toString());

        if (e instanceof AuthorizationException)
        {
            return ReturnCode.HTTP_Unauthorized;
        }
        if (e instanceof URISyntaxException)
        {
            return ReturnCode.BadCloudLocation;
        }
        if (e instanceof CreationException)
        {
            return ReturnCode.InjectorCreationError;
        }
        // connect catches NoSuchElementException itself and returns NoProviderAPI. Elsewhere the
        // same type maps to HTTP_CredentialError.
        if (e instanceof NoSuchElementException)
        {
            return ReturnCode.HTTP_CredentialError;
        }
        if (e instanceof UncheckedExecutionException)
        {
            Log.exception(this, method, e);
            Log.ffdc(this, method, e.getMessage());
            return ReturnCode.BadCloudLocation;
        }

        if (e instanceof ContainerNotFoundException)
        {
            return ReturnCode.ContainerNotFoundException;
        }

        if (e instanceof HttpResponseException)
        {
            HttpResponseException hre = (HttpResponseException)e;

            if (hre.getCause() instanceof SocketTimeoutException)
            {
                Log.trace(this, method, "SocketTimeoutException with " + containerName);
                Log.ffdc(this, method, "SocketTimeoutException: " + hre.getCause().getMessage());
                return ReturnCode.ConnectException_LostConnection;

            }
            else if (hre.getCause() instanceof SocketException)
            {
                Log.exception(this, method, hre);
                if (hre.getResponse() != null)
                {
                    Log.trace(this, method, "Socket Exception status code: "
                                    + hre.getResponse().getStatusCode());
                }
                Log.trace(this, method, "Socket Exception content: " + hre.getContent());
                Log.ffdc(this, method, "SocketException: " + hre.getCause().getMessage());
                return ReturnCode.ConnectException_LostConnection;
            }
            else if (hre.getCause() instanceof ProtocolException)
            {
                Log.exception(this, method, hre);
                if (hre.getResponse() != null)
                {
                    Log.trace(this, method, "Protocol Exception status code: "
                                    + hre.getResponse().getStatusCode());
                }
                Log.trace(this, method, "Protocol Exception content: " + hre.getContent());

                Log.ffdc(this, method, "Protocol Exception: " + hre.getCause().getMessage());

                try
                {
                    // A follow-up HEAD tells a missing container apart from other protocol
                    // failures. This check is not counted in cloudStats, and if it also fails the
                    // connection is treated as lost.
                    if (containerName != null && !containerName.isEmpty())
                    {
                        if (!bStore.containerExists(containerName))
                        {
                            return ReturnCode.ContainerNotFoundException;
                        }
                    }
                }
                catch (Exception e2)
                {
                    Log.ffdc(this, method,
                                    "When checking if container exists, got: "
                                                    + e2.getClass().getName() + " -- "
                                                    + e2.getMessage());
                    return ReturnCode.ConnectException_LostConnection;
                }
                return ReturnCode.ProtocolException_NoContainer;
            }
            else if (hre.getResponse() != null)
            {
                // Any other HTTP failure with a response is mapped by its status code alone.
                int httpStatus = hre.getResponse().getStatusCode();
                Log.trace(this, method, "HTTP status code: " + httpStatus);
                Log.exception(this, method, hre);
                Log.ffdc(this, method, "HTTP " + httpStatus + " - " + hre.getMessage());
                return ReturnCode.lookupHTTPStatus(httpStatus);
            }
            else
            {
                String httpContent = hre.getContent();
                Log.trace(this, method, "HTTP content: " + httpContent);
                Log.trace(this, method, "HTTP Unknown exception: " + hre);
                Log.exception(this, method, hre);
                Log.trace(this, method, "Caused By: " + hre.getCause());
                Log.exception(this, method, hre.getCause());
                Log.ffdc(this, method, "Unhandled HTTP exception: " + hre.getClass().getName()
                                + " message: " + hre.getMessage());
                if (hre.getCause() != null)
                {
                    Log.ffdc(this, method, "Caused by: " + hre.getCause().getClass().getName()
                                    + " message " + hre.getCause().getMessage());
                }
                return ReturnCode.HTTP_Unknown;
            }
        }

        // log JRE native exceptions
        Log.exception(this, method, e);
        return ReturnCode.JVM_InternalError;
    }

	@Override
	public CloudStats getStats() {
		return cloudStats;
	}



}
