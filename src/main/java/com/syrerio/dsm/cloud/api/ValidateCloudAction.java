package com.syrerio.dsm.cloud.api;

/**
 * Type of cloud action that should complete as the result of the API call completing.
 */
public enum ValidateCloudAction
{
    ValidateCloudTestOnly(0),
    ValidateCloudCreateBucket(1);

    private int value;

    private ValidateCloudAction(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    /**
     * Given the numeric value, return the corresponding enum. Default to test only.
     */
    public static ValidateCloudAction getAction(int value)
    {
        for (ValidateCloudAction action : ValidateCloudAction.values())
        {
            if (action.getValue() == value)
                return action;
        }
        return ValidateCloudTestOnly;
    }
}
