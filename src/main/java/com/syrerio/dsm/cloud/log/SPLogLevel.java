package com.syrerio.dsm.cloud.log;

/**
 * Message level centralization with the numeric level values.
 */
public enum SPLogLevel
{
    TRACE(2),
    DEBUG(1),
    INFO(3),
    WARN(4),
    ERROR(0);

    private int value;

    private SPLogLevel(final int value) {
        this.value = value;
    }
    public int getValue()
    {
        return value;
    }
}
