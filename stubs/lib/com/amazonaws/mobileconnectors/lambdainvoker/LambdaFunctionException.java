// Replacement for the unserved aws-android-sdk-lambda library: the error a Lambda function reports.
package com.amazonaws.mobileconnectors.lambdainvoker;

import com.amazonaws.AmazonClientException;

/**
 * Thrown when the function ran but reported an error (the X-Amz-Function-Error reply header);
 * the details are the reply's payload.
 */
public class LambdaFunctionException extends AmazonClientException {
    private final String details;

    public LambdaFunctionException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
