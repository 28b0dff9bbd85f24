// Stand-in for the AWS SDK's Cognito credentials: the local S3 and SNS stand-ins need no
// credentials, so this only takes the pool's settings.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
