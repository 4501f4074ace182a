package obrevia.ie.firmwareupdater.Http.Request;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * A request that HttpRequestIntentService builds from its class name and sends. Subclasses
 * declare a constructor taking a Context.
 */
public abstract class BaseRequest {

    protected Context context;

    public BaseRequest(Context context) {
        this.context = context;
    }

    public abstract String getRequestUrl();

    public abstract RequestParams getRequestParams();

    public abstract AsyncHttpResponseHandler getAsyncHttpResponseHandler();
}
