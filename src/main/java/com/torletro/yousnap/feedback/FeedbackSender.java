/*
 * Posts a FeedbackURL to its server with HttpURLConnection, either blocking on the caller's thread
 * through send or in the background through sendAsync. Both routes run sendByPostHTTP with a
 * CheckTask that supplies cancellation checks and a retry counter. The blocking task never reports
 * cancellation, while the background task forwards to its AsyncTask. sendByPostHTTP writes the
 * body as URL-encoded form data or as multipart, reads the reply, and on status 420 waits and
 * calls itself again through the same CheckTask, so the counter is shared across attempts. Each
 * completed attempt returns a PostResult with a cancelled flag, an error and a response text.
 */
package com.torletro.yousnap.feedback;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.torletro.yousnap.util.IOUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

class FeedbackSender {

    /**
     * Lets sendByPostHTTP check for cancellation and run retries without knowing whether it is on
     * the caller's thread or inside an AsyncTask.
     */
    private interface CheckTask {
        boolean canRetry();
        boolean cancel(boolean flag);
        void decreaseRetry();
        boolean isCancelled();
        PostResult runAgain(FeedbackURL feedbackURL);
    }

    private static final int POST_CONNECTION_TIMEOUT = 30000;
    private static final int RETRY_COUNT = 3;
    private static final int RETRY_INTERVAL = 3000;
    /**
     * Returned whenever a cancellation check succeeds: cancelled with no error and an empty
     * response.
     */
    private final PostResult CANCELLED = new PostResult(true, null, "");


    /**
     * Blocks until the request finishes. The anonymous task cannot be cancelled, and its counter
     * starts at RETRY_COUNT for this call only.
     */
    public PostResult send(FeedbackURL p_FeedbackURL) {
        return sendByPostHTTP(p_FeedbackURL, new CheckTask() {
            private int retry = RETRY_COUNT;

            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean cancel(boolean p_Flag) {
                return false;
            }

            @Override
            public PostResult runAgain(FeedbackURL feedbackURL) {
                // Reuse this task so the retry counter keeps counting down
                return sendByPostHTTP(feedbackURL, this);
            }

            @Override
            public boolean canRetry() {
                return retry > 0;
            }

            @Override
            public void decreaseRetry() {
                retry--;
            }
        });
    }

    /**
     * Each call creates a new PostTask, so each call gets its own retry counter.
     */
    public void sendAsync(FeedbackURL p_FeedbackURL) {
        new PostTask().execute(p_FeedbackURL);
    }

    private class PostTask extends AsyncTask<FeedbackURL, Void, PostResult> {

        private int retry = RETRY_COUNT;
        private CheckTask checkTask = new CheckTask() {
            @Override
            public boolean isCancelled() {
                return PostTask.this.isCancelled();
            }

            @Override
            public boolean cancel(boolean p_Flag) {
                return PostTask.this.cancel(p_Flag);
            }

            @Override
            public PostResult runAgain(FeedbackURL feedbackURL) {
                // Runs the retry directly on the current background thread. It uses the same
                // checkTask, so the counter and the cancellation state carry over.
                return PostTask.this.doInBackground(feedbackURL);
            }

            @Override
            public boolean canRetry() {
                return retry > 0;
            }

            @Override
            public void decreaseRetry() {
                retry--;
            }
        };

        @Override
        protected PostResult doInBackground(FeedbackURL... p_FeedbackURL) {
            return sendByPostHTTP(p_FeedbackURL[0], checkTask);
        }
    }

    /**
     * The cancellation flag is checked before connecting, after setup, after the response code
     * arrives and while the body is read, and any positive check returns CANCELLED.
     */
    private PostResult sendByPostHTTP(FeedbackURL p_FeedbackURL, @NonNull CheckTask task) {
        if (task.isCancelled())
            return CANCELLED;

        PostResult result = new PostResult(false, new UnknownError("sendByPost"), "unknown");
        HttpURLConnection myConnection = null;
        URL u;

        try {

            u = new URL(p_FeedbackURL.getBaseURL());
            myConnection = (HttpURLConnection) u.openConnection();
            myConnection.setConnectTimeout(POST_CONNECTION_TIMEOUT);
            // This sets a JVM system property, so it affects every connection in the process, not
            // only this one.
            System.setProperty("http.maxConnections", "10");

            if (task.isCancelled())
                return CANCELLED;
            myConnection.setRequestMethod("POST");
            myConnection.setRequestProperty("User-Agent", "Mozilla/5.0");
            myConnection.setDoOutput(true);
            DataOutputStream myOutputStream = null;

            // Only the exact URL-encoded content type takes this branch. Any other value,
            // including null, is sent as multipart.
            if ("application/x-www-form-urlencoded".equals(p_FeedbackURL.mContentType)) {
                myConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                String paramString = p_FeedbackURL.getParameters(true);

                try {
                    myOutputStream = new DataOutputStream(myConnection.getOutputStream());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return new PostResult(false, e, "Failed in getOutputStream " + p_FeedbackURL.mContentType);
                }

                myOutputStream.writeBytes(paramString);
                myOutputStream.flush();

            } else {
                // The boundary comes from the current time in hex, for example 1000 ms gives
                // "====3e8====". The same string goes into the header and into the multipart body.
                String sBoundary = "====" + Long.toHexString(System.currentTimeMillis()) + "====";
                myConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + sBoundary);
                try {
                    myOutputStream = new DataOutputStream(myConnection.getOutputStream());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return new PostResult(false, e, "Failed in getOutputStream " + p_FeedbackURL.mContentType);
                }
                PrintWriter paramWriter = new PrintWriter(myOutputStream);
                p_FeedbackURL.appendParametersInMultipart(paramWriter, myOutputStream, sBoundary);
            }

            // Closing the output stream ends the request body before the response code is read.
            IOUtil.closeIt(myOutputStream);


            int responseCode = myConnection.getResponseCode();
            String responseMessage = myConnection.getResponseMessage();

            if (task.isCancelled())
                return CANCELLED;

            // Any status outside 400-599 is read as the reply, including 2xx and 3xx. readLine
            // strips line ends and the lines are joined with no separator, so a two-line body "a"
            // and "b" gives "ab".
            if (responseCode < 400 || responseCode >= 600) {
                // Not an HTTP error: read the response body
                InputStream inputStream = myConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                StringBuilder stringBuilder = new StringBuilder();
                String currentLine;
                try {
                    while ((currentLine = bufferedReader.readLine()) != null && !task.isCancelled()) {
                        stringBuilder.append(currentLine);
                    }
                } finally {
                    IOUtil.closeIt(bufferedReader, inputStream);
                }
                return task.isCancelled() ? CANCELLED : new PostResult(false, null, stringBuilder.toString());
            }

            // Status 420 uses a retry. The counter is decreased before it is checked, so with
            // RETRY_COUNT 3 the counter goes 2, 1, 0 across three 420 replies, and the third ends
            // in the exhausted result. That is three requests in total.
            if (responseCode == 420) {
                task.decreaseRetry();
                if(task.canRetry()) {
                    try {
                        Thread.sleep(RETRY_INTERVAL);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // For a background task this sets the cancelled flag, so the retry below
                        // returns CANCELLED at its first check. The blocking task's cancel does
                        // nothing, so its retry still runs.
                        task.cancel(true);
                    }
                    result = task.runAgain(p_FeedbackURL);
                }
                else {
                    SocketTimeoutException e = new SocketTimeoutException("ExampleClient - retry times exhausted - "
                                + RETRY_COUNT + ", " + responseCode);
                    result = new PostResult(false, e, "Retry times exhausted : " + RETRY_COUNT);
                }
            } else {
                // Any other 4xx or 5xx status becomes an IOException that holds the code and the
                // message.
                IOException e = new IOException("HTTP error " + responseCode + ", " + responseMessage);
                result = new PostResult(false, e, "Result = " + responseCode + ", Message = " + responseMessage);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = new PostResult(false, e, "Failed when send request");
        } finally {
            if (myConnection != null)
                myConnection.disconnect();
        }

        return result;
    }

    /**
     * A result counts as a success when isCancelled is false and error is null. Then response
     * holds the server's reply text.
     */
    class PostResult {
        final boolean isCancelled;
        final Throwable error;
        final String response;

        PostResult(boolean isCancelled, Throwable error, String response) {
            this.isCancelled = isCancelled;
            this.error = error;
            this.response = response;
        }
    }
}
