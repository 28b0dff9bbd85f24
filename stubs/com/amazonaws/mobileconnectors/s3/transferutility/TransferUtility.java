// Stand-in for the AWS SDK's TransferUtility: a bucket is the local folder s3/<bucket> in the
// app's files directory, and an upload copies the file there under its key.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private final Context context;

    private TransferUtility(Builder builder) {
        context = builder.context;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TransferObserver upload(String bucket, String key, File file) {
        int id = nextId.getAndIncrement();
        File target = new File(context.getFilesDir(), "s3/" + bucket + "/" + key);
        try {
            target.getParentFile().mkdirs();
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new TransferObserver(id, target.length(), null);
        } catch (IOException e) {
            return new TransferObserver(id, 0, e);
        }
    }

    public static class Builder {
        private Context context;

        /** The local buckets need no client. */
        public Builder s3Client(AmazonS3 s3Client) {
            return this;
        }

        public Builder context(Context context) {
            this.context = context.getApplicationContext();
            return this;
        }

        public TransferUtility build() {
            return new TransferUtility(this);
        }
    }
}
