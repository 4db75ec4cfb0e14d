package com.syrerio.dsm.cloud;

/**
 * Shared constants.
 */

public class Constants {

    // User agent sent with cloud requests.
    public static final String USER_AGENT_STR = "APN/1.0 IBM/1.0 SpectrumProtect/8.1.15";

    // One day in milliseconds; other durations are expressed relative to it.
    public static final long DAY = 86400000;
    public static final long ONE_WEEK = DAY * 7;
}
