/*
 * Lambda proxy interface: sends a request and returns the firmware lookup response.
 */
package com.obdetia.xgps190.network;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;

public interface GetFirmwareAPI {
    @LambdaFunction
    ResponseClass getFirmwareInfo(RequestClass request);
}
