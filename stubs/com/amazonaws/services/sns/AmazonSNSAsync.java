// Stand-in for the AWS SDK's SNS client interface.
package com.amazonaws.services.sns;

import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;

public interface AmazonSNSAsync {
    void setRegion(Region region);

    /**
     * Returns void here, unlike the SDK's method, which returns a Future.
     */
    void createPlatformEndpointAsync(CreatePlatformEndpointRequest request,
            AsyncHandler<CreatePlatformEndpointRequest, CreatePlatformEndpointResult> asyncHandler);
}
