/*
 * Sends a request to the server asking it to place a call to a given number, through one shared
 * client instance. getCallbackClient creates the instance on first use and, on later calls, only
 * passes the new Context down to the shared HttpClient. requestCallBack posts the number as a form
 * field and never lets an exception escape: failures come back as an empty CallbackResponse.
 */
package com.dravetra.network;

import android.content.Context;

import com.dravetra.dto.CallbackResponse;
import com.dravetra.dto.PostParam;
import com.dravetra.exceptions.ErrorCodeException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class CallbackClient {

    /**
     * Reuses the HttpClient process-wide instance rather than opening its own connection settings.
     */
    private CallbackClient(Context context){
        this.httpClient = HttpClient.getInstance(context);
    }

    public static synchronized CallbackClient getCallbackClient(Context context){
        if (callbackClient == null) {
            callbackClient = new CallbackClient(context);
        } else {
            callbackClient.setContext(context);
        }
        return callbackClient;
    }

    public CallbackResponse requestCallBack(String numberToDial) {

        CallbackResponse response;

        try {

            String uri = "users/me/calls";

            // The body holds one URL-encoded pair, for example "number=5551234".
            List<NameValuePair> params = new ArrayList<NameValuePair>(1);
            params.add( new PostParam( "number", numberToDial) );

            // Null headers means only the defaults set inside HttpClient are sent.
            response = httpClient.httpPost(CallbackResponse.class, uri, params, null);
        } catch (ErrorCodeException ece) {
            response = new CallbackResponse();
            // Only ErrorCodeException carries a user-facing message; any other exception gives a
            // response with no fields set.
            response.setUserMessageDescription(ece.getUserMessage());
        } catch ( Exception e ) {
            response = new CallbackResponse();
        }

        return response;
    }

    public void setContext(Context context) {
        this.httpClient.setContext(context);
    }

    private HttpClient httpClient;
    private static CallbackClient callbackClient;
}
