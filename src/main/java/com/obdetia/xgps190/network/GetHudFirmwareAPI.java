/*
 * Lambda proxy interface that fetches HUD firmware details without a request argument.
 */
package com.obdetia.xgps190.network;

import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunction;

public interface GetHudFirmwareAPI {
    @LambdaFunction
    ResponseHudClass getHudFirmwareInfo();
}
