package com.syrerio.dsm.cloud.parse;

/**
 * An object of class GoogleCloudPath is a representation of an object that has been uploaded to
 * (or will be uploaded to or downloaded from) Google Cloud. Examples of a cloudPath as described to
 * a GoogleCloudPath object's constructor are: "bucket/8f8ec0b4-4154-8bb7-eef96fa0b1fc-L/subdir0" and
 * "bucket/8f8ec0b4-4154-8bb7-eef96fa0b1fc-L".
 *
 * WARNING! Objects of this class do not validate the cloudPath with calls to the Cloud Blobstore implementation
 */
public class GoogleCloudPath extends S3CloudPath
{

    public GoogleCloudPath(String name) throws InvalidCloudPathException
    {
        this(name, null);
    }

    public GoogleCloudPath(String cloudPath, String key) throws InvalidCloudPathException
    {
        super(cloudPath, key);
    }
    
    public String getPartKey(int partNumber) throws InvalidCloudPathException
    {
        return this.getGUIDFromSubdir() + getDelimiter() + "parts" + getDelimiter() + this.getOriginalKey() + "_part_" + partNumber;
    }
    
    public String getPartPrefix() throws InvalidCloudPathException
    {
        return this.getGUIDFromSubdir() + getDelimiter() + "parts" + getDelimiter() + this.getOriginalKey() + "_part_";
    }
}
