package com.netease.ntunisdk.util;

import com.android.vending.billing.IInAppBillingService;

/** The outcome of a billing call: the store's response code (or the helper's own) and a message. */
public class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Only the store's OK code counts as success; any other value, including a code the helper
     * makes up itself, is a failure.
     */
    public boolean isSuccess() {
        return response == IInAppBillingService.BILLING_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
