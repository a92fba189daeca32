/*
 * Callers add events with send from any thread. The run loop waits on the queue, serializes each
 * event with Gson and POSTs it to the analytics endpoint. It then reports either the reply's uid
 * or the error message. start must be called once before anything is sent. Nothing is retried, and
 * the listener runs on this worker thread, not the UI thread.
 */
package utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import ru.dorsanex.FrisbuyMainView;
import ru.dorsanex.json.SendJsonAnalytics;

/**
 * Sends queued analytics events to the server, one at a time, and tells the listener how each went.
 */
public class AnalyticsThread extends Thread {

    public interface AnalyticsListener {
        void onError(SendJsonAnalytics json, String errMsg);

        void onSent(SendJsonAnalytics json, String uid);
    }

    /**
     * One client is shared by all instances, so OkHttp pools connections across them.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    /**
     * A LinkedBlockingQueue without a capacity is practically unbounded, so send does not block.
     */
    private final BlockingQueue<SendJsonAnalytics> queue = new LinkedBlockingQueue<>();
    private final AnalyticsListener listener;

    public AnalyticsThread(Context context, AnalyticsListener listener) {
        this.listener = listener;
        // A daemon thread, so pending events never keep the process alive.
        setDaemon(true);
    }

    public void send(SendJsonAnalytics json) {
        queue.add(json);
    }

    @Override
    public void run() {
        Gson gson = new Gson();
        while (true) {
            SendJsonAnalytics json;
            try {
                json = queue.take();
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the thread; anything still queued is never sent.
                return;
            }
            try {
                String answer = post(FrisbuyMainView.API_BASE_URL + "analytics", gson.toJson(json));
                // A reply that is not JSON, or that lacks a uid, throws here and is reported
                // through onError instead.
                listener.onSent(json, JsonParser.parseString(answer).getAsJsonObject().get("uid").getAsString());
            } catch (Exception e) {
                // String.valueOf turns a null message into the text "null", so onError always gets
                // a string.
                listener.onError(json, String.valueOf(e.getMessage()));
            }
        }
    }

    /**
     * POSTs json to url and returns the response body; a status other than 2xx throws.
     */
    public static String post(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"), json);
        // try-with-resources closes the response and frees its connection, even when the status
        // check throws.
        try (Response response = HTTP.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException(response.code() + " " + response.message());
            return response.body().string();
        }
    }
}
