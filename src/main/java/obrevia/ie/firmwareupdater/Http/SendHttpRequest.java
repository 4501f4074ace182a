/*
 * Thin static wrappers that send GET, POST, DELETE and PUT requests through one shared
 * SyncHttpClient.
 */
package obrevia.ie.firmwareupdater.Http;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

public class SendHttpRequest {

    /**
     * A synchronous client: each call blocks the calling thread until the request finishes and the
     * handler callbacks have run on that thread, so Android's main thread must not call these
     * methods.
     */
    private static SyncHttpClient syncHttpClient = new SyncHttpClient();

    public static void getData(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        syncHttpClient.get(url, params, responseHandler);
    }

    public static void postData(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        syncHttpClient.post(url, params, responseHandler);
    }

    public static void deleteData(String url, AsyncHttpResponseHandler responseHandler) {
        syncHttpClient.delete(url, responseHandler);
    }

    public static void putData(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        syncHttpClient.put(url, params, responseHandler);
    }
}
