package network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import converter.GsonConverterFactory;
import http.GET;
import http.Query;

/**
 * The library's HTTP client: a service interface's @GET method, called with the path and query
 * as its @Query argument, returns an ApiCall for that URL relative to the base URL.
 */
public class ApiClient {
    private final String baseUrl;
    private final GsonConverterFactory converter;

    ApiClient(String baseUrl, GsonConverterFactory converter) {
        this.baseUrl = baseUrl;
        this.converter = converter;
    }

    public String baseUrl() {
        return baseUrl;
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            if (!method.isAnnotationPresent(GET.class)) throw new UnsupportedOperationException(method.getName());
            return new ApiCall<>(baseUrl + args[queryIndex(method)], converter);
        });
    }

    private static int queryIndex(Method method) {
        for (int i = 0; i < method.getParameterAnnotations().length; i++) {
            for (Annotation a : method.getParameterAnnotations()[i]) {
                if (a instanceof Query) return i;
            }
        }
        throw new IllegalArgumentException("no @Query argument in " + method.getName());
    }

    /**
     * POSTs json to url and returns the response body; a status other than 2xx throws.
     */
    public static String post(String url, String json) throws IOException {
        ApiResponse<String> response = exchange(url, json);
        if (!response.isSuccessful()) throw new IOException(response.code() + " " + response.message());
        return response.body();
    }

    /**
     * One HTTP exchange: a GET, or a POST of json when it is not null.
     */
    static ApiResponse<String> exchange(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
            }
            return new ApiResponse<>(code, connection.getResponseMessage(), body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    public static class ApiClientBuilder {
        private String baseUrl;
        private GsonConverterFactory converter;

        public ApiClientBuilder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public ApiClientBuilder addConverterFactory(GsonConverterFactory converter) {
            this.converter = converter;
            return this;
        }

        public ApiClient build() {
            return new ApiClient(baseUrl, converter);
        }
    }
}
