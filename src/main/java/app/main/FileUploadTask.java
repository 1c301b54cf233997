/*
 * Runs one of two jobs chosen by kind: 0 starts continuous scanning on a ScannerBridge with JSON
 * options and a JS callback, and any other kind uploads a local file to an endpoint. A failed
 * upload is retried until the job is cancelled or the attempts run out, and a final failure is
 * written to the job's status object.
 */
package app.main;

import android.net.Uri;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public final class FileUploadTask implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object job;
    public final Object extra;

    public FileUploadTask(Object payload, Object job, Object extra, int kind) {
        this.kind = kind;
        this.payload = payload;
        this.job = job;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ScannerBridge scanner = (ScannerBridge) this.payload;
                scanner.startContinuous((JSONObject) this.job, (JsCallback) this.extra);
                break;
            }
            default: {
                String value = (String) this.payload;
                app.main.UploadJob job = (UploadJob) this.job;
                String endpoint = (String) this.extra;
                try {
                    // A URI with no path gives a null path, which makes new File throw and lands
                    // in the generic failure branch below.
                    File source = new File(Uri.parse(value).getPath());
                    int attempt = 0;

                    // Retry up to three times with a growing delay unless the job is cancelled.
                    while (!job.cancelled) {
                        try {
                            FileTransfers.uploadFile(source, endpoint, job);
                            return;
                        } catch (Exception exception) {
                            // A cancelled job ends quietly and no failed state is written.
                            if (job.cancelled) {
                                return;
                            }

                            // Worked sequence: the first failure sleeps 500 ms, the second 1000
                            // ms, and the third is rethrown, so at most three upload attempts are
                            // made.
                            attempt += 1;
                            if (attempt >= 3) {
                                throw exception;
                            }

                            Thread.sleep(attempt * 500L);
                        }
                    }
                } catch (InterruptedException ignored) {
                    // An interrupted sleep restores the interrupt flag and leaves the status
                    // untouched.
                    Thread.currentThread().interrupt();
                } catch (Exception exception) {
                    try {
                        // An IOException gets the network message; any other exception gets the
                        // generic one.
                        job.status.put("state", "failed").put(
                            "error",
                            exception instanceof IOException
                                ? "Network transfer failed."
                                : "Upload could not be completed."
                        );
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
