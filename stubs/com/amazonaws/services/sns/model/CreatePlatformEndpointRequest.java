// Stand-in for the AWS SDK: the inputs of an SNS platform endpoint.
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointRequest {
    private String token;
    private String platformApplicationArn;
    private String customUserData;

    public CreatePlatformEndpointRequest withToken(String token) {
        this.token = token;
        return this;
    }

    public CreatePlatformEndpointRequest withPlatformApplicationArn(String platformApplicationArn) {
        this.platformApplicationArn = platformApplicationArn;
        return this;
    }

    /**
     * Stored but never read here; the SDK's request also has getCustomUserData.
     */
    public CreatePlatformEndpointRequest withCustomUserData(String customUserData) {
        this.customUserData = customUserData;
        return this;
    }

    public String getToken() {
        return token;
    }

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }
}
