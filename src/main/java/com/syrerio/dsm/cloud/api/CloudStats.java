package com.syrerio.dsm.cloud.api;

/**
 * Keeps track of how many objects of each request type have been made (get,
 * delete, etc).
 */
public class CloudStats {

    /** Number of S3 GET requests **/
    private long getCount;
    /** Number of S3 PUT requests **/
    private long putCount;
    /** Number of S3 DELETE requests **/
    private long deleteCount;
    /** Number of S3 HEAD requests **/
    private long headCount;
    /** Number of bytes received from S3 in response to a GET request **/
    private long bytesReceivedCount;
    /** Number of bytes sent to S3 in a PUT request **/
    private long bytesSentCount;
    /** Number of S3 POST requests **/
    private long postCount;
    /** Number of S3 LIST requests **/
    private long listCount;
    /** Number of S3 COPY requests **/
    private long copyCount;

    // Lock objects that allow for thread safety when multiple threads try to
    // increment the corresponding attribute at the same time.

    private final Object GET_LOCK = new Object();
    /**
     * Each counter has its own lock, so increments of different counters never wait on each other.
     * Any new counter needs its own lock and must be written only while holding it.
     */
    private final Object PUT_LOCK = new Object();
    private final Object DELETE_LOCK = new Object();
    private final Object HEAD_LOCK = new Object();
    private final Object RECEIVED_BYTES_LOCK = new Object();
    private final Object SENT_BYTES_LOCK = new Object();
    private final Object POST_LOCK = new Object();
    private final Object LIST_LOCK = new Object();
    private final Object COPY_LOCK = new Object();

    public CloudStats() {
        getCount = 0;
        putCount = 0;
        deleteCount = 0;
        headCount = 0;
        bytesReceivedCount = 0;
        bytesSentCount = 0;
        postCount = 0;
        listCount = 0;
        copyCount = 0;
    }

    /** Increment the number of GET requests to S3 */
    public void incrementGetCount() {
        synchronized (GET_LOCK) {
            getCount++;
        }
    }

    /** Increment the number of GET requests to S3 */
    public void incrementGetCount(long delta) {
        synchronized (GET_LOCK) {
            // delta is added without a sign check, so a negative delta lowers the count.
            getCount += delta;
        }
    }

    /** Increment the number of PUT requests to S3 */
    public void incrementPutCount() {
        synchronized (PUT_LOCK) {
            putCount++;
        }
    }

    /** Increment the number of PUT requests to S3 */
    public void incrementPutCount(long delta) {
        synchronized (PUT_LOCK) {
            putCount += delta;
        }
    }

    /** Increment the number of DELETE requests to S3 */
    public void incrementDeleteCount() {
        synchronized (DELETE_LOCK) {
            deleteCount++;
        }
    }

    /** Increment the number of DELETE requests to S3 */
    public void incrementDeleteCount(long delta) {
        synchronized (DELETE_LOCK) {
            deleteCount += delta;
        }
    }

    /** Increment the number of HEAD requests to S3 */
    public void incrementHeadCount() {
        synchronized (HEAD_LOCK) {
            headCount++;
        }
    }

    /** Increment the number of HEAD requests to S3 */
    public void incrementHeadCount(long delta) {
        synchronized (HEAD_LOCK) {
            headCount += delta;
        }
    }

    /** Increment the number of bytes received in response to a GET request */
    public void addBytesReceived(long delta) {
        // The byte counters have only the delta form, because each request carries a different
        // byte count.
        synchronized (RECEIVED_BYTES_LOCK) {
            bytesReceivedCount += delta;
        }
    }

    /** Increment the number of bytes sent in a PUT request */
    public void addBytesSent(long delta) {
        synchronized (SENT_BYTES_LOCK) {
            bytesSentCount += delta;
        }
    }

    /**
     * Increment the number of POST requests sent to S3 (non-standard requests)
     */
    public void incrementPostCount() {
        synchronized (POST_LOCK) {
            postCount++;
        }
    }

    /**
     * Increment the number of POST requests sent to S3 (non-standard requests)
     */
    public void incrementPostCount(long delta) {
        synchronized (POST_LOCK) {
            postCount += delta;
        }
    }

    /**
     * Increment the number of LIST requests sent to S3 (non-standard requests)
     */
    public void incrementListCount() {
        synchronized (LIST_LOCK) {
            listCount++;
        }
    }

    /**
     * Increment the number of LIST requests sent to S3 (non-standard requests)
     */
    public void incrementListCount(long delta) {
        synchronized (LIST_LOCK) {
            listCount += delta;
        }
    }

    /**
     * Increment the number of COPY requests sent to S3 (non-standard requests)
     */
    public void incrementCopyCount() {
        synchronized (COPY_LOCK) {
            copyCount++;
        }
    }

    /**
     * Increment the number of COPY requests sent to S3 (non-standard requests)
     */
    public void incrementCopyCount(long delta) {
        synchronized (COPY_LOCK) {
            copyCount += delta;
        }
    }

    /**
     * Get a long array that represents each of the attributes stored with
     * GET_LOCK as 0, PUT_LOCK as 1 and so forth.
     */
    protected long[] toLongArray() {
        // The index order is fixed: 0 GET, 1 PUT, 2 DELETE, 3 HEAD, 4 bytes received, 5 bytes
        // sent, 6 POST, 7 LIST, 8 COPY. Reordering changes what each position means, so new
        // counters go at the end and the array size grows with them.
        long[] longArray = new long[9];
        longArray[0] = getCount;
        longArray[1] = putCount;
        longArray[2] = deleteCount;
        longArray[3] = headCount;
        longArray[4] = bytesReceivedCount;
        longArray[5] = bytesSentCount;
        longArray[6] = postCount;
        longArray[7] = listCount;
        longArray[8] = copyCount;

        return longArray;
    }

}
