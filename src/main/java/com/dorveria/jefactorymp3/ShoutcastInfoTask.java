/*
 * Reuses TrackInfoTask's AsyncTask frame but overrides both of its steps. doInBackground fetches
 * and parses the page off the main thread and leaves a failure code in error. onPostExecute, on
 * the main thread, passes that code to onError before handing on the metadata.
 */
package com.dorveria.jefactorymp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the 7.html page of a live stream's Shoutcast v1 server and reads its figures. A failure
 * is reported through onError (-1 fetch failed, -3 page unreadable), then as empty metadata so
 * the dialog still opens.
 */
final class ShoutcastInfoTask extends TrackInfoTask<String> {

    public interface Listener {
        void onStreamMetadata(StreamMetadata metadata);

        /**
         * Empty by default, so a listener that only shows metadata need not implement it.
         */
        default void onError(String url, int code) {
        }
    }

    private final Listener listener;
    /**
     * url and error are set in doInBackground and read in onPostExecute; AsyncTask makes those
     * writes visible to the main thread.
     */
    private String url;
    private int error;

    ShoutcastInfoTask(Listener listener) {
        // null because onPostExecute is overridden and never calls the tag listener.
        super(null);
        this.listener = listener;
    }

    @Override
    protected AudioData doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetch(url);
        } catch (IOException e) {
            error = -1;
            return null;
        }
        StreamMetadata metadata = StreamMetadata.parse(page);
        if (metadata == null) {
            error = -3;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(AudioData metadata) {
        if (metadata == null) {
            listener.onError(url, error);
            metadata = StreamMetadata.empty();
        }
        // The cast holds since doInBackground returns only a StreamMetadata or null.
        listener.onStreamMetadata((StreamMetadata) metadata);
    }

    /**
     * The server answers 7.html only to a browser, hence the User-Agent.
     */
    private static String fetch(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
