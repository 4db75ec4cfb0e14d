/*
 * Describes a cloud container by name and storage class and stamps it with the time it was last
 * accessed, in GMT. Construction records the current time, refreshLastRead records it again, and
 * two getters format that time as a separate date and time. Equality and hashing use only the
 * name, so entries with the same name but different storage classes count as duplicates in sets
 * and maps.
 */
package com.syrerio.dsm.cloud.demote;

import com.syrerio.dsm.cloud.api.CloudStorageClass;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Stores some cloud container information.
 */
public class SPContainer
{
    private long cntrId;
    private String cntrName;
    private ZonedDateTime lastRead;
    private CloudStorageClass cloudStorageClass;

    public SPContainer(String cntrName, CloudStorageClass cloudStorageClass)
    {
    	this.cntrName = cntrName;
    	this.cloudStorageClass = cloudStorageClass;
        refreshLastRead();
    }

    public long getCntrId()
    {
    	return cntrId;
    }
    
    public String getCntrName()
    {
    	return cntrName;
    }
    
    public String getLastReadDate()
    {
    	// Formats at GMT, since lastRead carries the GMT zone.
    	return DateTimeFormatter.ofPattern("MM/dd/yyyy").format(lastRead);
    }

    public String getLastReadTime()
    {
        return DateTimeFormatter.ofPattern("HH:mm:ss").format(lastRead);
    }

    /**
     * Record the current time (GMT) as the last time this entry was accessed.
     */
    public void refreshLastRead()
    {
        this.lastRead = ZonedDateTime.ofInstant(Instant.now(), ZoneId.of("GMT"));
    }

    public int getCloudStorageClass()
    {
    	// Returns the enum constant's position, so reordering CloudStorageClass constants changes
    	// these numbers.
    	return cloudStorageClass.ordinal();
    }
    
    @Override
    public boolean equals(final Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final SPContainer that = (SPContainer) o;
        // cntrName must be non-null, or equals and hashCode throw NullPointerException.
        return this.cntrName.equals(that.cntrName);
    }

    @Override
    public int hashCode()
    {
        return cntrName.hashCode();
    }
}
