/*
 * Wraps the server's message endpoints behind one shared instance. Each call is built into a
 * relative URI for HttpClient, and the outcome is wrapped in a response DTO instead of being
 * thrown. getMessage, addParticipants and getMessages first ask UserClient to refresh the OAuth
 * token and answer with HTTP 401 when that fails; sending and status updates go straight to
 * HttpClient. An ErrorCodeException becomes a response carrying its user message; any other
 * exception becomes an empty response, or null for the two send methods. The Context passed to
 * getClient is handed on to HttpClient on every later call.
 */
package com.dravetra.network;

import android.content.Context;
import android.net.Uri;

import com.dravetra.dto.BaseResponse;
import com.dravetra.dto.Chat;
import com.dravetra.dto.Message;
import com.dravetra.dto.MessageResponse;
import com.dravetra.dto.MessageStatus;
import com.dravetra.dto.MessagesResponse;
import com.dravetra.dto.PostParam;
import com.dravetra.dto.SendChatResponse;
import com.dravetra.dto.SendMessageResponse;
import com.dravetra.exceptions.ErrorCodeException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.joda.time.DateTime;

public class MessageClient {

    /**
     * Page size sent as the count parameter by getMessages.
     */
    public static final int MESSAGES_PER_PAGE = 20;

    /**
     * Lazily created shared instance; getClient creates it once and afterwards only swaps its
     * Context.
     */
    private static MessageClient messageClient;

    private HttpClient httpClient;
    private Context context;

    /**
     * Sort choices for getMessages; Default carries a null string and is never sent, while
     * Modified is sent as sort=modified.
     */
    public enum MessageSortOrder {
        Default(null),
        Modified("modified")
        ;

        private final String stringValue;

        MessageSortOrder(String stringValue) {
            this.stringValue = stringValue;
        }

        public String getStringValue() {
            return stringValue;
        }
    }

    private MessageClient(Context context){
        this.context = context;
        httpClient = HttpClient.getInstance(context);
    }

    /**
     * Synchronized so two first callers cannot build two instances; later calls repoint the
     * existing client and its HttpClient at the newest Context.
     */
    public static synchronized MessageClient getClient(Context context){
        if (messageClient == null){
            messageClient = new MessageClient(context);
        }
        else{
            messageClient.setContext(context);
        }

        return messageClient;
    }

    /**
     * Fetches one message with its user, chats and participants expanded; for id 42 the request is
     * messages/42?participants=me&include=..., with query values encoded by Uri.Builder. The reply
     * is deserialized as a Message and wrapped in a new MessageResponse, so only the message field
     * comes from the server.
     */
    public MessageResponse getMessage(String messageId)
    {
        MessageResponse response;
        try {
            if (UserClient.getClient(context).refreshTokenIfNecessary()){
                String URL = "messages";
                Uri CONTENT_URL = Uri.parse(URL);
                Uri.Builder b = CONTENT_URL.buildUpon();
                b.appendPath(messageId);
                b.appendQueryParameter("participants", "me");
                b.appendQueryParameter("include", "user,chats,participants");
                String fullUri = b.build().toString();

                Message message = httpClient.httpGet(Message.class, fullUri);

                response = new MessageResponse();
                response.setMessage(message);
            }
            else{
                // No usable token: no request is made and the caller sees 401.
                response = new MessageResponse();
                response.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
        }
        catch (ErrorCodeException ex){
            response = new MessageResponse();
            response.setUserMessageDescription(ex.getUserMessage());
            // The response code is the enum ordinal of the error code, not an HTTP status, unlike
            // the HTTP_UNAUTHORIZED status used above.
            response.setResponseCode(ex.getErrorCode().ordinal());
        }
        catch (Exception ex){
            // Any other failure yields a MessageResponse with nothing set.
            response = new MessageResponse();
        }

        return response;
    }

    /**
     * Adds users to message msgId by posting their ids as one comma-joined user field, e.g. [a, b]
     * becomes user=a,b, to messages/<msgId>/participants. The reply body is discarded; success is
     * reported only through anonymous BaseResponse subclasses whose isSuccess is fixed true or
     * false.
     */
    public BaseResponse addParticipants(ArrayList<String> users, String msgId)
    {
        BaseResponse response = null;
        try {
            List<NameValuePair> params = new ArrayList<>(1);

            if (UserClient.getClient(context).refreshTokenIfNecessary()){
                String URL = "messages";
                Uri CONTENT_URL = Uri.parse(URL);
                Uri.Builder b = CONTENT_URL.buildUpon();
                b.appendPath(msgId);
                b.appendPath("participants");

                String fullUri = b.build().toString();

                params.add(new PostParam("user", StringUtils.join(users, ",")));

                // Null headers: no Content-Type is set here, unlike the two send methods.
                httpClient.httpPost(Message.class, fullUri, params, null);

                response = new BaseResponse() {
                    @Override
                    public boolean isSuccess() {
                        return true;
                    }
                };
            }
            else{
                // The token check failed, so no participants were added.
                response = new BaseResponse() {
                    @Override
                    public boolean isSuccess() {
                        return false;
                    }
                };
                response.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
        }
        catch (ErrorCodeException ex){
            response = new BaseResponse() {
                @Override
                public boolean isSuccess() {
                    return false;
                }
            };
            response.setUserMessageDescription(ex.getUserMessage());
            // Same ordinal convention as getMessage.
            response.setResponseCode(ex.getErrorCode().ordinal());
        }
        catch (Exception ex){
            response = new BaseResponse() {
                @Override
                public boolean isSuccess() {
                    return false;
                }
            };
        }

        return response;
    }

    /**
     * Convenience overload that sends no sort parameter.
     */
    public MessagesResponse getMessages(boolean includeAll, int page){
        return getMessages( includeAll, page, MessageSortOrder.Default );
    }

    /**
     * Lists the caller's messages in pages of MESSAGES_PER_PAGE, always limited to the last 30
     * days; includeAll adds archived=true to the query.
     */
    public MessagesResponse getMessages(boolean includeAll, int page, MessageSortOrder messageSortOrder)
    {
        MessagesResponse response;
        try {
            if (UserClient.getClient(context).refreshTokenIfNecessary()){
                String URL = "messages";
                Uri CONTENT_URL = Uri.parse(URL);
                Uri.Builder b = CONTENT_URL.buildUpon();
                b.appendQueryParameter("participants", "me");
                b.appendQueryParameter("include", "user,chats,participants");
                if (includeAll){
                    b.appendQueryParameter("archived", "true");
                }
                // A null order is not equal to Default, so it reaches getStringValue and the
                // resulting exception ends in an empty MessagesResponse.
                if (!MessageSortOrder.Default.equals(messageSortOrder)){
                    b.appendQueryParameter("sort", messageSortOrder.getStringValue());
                }

                // only messages from the last 30 days
                DateTime lastMonth = DateTime.now().minusDays(30);
                // The filter value is in Unix seconds, so milliseconds are divided by 1000; the
                // key date> is percent-encoded by the builder.
                b.appendQueryParameter("date>", lastMonth.getMillis()/1000 + "");

                // A page of 0 or below sends no page value at all.
                if (page > 0){
                    b.appendQueryParameter("page", Integer.toString(page));
                }
                b.appendQueryParameter("count", MESSAGES_PER_PAGE + "");
                String fullUri = b.build().toString();

                // Unlike getMessage, the reply is deserialized straight into MessagesResponse.
                response = httpClient.httpGet(MessagesResponse.class, fullUri);
            }
            else{
                response = new MessagesResponse();
                response.setResponseCode(HttpURLConnection.HTTP_UNAUTHORIZED);
            }
        }
        catch (ErrorCodeException ex){
            response = new MessagesResponse();
            response.setUserMessageDescription(ex.getUserMessage());
            response.setResponseCode(ex.getErrorCode().ordinal());
        }
        catch (Exception ex){
            response = new MessagesResponse();
        }

        return response;
    }

    /**
     * Posts body=chatMsg as a form to messages/<messageId>/chats, with no token check. An
     * ErrorCodeException gives a response holding only its user message, and any other exception
     * returns null, so callers must null-check.
     */
    public SendChatResponse sendChatMessage(String messageId, String chatMsg)
    {
        SendChatResponse response = null;
        try {
            String URL = "messages/" + messageId + "/chats";
            List<NameValuePair> params = new ArrayList<>(1);
            params.add(new PostParam("body", chatMsg));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            Chat chat = httpClient.httpPost(Chat.class, URL, params, headers);
            response = new SendChatResponse();
            response.setChat(chat);
        }
        catch (ErrorCodeException ex){
            response = new SendChatResponse();
            response.setUserMessageDescription(ex.getUserMessage());
        }
        catch (Exception ex){
            response = null;
        }

        return response;
    }

    /**
     * Creates a message to userId with priority urgent and the text in fields[message][value];
     * groupId is not sent. As in sendChatMessage, failures other than ErrorCodeException return
     * null.
     */
    public SendMessageResponse sendNewMessage(String userId, String groupId, String msgText)
    {
        SendMessageResponse response = null;
        try {
            String URL = "messages";
            List<NameValuePair> params = new ArrayList<>(1);
            params.add(new PostParam("user", userId));
            params.add(new PostParam("priority", "urgent"));
            params.add(new PostParam("fields[message][type]", "message"));
            params.add(new PostParam("fields[message][value]", msgText));
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            Message msg = httpClient.httpPost(Message.class, URL, params, headers);
            response = new SendMessageResponse();
            response.setMessage(msg);
        }
        catch (ErrorCodeException ex){
            response = new SendMessageResponse();
            response.setUserMessageDescription(ex.getUserMessage());
        }
        catch (Exception ex){
            response = null;
        }

        return response;
    }

    // Can change an existing messages status to read, closed or archived
    public MessageResponse updateMessage(String messageId, MessageStatus messageStatus){

        MessageResponse response;
        try {
            final String URL = "messages/" + messageId;
            List<NameValuePair> params = new ArrayList<>(1);
            // A null status throws here and becomes an empty MessageResponse in the generic catch.
            // CLOSED also sends read=1 alongside closed=1.
            switch (messageStatus)
            {
                case READ:
                    params.add(new PostParam("read", String.valueOf(1)));
                    break;
                // DELETED is sent as archived=1.
                case DELETED:
                    params.add(new PostParam("archived", String.valueOf(1)));
                    break;
                case CLOSED:
                    params.add(new PostParam("read", String.valueOf(1)));
                    params.add(new PostParam("closed", String.valueOf(1)));
                    break;
                default:
                    // Any other status returns before a request, with only the Unknown status
                    // description set.
                    response = new MessageResponse();
                    response.setUserMessageDescription("Unknown status");
                    return response;
            }

            // PUT with no headers and no token refresh; the returned message is only wrapped.
            Message msg = httpClient.httpPut(Message.class, URL, params, null);
            response = new MessageResponse();
            response.setMessage(msg);
        }
        catch (ErrorCodeException e){
            response = new MessageResponse();
            response.setUserMessageDescription(e.getUserMessage());
        }
        catch (Exception ex) {
            response = new MessageResponse();
        }

        return response;
    }

    /**
     * Called by getClient on reuse; also repoints the HttpClient held by this client.
     */
    public void setContext(Context context){
        this.context = context;
        httpClient.setContext(context);
    }

}
