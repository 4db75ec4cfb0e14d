package com.syrerio.dsm.cloud.log;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import java.util.regex.Pattern;

/**
 * Filters out log output lines matching the XML pattern.
 */
public class ContentFilter extends Filter<ILoggingEvent>
{
    /* Combo of various characters and format tag <> */
    private static final String XML_PATTERN = "((?:<[/]*[A-Za-z]+>)+)([^><]*)";
    private static Pattern xmlPattern = Pattern.compile(XML_PATTERN);
    
    @Override
    public FilterReply decide(ILoggingEvent event)
    {
        // Ignore matched events
        if (xmlPattern.matcher(event.getFormattedMessage()).find())
        {
            return FilterReply.DENY;
        }
        
        return FilterReply.NEUTRAL;
    }
}
