package com.syrerio.dsm.cloud.parse;

/**
 * This class provides tools for parsing S3 keys.
 *
 */
public class S3Key
{

    public static final String DELIMITER = "/";

    private String bucket;
    private String fullKey;

    public static S3Key buildFromBucketWithFullKey(String bucketWithFullKey) throws InvalidCloudPathException
    {
        try
        {
            S3Key k = new S3Key();

            final String[] parts = bucketWithFullKey.split(DELIMITER, 2);
            k.bucket = parts[0];
            k.fullKey = parts[1];
            return k;
        }
        catch(ArrayIndexOutOfBoundsException aioobe)
        {
            throw new InvalidCloudPathException();
        }
        catch(NullPointerException npe)
        {
            throw new InvalidCloudPathException();
        }
    }

    // Not public.  Use buildFromBucketWithFullKey.
    private S3Key()
    {
    }

    /**
     * @return The bucket name, the part before the first delimiter
     */
    public String getBucket()
    {
        return this.bucket;
    }

    /**
     * Returns the full key, with each element separated by a delimiter.  e.g., stg-1-EC00000001/
     */
    public String getFullKey()
    {
        return this.fullKey;
    }
}
