/*
 * Uploads a locally stored image file to an S3 bucket and records the URL where it will be served.
 * saveImage reports false at once when the file is missing. Otherwise it builds a
 * Cognito-credentialed S3 client and a TransferUtility, starts the upload under a random key, and
 * stores the URL on the image before the transfer ends. When the transfer completes it marks the
 * image uploaded. The caller learns the outcome only through SaveImageCallback.
 */
package com.renvinix.echeckit.utils;

import android.content.Context;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.renvinix.echeckit.models.Image;

import java.io.File;
import java.util.UUID;

import timber.log.Timber;

public class ImageUtils {

    public interface SaveImageCallback {
        void onImageSaved(boolean saved);
    }

    public static void saveImage(Context context, final Image image, final SaveImageCallback callback) {
        File file = new File(image.getPath());
        if (!file.exists()) {
            // Called synchronously, before any network work; the other results arrive later
            // through the transfer listener.
            callback.onImageSaved(false);
        } else {
            CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                    context,
                    "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity Pool ID
                    Regions.US_EAST_1 // Region
            );
            AmazonS3 s3 = new AmazonS3Client(credentialsProvider);
            s3.setRegion(Region.getRegion(Regions.SA_EAST_1));
            TransferUtility transferUtility = TransferUtility.builder().s3Client(s3).context(context).build();
            // A random UUID keeps keys distinct across uploads; one name builds both the object
            // key and the URL, so the two match.
            final String name = UUID.randomUUID().toString();
            final TransferObserver observer = transferUtility.upload("YOUR_S3_BUCKET", name + ".jpg", file);
            final String url = "https://cdn.example/" + name + ".jpg";
            // The URL is saved right away, so a stored image can have a URL while uploaded is
            // still false.
            image.setUrl(url);
            DaoHelper.Companion.getSession().getImageDao().saveInTx(image);
            observer.setTransferListener(new TransferListener() {
                @Override
                public void onStateChanged(int id, TransferState state) {
                    String mstate = state.name();
                    Log.d("Amazon State", "Amazon state: " + mstate);
                    // Only COMPLETED reaches the callback; other states are just logged.
                    if (state == TransferState.COMPLETED) {
                        Log.d("completed: ", mstate);
                        image.setUploaded(true);
                        DaoHelper.Companion.getSession().getImageDao().saveInTx(image);
                        callback.onImageSaved(true);
                    }
                }

                @Override
                public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    // For example, 512 of 2048 bytes gives 25.0; a zero total gives NaN or
                    // infinity from double division.
                    double percentage = (double) bytesCurrent / (double) bytesTotal * 100.0;
                    Timber.d("Percentage: %s", percentage);
                }

                @Override
                public void onError(int id, Exception ex) {
                    Log.d("Error upload image:  ", ex.getMessage());
                    callback.onImageSaved(false);
                }
            });
        }
    }

}
