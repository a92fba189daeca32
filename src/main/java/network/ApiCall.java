package network;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import converter.GsonConverterFactory;

/**
 * One GET request made by an ApiClient service.
 */
public class ApiCall<T> {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final String url;
    private final GsonConverterFactory converter;

    ApiCall(String url, GsonConverterFactory converter) {
        this.url = url;
        this.converter = converter;
    }

    /**
     * Runs the request off the main thread and tells the callback on the main thread.
     */
    @SuppressWarnings("unchecked")
    public void enqueue(ApiCallback<T> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            try {
                ApiResponse<String> raw = ApiClient.exchange(url, null);
                T body = raw.isSuccessful() ? (T) converter.convert(raw.body()) : null;
                ApiResponse<T> response = new ApiResponse<>(raw.code(), raw.message(), body);
                main.post(() -> callback.onResponse(this, response));
            } catch (Exception e) {
                main.post(() -> callback.onFailure(this, e));
            }
        });
    }
}
