package com.PelteTo.util;

/**
 * The outcome of a billing operation: the billing service's response code (0 is success, negative
 * codes are IabHelper's own) and a message.
 */
public class IabResult {
    int m_Response;
    String m_Message;

    public IabResult(int response, String message) {
        m_Response = response;
        m_Message = message;
    }

    /**
     * Only 0 is success. Every other code, positive service codes included, is a failure.
     */
    public boolean isSuccess() {
        return m_Response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "IabResult: " + m_Message + " (response: " + m_Response + ")";
    }
}
