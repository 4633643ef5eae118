/*
 * Wraps OkHttp's HttpURLConnection in one shared instance that performs GET, PUT and POST against
 * the configured server and parses JSON replies with the shared Gson. Each request goes through
 * these steps in order: set auth, cache and timeout properties; add caller headers; write the form
 * body if there is one; check the status code; parse the input stream into the requested class. A
 * status other than 200 or 201, and any other failure, is turned into an ErrorCodeException, with
 * the server's error body attached when it can be parsed. The Context passed to getInstance is
 * used to read the stored credentials.
 */
package com.dravetra.network;

import android.content.Context;
import android.util.Log;

import com.dravetra.dto.ErrorStream;
import com.dravetra.exceptions.ErrorCodeException;
import com.dravetra.exceptions.ErrorCodes;
import com.dravetra.gson.GsonManager;
import com.dravetra.util.Constants;
import com.dravetra.util.LogHelper;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;
import com.google.gson.Gson;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class HttpClient {

    private static final String TAG = "HttpClient";
    /**
     * Read once at construction. Relative paths are appended with no separator added, so base plus
     * "users/me/calls" is joined exactly as given.
     */
    private final String serverUrl;
    /**
     * Replaced by each non-null Context passed to getInstance or setContext, so the most recent
     * caller's Context supplies the credentials.
     */
    private Context context;
    private static HttpClient httpClient;

    private OkHttpClient client = new OkHttpClient();

    private HttpClient(){

        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance( "TLS" );
            // Null arguments make the TLS context use the platform's default key managers, trust
            // managers and random source.
            sslContext.init( null, null, null );
            client.setSslSocketFactory(sslContext.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new AssertionError(); // The system has no TLS. Just give up.
        }

        serverUrl = Constants.getBaseUrl();
    }

    public static synchronized HttpClient getInstance(Context context) {
        if (httpClient == null) {
            // Lazily created under the class lock; later calls reuse it and only update the
            // Context.
            httpClient = new HttpClient();
        }
        httpClient.setContext(context);
        return httpClient;
    }

    public <T> T httpGet(Class<T> classOfT, String uri) throws ErrorCodeException {
        try {

            URL url;
            // Only GET accepts absolute URLs such as links returned by the server; PUT and POST
            // always prefix the base URL.
            if ( uri.startsWith("http")) {
                url = new URL(uri);
            } else {
                url = new URL(serverUrl+uri);
            }
            HttpURLConnection connection = client.open(url);
            connection = setConnectionProperties(connection, "GET");
            connection.setRequestProperty("Accept", "application/json");
            Log.i(TAG, "About to HTTP GET to: "+url.toString());
            // getResponseCode inside checkForErrors is what actually sends the request.
            checkForErrors(connection);
            return convertStreamToObject(classOfT, connection.getInputStream());

        } catch (ErrorCodeException e){
            LogHelper.e(TAG, e);
            throw e;
        } catch (Exception e) {
            LogHelper.e(TAG, e);
            // Malformed URLs, I/O errors and the like all collapse to DEFAULT; the original cause
            // is only logged.
            throw new ErrorCodeException(ErrorCodes.DEFAULT, "Unknown Error");
        }
    }

    public <T> T httpPut(Class<T> classOfT, String uri, List<NameValuePair> params, Map<String, String> headers) throws ErrorCodeException {

        OutputStream out = null;

        try {

            URL url = new URL(serverUrl+uri);
            HttpURLConnection connection = client.open(url);
            connection = setConnectionProperties(connection, "PUT");
            // Caller headers are applied after the defaults, so a header with the same name
            // replaces the default value.
            connection = addHeaders(connection, headers);
            byte[] postBody = getPostBody(params);
            Log.i(TAG, "About to HTTP PUT to: "+url.toString());
            // Allowed because setConnectionProperties enabled output for PUT. The body must be
            // written before the status is read.
            out = connection.getOutputStream();
            out.write(postBody);
            out.close();
            checkForErrors(connection);

            return convertStreamToObject(classOfT, connection.getInputStream());

        } catch (ErrorCodeException e){
            LogHelper.e(TAG, e);
            throw e;
        } catch (Exception e) {
            LogHelper.e(TAG, e);
            throw new ErrorCodeException(ErrorCodes.DEFAULT, "Unknown Error");
        } finally {
            // Closes the stream when a failure happens after it was opened but before the close
            // above.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    LogHelper.e(TAG, e);
                }
            }
        }
    }

    /**
     * Make an http post to the given endpoint and return the given object.
     * @param classOfT
     * @param uri
     * @param params
     * @return
     */
    public <T> T httpPost(Class<T> classOfT, String uri, List<NameValuePair> params, Map<String, String> headers) throws ErrorCodeException {
        // Passes false, so the stored OAuth token is used whenever one exists.
        return httpPost(classOfT, uri, params, headers, false);
    }

    /**
     * Make an http post to the given endpoint and return the given object.
     * @param classOfT - Type of the object we want returned
     * @param uri - URL we're calling
     * @param params - post params we're sending
     * @param forceBasicAuth - force basic auth and never use Oauth
     * @return - The requested object
     * @throws ErrorCodeException
     */
    public <T> T httpPost(Class<T> classOfT, String uri, List<NameValuePair> params, Map<String, String> headers, boolean forceBasicAuth) throws ErrorCodeException {

        OutputStream out = null;
        try {

            URL url = new URL(serverUrl+uri);
            HttpURLConnection connection = client.open(url);
            connection = setConnectionProperties(connection, "POST", forceBasicAuth);
            connection = addHeaders(connection, headers);
            byte[] postBody = getPostBody(params);
            Log.d(TAG, "About to HTTP POST to: "+url.toString());
            out = connection.getOutputStream();
            out.write(postBody);
            out.close();
            checkForErrors(connection);

            return convertStreamToObject(classOfT, connection.getInputStream());

        } catch (ErrorCodeException e){
            LogHelper.e(TAG, e);
            throw e;
        } catch (UnknownHostException e) {
            LogHelper.e(TAG, e);
            // Only POST maps an unresolvable host to the NETWORK code with a user message; GET and
            // PUT report it as DEFAULT.
            throw new ErrorCodeException(ErrorCodes.NETWORK, "No network available", "No network available");
        } catch (Exception e) {
            LogHelper.e(TAG, e);
            throw new ErrorCodeException(ErrorCodes.DEFAULT, "Unknown Error");
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    LogHelper.e(TAG, e);
                }
            }
        }
    }

    /**
     * Buffers the whole body line by line, adding "\n" after each line, and logs the full JSON
     * before parsing. It returns null when Gson fails, and the stream is closed even if reading
     * fails.
     */
    private <T> T convertStreamToString(Class<T> classOfT, InputStream is) {
        T response = null;

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                LogHelper.e(TAG, e);
            }
        }

        try {
            Gson gson = GsonManager.getGson();
            String json = sb.toString();
            LogHelper.i(TAG, json);
            response = gson.fromJson(json, classOfT);
        } catch (Exception e){
            LogHelper.e(TAG, e);
        }

        return response;
    }

    /**
     * Streams the reader straight into Gson without buffering the text. It returns null when
     * parsing fails and always closes the stream. A null stream makes the reader constructor throw
     * before the try block.
     */
    private <T> T convertStreamToObject(Class<T> classOfT, InputStream is) {
        T response = null;

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        try {
            Gson gson = GsonManager.getGson();
            response = gson.fromJson(reader, classOfT);
        } catch (Exception e){
            LogHelper.e(TAG, e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                LogHelper.e(TAG, e);
            } catch (NoSuchMethodError e) {
                LogHelper.e(TAG, Log.getStackTraceString(e));
            }
        }
        return response;
    }

    private HttpURLConnection addHeaders(HttpURLConnection connection, Map<String, String> headers) {
        if (headers != null) {
            // Each entry is set with setRequestProperty, and both key and value are written to the
            // debug log.
            Iterator<String> iter = headers.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = headers.get(key);
                connection.setRequestProperty(key, value);
                LogHelper.d(TAG, "Adding key:"+key+" and val:"+value);
            }
        }
        return connection;
    }

    private byte[] getPostBody(List<NameValuePair> params) {
        String postString;
        if (params != null) {
            // Form-encodes the pairs with UTF-8, so a pair number="555 1234" becomes
            // "number=555+1234". The encoded text is plain ASCII, so getBytes produces the same
            // bytes under any default charset.
            postString = URLEncodedUtils.format(params, "utf-8");
        } else {
            // With null params an empty body of zero bytes is still written.
            postString = "";
        }
        return postString.getBytes();
    }

    private HttpURLConnection setConnectionProperties(HttpURLConnection connection, String requestMethod) throws ProtocolException {
        return setConnectionProperties(connection, requestMethod, false);
    }

    private HttpURLConnection setConnectionProperties(HttpURLConnection connection, String requestMethod, boolean forceBasicAuth) throws ProtocolException {
        UserPrefsOauth userPrefsOauth = UserPrefsOauth.getUserPrefs(context);
        connection.setRequestProperty("Accept", "*/*");
        // Basic auth is used when it is forced or when the stored token is null or empty;
        // otherwise the token is sent as a Bearer credential.
        if ( forceBasicAuth || StringUtils.isEmpty(userPrefsOauth.getOauthToken()) ) {
            connection.setRequestProperty("Authorization", "Basic "+UserPrefs.getUserPrefs(context).getBasicAuthString());
        } else {
            connection.setRequestProperty("Authorization", "Bearer " + userPrefsOauth.getOauthToken());
        }
        // Output is enabled only for methods that send a body, since getOutputStream needs it.
        if ("POST".equalsIgnoreCase(requestMethod) ||
            "PUT".equalsIgnoreCase(requestMethod) ) {
            connection.setDoOutput(true);
        }
        connection.setDoInput(true);
        // Redirects are not followed, so a 3xx status falls to the default case and becomes
        // DEFAULT.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(requestMethod);
        // The limits are 15 seconds to connect and 20 seconds between reads.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);
        connection.setUseCaches(true);
        // This works out to 7200 seconds.
        int maxStale = 60 * 60 * 2; // Accept cached responses up to 2 hours stale
        connection.addRequestProperty("Cache-Control", "max-stale=" + maxStale);
        return connection;
    }

    private void checkForErrors(HttpURLConnection connection) throws ErrorCodeException {
        ErrorCodeException e;
        int status = -1;

        try {
            // If the request itself fails, status stays -1 and the default case produces DEFAULT.
            status = connection.getResponseCode();
        } catch (IOException e1) {
            LogHelper.e(TAG, e1);
        }

        switch (status) {
            // Only 200 and 201 count as success. A 204 is raised as HTTP_NO_CONTENT, so callers
            // see an empty reply as an exception.
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
                return;
            case HttpURLConnection.HTTP_NO_CONTENT:
                e = new ErrorCodeException(ErrorCodes.HTTP_NO_CONTENT, "");
                break;
            case HttpURLConnection.HTTP_BAD_REQUEST:
                e = new ErrorCodeException(ErrorCodes.HTTP_BAD_REQUEST, "");
                break;
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                e = new ErrorCodeException(ErrorCodes.HTTP_UNAUTHORIZED, "");
                break;
            case HttpURLConnection.HTTP_FORBIDDEN:
                e = new ErrorCodeException(ErrorCodes.HTTP_FORBIDDEN, "");
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                e = new ErrorCodeException(ErrorCodes.HTTP_NOT_FOUND, "");
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                e = new ErrorCodeException(ErrorCodes.HTTP_INTERNAL_ERROR, "");
                break;
            default: // DEFAULT UNKNOWN ERROR
                LogHelper.e(TAG, "Failed with an http status of["+status+"]");
                e = new ErrorCodeException(ErrorCodes.DEFAULT, "");
                break;
        }

        try {
            // A missing or unparseable error body, including a null error stream, is swallowed
            // here, so the exception is thrown without one.
            ErrorStream errorStream = convertStreamToObject(ErrorStream.class, connection.getErrorStream());
            e.setErrorStream(errorStream);
        } catch (Exception exc) {}

        throw e;
    }

    public void setContext(Context context){
        // A null Context is ignored, and the previous one is kept for reading credentials.
        if ( context != null ){
            this.context = context;
        }
    }
}
