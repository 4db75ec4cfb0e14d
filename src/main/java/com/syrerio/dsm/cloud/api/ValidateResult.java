/*
 * Records the result of a credential check as a return code plus error text. The no-argument
 * constructor means success. The error text starts as a placeholder, and its setters only replace
 * it with non-null text, so isDefaultErrorString tells whether a real message was ever recorded.
 */
package com.syrerio.dsm.cloud.api;

/**
 * Stores target credential verification results.
 */
public class ValidateResult
{
    private static final String DEFAULT_ERROR_STR = "No exception text found";
    private ReturnCode returnCode = ReturnCode.InternalError;
    private String errorString = DEFAULT_ERROR_STR;

    /**
     * Sets the return code.
     * @param returnCode custom ReturnCode to be used
     */
    public ValidateResult(ReturnCode returnCode)
    {
        this.returnCode = returnCode;
    }

    /**
     * Default constructor, sets return code to Success.
     */
    public ValidateResult()
    {
        this.returnCode = ReturnCode.Success;
    }

    public void setReturnCode(ReturnCode returnCode)
    {
        this.returnCode = returnCode;
    }

    public ReturnCode getReturnCode()
    {
        return returnCode;
    }

    public int getReturnCodeValue()
    {
        return returnCode.getValue();
    }

    public void setErrorString(String errorString)
    {
    	// A null argument is ignored and the earlier text is kept.
    	if (errorString != null)
    		this.errorString = errorString;
    }

    /**    	
     * @param t a Throwable
     */
    public void setErrorStringFromThrowable(Throwable t)
    {
    	// Uses the localized message; t must be non-null, and a null message keeps the current
    	// text.
    	if (t.getLocalizedMessage() != null)
    		this.errorString = t.getLocalizedMessage();
    }

    public String getErrorString()
    {
        return this.errorString;
    }

    public boolean isDefaultErrorString()
    {
        // Compares contents, so explicitly setting the placeholder text also counts as default.
        return DEFAULT_ERROR_STR.equals(this.errorString);
    }

    @Override
    public String toString()
    {
        return "rc=" + returnCode + "; errorString=" + errorString;
    }

    public boolean isSuccessful()
    {
        return returnCode == ReturnCode.Success;
    }
}
