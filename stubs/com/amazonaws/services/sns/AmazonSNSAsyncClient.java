// Stand-in for the AWS SDK's SNS client: a platform endpoint is made locally, its ARN built from
// the application ARN and the device token.
package com.amazonaws.services.sns;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.handlers.AsyncHandler;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AmazonSNSAsyncClient implements AmazonSNSAsync {
    private Region region;

    public AmazonSNSAsyncClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    @Override
    public void setRegion(Region region) {
        this.region = region;
    }

    /**
     * "arn:...:app/GCM/Name" and a token give "arn:...:endpoint/GCM/Name/<uuid of the token>", the
     * same endpoint for the same token. The handler hears the result before this returns.
     */
    @Override
    public void createPlatformEndpointAsync(CreatePlatformEndpointRequest request,
            AsyncHandler<CreatePlatformEndpointRequest, CreatePlatformEndpointResult> asyncHandler) {
        String endpointArn = request.getPlatformApplicationArn().replace(":app/", ":endpoint/") + "/"
                + UUID.nameUUIDFromBytes(request.getToken().getBytes(StandardCharsets.UTF_8));
        asyncHandler.onSuccess(request, new CreatePlatformEndpointResult().withEndpointArn(endpointArn));
    }
}
