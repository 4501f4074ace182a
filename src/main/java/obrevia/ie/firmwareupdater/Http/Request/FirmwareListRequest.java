/*
 * Request for the firmware list. The URL comes from a string resource and the parameters are
 * empty. The handler parses the body as a JSON list of FirmwareData and broadcasts the result on
 * BROADCAST_ACTION to this app only, where FirmwareListActivity's receiver listens for it.
 */
package obrevia.ie.firmwareupdater.Http.Request;

import android.content.Context;
import android.content.Intent;

import com.fasterxml.jackson.core.type.TypeReference;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import obrevia.ie.firmwareupdater.Data.FirmwareData;
import obrevia.ie.firmwareupdater.Http.ResponseParser;
import obrevia.ie.firmwareupdater.R;

/**
 * Asks the firmware server for the firmware list and broadcasts the parsed list, or the failure,
 * on BROADCAST_ACTION.
 */
public class FirmwareListRequest extends BaseRequest {

    /**
     * Must match the IntentFilter that FirmwareListActivity registers.
     */
    public static final String BROADCAST_ACTION = "obrevia.ie.firmwareupdater.FirmwareListRequest";
    public static final String FIRMWARE_LIST_EXTRAS = "FIRMWARE_LIST_EXTRAS";

    public FirmwareListRequest(Context context) {
        super(context);
    }

    @Override
    public String getRequestUrl() {
        return context.getString(R.string.firmware_list_url);
    }

    @Override
    public RequestParams getRequestParams() {
        return new RequestParams();
    }

    @Override
    public AsyncHttpResponseHandler getAsyncHttpResponseHandler() {
        return new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                ArrayList<FirmwareData> firmwareList = null;
                try {
                    // The body is decoded with the platform default charset. A RuntimeException
                    // while parsing leaves firmwareList null, which is then broadcast as a
                    // failure, the same as an HTTP failure.
                    firmwareList = ResponseParser.parseJsonList(new String(responseBody),
                            new TypeReference<ArrayList<FirmwareData>>() {});
                } catch (RuntimeException ignored) {
                }
                sendBroadcast(firmwareList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Every failure is reported the same way; the status code and the body are not
                // used.
                sendBroadcast(null);
            }
        };
    }

    /**
     * A missing FIRMWARE_LIST_EXTRAS tells the screen that the list could not be had.
     */
    private void sendBroadcast(ArrayList<FirmwareData> firmwareList) {
        Intent intent = new Intent(BROADCAST_ACTION);
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra(FIRMWARE_LIST_EXTRAS, firmwareList);
        context.sendBroadcast(intent);
    }
}
