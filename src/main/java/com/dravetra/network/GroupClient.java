/*
 * Fetches a group together with its users, through one shared client instance. getClient creates
 * the instance on first call and afterwards refreshes the Context it and the HttpClient use.
 * getGroup never throws: errors become an empty GroupResponse, carrying the server's user message
 * when one is available.
 */
package com.dravetra.network;

import android.content.Context;

import com.dravetra.dto.GroupResponse;
import com.dravetra.exceptions.ErrorCodeException;

public class GroupClient {

    private GroupClient(Context context){
        this.context = context;
        this.httpClient = HttpClient.getInstance(context);
    }

    public static synchronized GroupClient getClient(Context context) {
        if (groupClient == null) {
            groupClient = new GroupClient(context);
        } else {
            groupClient.setContext(context);
        }
        return groupClient;
    }

    /**
     * Fetches the group at the given location, including its users.
     * @return {@link GroupResponse} for the group
     */
    public GroupResponse getGroup(String uri) {

        GroupResponse response;

        try {

            // For example, "groups/7" becomes "groups/7?include=users". An absolute http URL is
            // sent as-is by httpGet, while any other string is joined to the server base.
            String location = uri+ "?include=users";

            response = httpClient.httpGet(GroupResponse.class, location);

        } catch (ErrorCodeException ece) {
            response = new GroupResponse();
            response.setUserMessageDescription(ece.getUserMessage());
        } catch ( Exception e ) {
            response = new GroupResponse();
        }
        return response;
    }

    public void setContext(Context context){
        this.context = context;
        // Also replaces the shared HttpClient's Context, and that Context is used by every client
        // built on it.
        this.httpClient.setContext(context);
    }

    private static GroupClient groupClient;
    private Context context;
    private HttpClient httpClient;

}
