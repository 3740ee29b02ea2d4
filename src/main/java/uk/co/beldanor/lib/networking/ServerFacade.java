/*
 * Sends blocking HTTP requests through the shared OkHttp client to paths under the API URL from
 * the settings, and reports whether a network is connected. store turns the parameter map into a
 * query string or a form body, runs the call on the calling thread and returns the body text.
 * requestJson parses that text into a JSONObject, and its two-argument overload always uses POST.
 * A non-2xx status becomes HttpFailException, while network errors arrive as IOException.
 */
package uk.co.beldanor.lib.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.http.client.OkHttpClientWrapper;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;

/**
 * Synchronous calls to the booking server at the base URL of the settings; run them off the main thread.
 */
public class ServerFacade {

    /**
     * GET puts the parameters in the URL and POST sends them as a form body.
     */
    public enum StoreMethod {
        GET, POST
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and then the device counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Sends the parameters (POST form-encoded, GET as a query string; null values are left out) and
     * returns the body. Connection failures escape as they are (ConnectException, EOFException, ...).
     */
    public static String store(StoreMethod method, String path, Map<String, String> params)
            throws IOException, HttpFailException {
        // The path is joined to the base URL as plain text, and HttpUrl.get throws
        // IllegalArgumentException when the result is not a valid http or https URL.
        HttpUrl.Builder url = HttpUrl.get(AmberApp.getSettings().getApiUrl() + path).newBuilder();
        // The form is built for both methods, but it is attached only for POST.
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are skipped, so {"uuid": null, "a": "1"} sends only a=1.
            if (entry.getValue() == null) {
                continue;
            }
            if (method == StoreMethod.GET) {
                url.addQueryParameter(entry.getKey(), entry.getValue());
            } else {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        // Without the post() call below, Request.Builder defaults to GET.
        Request.Builder request = new Request.Builder().url(url.build());
        if (method == StoreMethod.POST) {
            request.post(form.build());
        }
        // try-with-resources closes the response and frees its connection, including when the
        // status check throws.
        try (Response response = OkHttpClientWrapper.getInstance().newCall(request.build()).execute()) {
            if (!response.isSuccessful()) {
                throw new HttpFailException(response.code() + " " + response.message());
            }
            // string() reads the whole body into memory, and it can be read only once.
            return response.body().string();
        }
    }

    public static JSONObject requestJson(StoreMethod method, String path, Map<String, String> params)
            throws IOException, HttpFailException, JSONException {
        // A body that is not a JSON object throws JSONException.
        return new JSONObject(store(method, path, params));
    }

    /**
     * A POST whose reply is JSON.
     */
    public static JSONObject requestJson(String path, Map<String, String> params)
            throws IOException, HttpFailException, JSONException {
        return requestJson(StoreMethod.POST, path, params);
    }
}
