// Stand-in for the AWS SDK's TransferUtility: the outcome of one upload, told to its listener.
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    private final int id;
    private final long bytesTotal;
    private final Exception error;

    TransferObserver(int id, long bytesTotal, Exception error) {
        this.id = id;
        this.bytesTotal = bytesTotal;
        this.error = error;
    }

    /**
     * The upload has already finished, so the listener hears its progress and COMPLETED, or the
     * error, at once.
     */
    public void setTransferListener(TransferListener listener) {
        if (error != null) {
            listener.onError(id, error);
            return;
        }
        listener.onStateChanged(id, TransferState.IN_PROGRESS);
        listener.onProgressChanged(id, bytesTotal, bytesTotal);
        listener.onStateChanged(id, TransferState.COMPLETED);
    }
}
