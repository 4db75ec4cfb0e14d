package com.syrerio.dsm.cloud.parse;

/**
 * An object of class S3CloudPath is a representation of an object that has been uploaded to
 * (or will be uploaded to or downloaded from) cloud storage. Examples of a cloudPath as described to
 * an S3CloudPath object's constructor are: "bucket/8f8ec0b4-4154-8bb7-eef96fa0b1fc-L/subdir0" and
 * "bucket/8f8ec0b4-4154-8bb7-eef96fa0b1fc-L".
 *
 * WARNING! Objects of this class do not validate the cloudPath with calls to the Cloud Blobstore implementation
 */
public class S3CloudPath
{
    private final String bucket;
    private final String subdir;
    private final String key;
    private String guid;
    private static final String delimiter = "/";

    public S3CloudPath(String name) throws InvalidCloudPathException
    {
        this(name, null);
    }

    public S3CloudPath(String name, String key) throws InvalidCloudPathException
    {
        this.key = key;

        try
        {
            // The limit of 2 splits only at the first "/", so "bucket/a/b" gives bucket "bucket"
            // and subdir "a/b". A name with no "/" fails at parts[1] and becomes
            // InvalidCloudPathException.
            final String[] parts = name.split("/", 2);
            // This runs inside the constructor, so a subclass override sees its own fields not yet
            // initialized.
            bucket = processBucketName(parts[0]);
            if(parts.length == 1 && name.endsWith("/"))
            {
                subdir = "";
            }
            else if(parts[1].endsWith("/"))
            {
                // Only one trailing "/" is removed, so "b/x//" gives subdir "x/", and "b/" gives
                // "".
                subdir = parts[1].substring(0,  parts[1].length() - 1);
            }
            else
            {
                subdir = parts[1];
            }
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
    
    /**
     * The default implementation returns the bucket name as it was given to the constructor.
     * Subclasses may override this to adjust the bucket name.
     */
    protected String processBucketName(String name)
    {
        return name;      
    }

    /**
     * @return The bucket name, as produced by processBucketName
     */
    public String getBucketName()
    {
        return this.bucket;
    }

    /**
     * returns the subdir token of the path
     * @return the subdir, without a trailing delimiter
     */
    public String getSubdir()
    {
        return this.subdir;
    }

    /**
     * returns the GUID of the lib
     * @return the GUID as a String
     * @throws InvalidCloudPathException if the subdir is not properly formed
     */
    public String getGUIDFromSubdir() throws InvalidCloudPathException
    {
        // The result is cached after the first success. A failed parse leaves guid null, so it is
        // retried on every call.
        if(guid != null)
        {
            return guid;
        }

        if(subdir == null)
        {
            throw new InvalidCloudPathException();
        }
        
        try
        {
            if(subdir.startsWith("dbbackup"))
            {
                final String[] parts = this.subdir.split("/");
                // Only the first path segment is split on "-". For example, "dbbackup-x-G/y" gives
                // "G".
                final String[] moreparts = parts[0].split("-");
                this.guid = moreparts[2];
            }
            else if(subdir.startsWith("stgpool"))
            {
                final String[] parts = this.subdir.split("/");
                final String[] moreparts = parts[0].split("-");
                this.guid = moreparts[3];
            }
            else if(subdir.startsWith("stg-"))
            {
                final String[] parts = this.subdir.split("/");
                final String[] moreparts = parts[0].split("-");
                this.guid = moreparts[2];
            }
            else
            {
                // The limit of 3 keeps the third field whole, so it must be exactly "L" with
                // nothing after it. For example, "a-b-L" gives "b", but "a-b-L/s" is rejected.
                final String[] parts = this.subdir.split("-", 3);

                if(!parts[2].equals("L"))
                {
                    throw new InvalidCloudPathException();
                }

                this.guid = parts[1];
            }
        }
        catch(ArrayIndexOutOfBoundsException aioobe)
        {
            throw new InvalidCloudPathException();
        }
        catch(NullPointerException npe)
        {
            throw new InvalidCloudPathException();
        }
        return this.guid;
    }
    
    public static String getDelimiter()
    {
        return delimiter;
    }
    
    public String getOriginalKey()
    {
        return key;
    }
    
    /**
     * Takes the object, subdir, and a custom key as inputs and returns the full key of:
     * subdir/key
     * 
     * @param key The key to be appended onto the end of the full key
     * @return The full key of: subdir/key
     */
    public String getFullKey(String key)
    {
        // With an empty subdir this yields "/key".
        return this.getSubdir() + "/" + key; 
    }
    
    /**
     * Takes the object, subdir, a retry count and a custom key as inputs and returns the key of:
     * subdir/count/key
     * 
     * @param key The key to be appended onto the end of the full key
     * @param retryCount The retry count placed between the subdir and the key
     * @return The key of: subdir/count/key
     */
    public String getRetryKey(String key, int retryCount)
    {
        // For example, subdir "a", retryCount 2 and key "k" give "a/2/k".
        return this.getSubdir() + "/" + retryCount + "/" + key;
    }
    
    /**
     * Takes the object, subdir, and a custom key (supplied in the constructor) as inputs and returns the full key of:
     * subdir/key
     * 
     * @return The full key of: subdir/key
     * @throws NullPointerException if no key was supplied in the constructor
     */
    public String getFullKey()
    {
        // This check keeps a missing key from becoming the text "subdir/null".
        if(this.key == null)
        {
            throw new NullPointerException("value for key was not set.");
        }
        return this.getSubdir() + "/" + this.key; 
    }
}
