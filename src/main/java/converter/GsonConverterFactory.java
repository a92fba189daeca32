package converter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Turns a response body into a Gson JsonObject.
 */
public class GsonConverterFactory {

    public static GsonConverterFactory create() {
        return new GsonConverterFactory();
    }

    public JsonObject convert(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }
}
