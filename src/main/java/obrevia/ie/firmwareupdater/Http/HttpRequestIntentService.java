/*
 * Runs a POST on the IntentService worker thread for a request class named in the intent. The
 * class is loaded by name, checked to be a BaseRequest, and built through its Context constructor
 * with this service. Its URL, params and response handler then go to SendHttpRequest.postData.
 * That call is synchronous, so the handler runs before onHandleIntent returns.
 */
package obrevia.ie.firmwareupdater.Http;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Constructor;

import obrevia.ie.firmwareupdater.Http.Request.BaseRequest;

public class HttpRequestIntentService extends IntentService {

    public final static String INTENT_ACTION_POST_REQUEST = "INTENT_ACTION_POST_REQUEST";
    public final static String CLASS_NAME = "CLASS_NAME";

    public HttpRequestIntentService() {
        super(HttpRequestIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            try {

                String className = intent.getStringExtra(HttpRequestIntentService.CLASS_NAME);

                try {
                    Class clazz = Class.forName(className);

                    // Only request classes may be instantiated from the intent's class name
                    if (!BaseRequest.class.isAssignableFrom(clazz)) {
                        return;
                    }

                    // Request classes must declare a constructor taking exactly one Context, or
                    // this throws and the intent is dropped after the stack trace is printed.
                    Constructor ctor = clazz.getDeclaredConstructor(Context.class);

                    BaseRequest request = (BaseRequest) ctor.newInstance(this);

                    // Other actions build the request but send nothing. A null action or a missing
                    // class name throws NullPointerException, which the catch below prints.
                    if (intent.getAction().equals(HttpRequestIntentService.INTENT_ACTION_POST_REQUEST)) {
                        SendHttpRequest.postData(
                                request.getRequestUrl(),
                                request.getRequestParams(),
                                request.getAsyncHttpResponseHandler());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } catch (NullPointerException nullPointerException) {
            }
        }
    }
}
