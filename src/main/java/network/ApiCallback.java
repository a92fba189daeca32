package network;

/**
 * Told on the main thread how an ApiCall ended.
 */
public interface ApiCallback<T> {
    void onResponse(ApiCall<T> call, ApiResponse<T> response);

    void onFailure(ApiCall<T> call, Throwable throwable);
}
