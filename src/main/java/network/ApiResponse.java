package network;

/**
 * The status and converted body of an HTTP response; the body is null unless it succeeded.
 */
public class ApiResponse<T> {
    private final int code;
    private final String message;
    private final T body;

    public ApiResponse(int code, String message, T body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public T body() {
        return body;
    }
}
