/*
 * Stand-in for the IBM COS SDK class of this name (the SDK is not fetched): only what this code
 * calls, handing the work on to the AWS SDK for Java v1.
 */
package com.ibm.cloud.objectstorage.services.s3.model;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/** IBM COS's protection configuration of a bucket, as its GET ?protection answer gives it. */
public class BucketProtectionConfiguration {

    private final String status;
    private final int minimumRetentionInDays;
    private final int defaultRetentionInDays;

    private BucketProtectionConfiguration(Document xml) {
        status = xml.getElementsByTagName("Status").getLength() > 0 ? xml.getElementsByTagName("Status").item(0).getTextContent() : null;
        minimumRetentionInDays = days(xml, "MinimumRetention");
        defaultRetentionInDays = days(xml, "DefaultRetention");
    }

    private static int days(Document xml, String element) {
        return xml.getElementsByTagName(element).getLength() > 0
                ? Integer.parseInt(xml.getElementsByTagName(element).item(0).getTextContent().trim()) : 0;
    }

    /** Reads a ProtectionConfiguration document; any other answer is not one. */
    public static BucketProtectionConfiguration parse(InputStream xml) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        if (!"ProtectionConfiguration".equals(document.getDocumentElement().getNodeName())) {
            throw new IllegalStateException("Not a protection configuration: " + document.getDocumentElement().getNodeName());
        }
        return new BucketProtectionConfiguration(document);
    }

    public String getStatus() {
        return status;
    }

    public int getMinimumRetentionInDays() {
        return minimumRetentionInDays;
    }

    public int getDefaultRetentionInDays() {
        return defaultRetentionInDays;
    }
}
