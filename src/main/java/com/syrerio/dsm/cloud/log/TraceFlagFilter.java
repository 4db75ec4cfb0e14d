package com.syrerio.dsm.cloud.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * Lets log events through only while cloud client trace is on.
 */
public class TraceFlagFilter extends Filter<ILoggingEvent>
{
    public TraceFlagFilter()
    {
    }

    @Override
    public FilterReply decide(ILoggingEvent event)
    {
        if (Log.isCloudClientTraceOn())
            return FilterReply.NEUTRAL;
        else
            return FilterReply.DENY;
    }
}
