// A stand-in for the Amazon Publisher Services (DTB) SDK's DTBAdCallback (the SDK is not available
// here): told the bid of a request, or why there is none.
package com.amazon.device.ads;

public interface DTBAdCallback {
    void onSuccess(DTBAdResponse adResponse);

    void onFailure(AdError adError);
}
