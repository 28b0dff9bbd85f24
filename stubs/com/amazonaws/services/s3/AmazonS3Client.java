// Stand-in for the AWS SDK's S3 client: the uploads themselves go through TransferUtility, which
// keeps the buckets in local folders.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonS3Client implements AmazonS3 {
    private Region region;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    @Override
    public void setRegion(Region region) {
        this.region = region;
    }
}
