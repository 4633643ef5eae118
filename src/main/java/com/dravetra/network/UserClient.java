/*
 * Handles login, token upkeep and user lookups, and copies the results into the two preference
 * stores. getOauthToken stores an access token, a refresh token and a lifetime in UserPrefsOauth
 * and records when the token was set. refreshTokenIfNecessary, which the other clients call before
 * their requests, compares that time plus the lifetime with now and calls refreshToken once it has
 * passed. getUserInfo and getUser save profile data after a successful request, and getUserInfo
 * resets UserPrefs when a different user logs in. Errors come back as response objects rather than
 * being thrown.
 */
package com.dravetra.network;

import android.content.Context;

import com.dravetra.dto.AuthRequest;
import com.dravetra.dto.Links;
import com.dravetra.dto.LoginResponse;
import com.dravetra.dto.PostParam;
import com.dravetra.dto.UserInfoResponse;
import com.dravetra.dto.UserResponse;
import com.dravetra.dto.UsersResponse;
import com.dravetra.exceptions.ErrorCodeException;
import com.dravetra.util.Constants;
import com.dravetra.util.UserPrefs;
import com.dravetra.util.UserPrefsOauth;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.joda.time.DateTime;

public class UserClient {

    private static UserClient userClient;

    private HttpClient httpClient;
    private Context context;

    private UserClient(Context context){
        this.context = context;
        httpClient = HttpClient.getInstance(context);
    }

    /**
     * Synchronized lazy singleton; reuse passes the new Context through setContext, which ignores
     * null.
     */
    public static synchronized UserClient getClient(Context context){
        if (userClient == null){
            userClient = new UserClient(context);
        }
        else{
            userClient.setContext(context);
        }

        return userClient;
    }

    /**
     * Lists users of the caller's account with count=250, without a token check.
     */
    public UsersResponse getUsers()
    {
        UsersResponse response;
        try {
            String fullUri = "users?account=mine&count=250";
            response = httpClient.httpGet(UsersResponse.class, fullUri);

        }
        catch (ErrorCodeException ex){
            response = new UsersResponse();
            response.setUserMessageDescription(ex.getUserMessage());
            response.setResponseCode(ex.getErrorCode().ordinal());
        }
        catch (Exception ex){
            response = new UsersResponse();
        }

        return response;
    }

    /**
     * Chooses the path in order: a non-empty userId, then a 10- or 11-digit phone, else the bare
     * /api/users. A 10-digit phone such as 0123456789 is sent as 10123456789; 11 digits are sent
     * unchanged, and any other length falls through to /api/users.
     */
    public UserResponse getUser(String userPhone, String userId){
        UserResponse response;
        try {
            String myUri = "";

            if (StringUtils.isNotEmpty(userId)){
                myUri = "/api/users/" + userId;
            }
            else if (StringUtils.isNotEmpty(userPhone) && ((userPhone.length() == 10) || (userPhone.length() == 11))){
                myUri = "/api/users/" + (userPhone.length() == 10 ? "1" + userPhone : userPhone);
            }
            else{
                myUri = "/api/users";
            }

            response = httpClient.httpGet(UserResponse.class, myUri);

            // Only a successful response is saved; a null user, group or name in it throws before
            // save is called and becomes an empty UserResponse in the generic catch.
            if ((response != null) && response.isSuccess()){
                //save the login info for easier retrieval
                UserPrefs userPrefs = UserPrefs.getUserPrefs(context);

                userPrefs.setUserId(response.getUser().getId());
                userPrefs.setGroupId(response.getUser().getGroup().getId());
                userPrefs.setFullName(response.getUser().getName().toString());

                //complete the saving of the user info to settings
                userPrefs.save();
            }
        }
        catch (ErrorCodeException ex){
            response = new UserResponse();
            response.setUserMessageDescription(ex.getUserMessage());
        }
        catch (Exception ex){
            response = new UserResponse();
        }

        return response;
    }

    /**
     * Builds a pairing request from a random UUID with its hyphens removed, giving 32 hex
     * characters, and a PIN from SecureRandom. nextInt(10000) yields 0 to 9999, so the switch
     * left-pads with zeros: 7 becomes 0007 and 42 becomes 0042, while four-digit values pass
     * unchanged.
     */
    public AuthRequest createAuthRequest()
    {
        UUID uuid = UUID.randomUUID();
        String uuidString = uuid.toString();
        uuidString = uuidString.replace("-", "");
        String pinString = String.valueOf(new SecureRandom().nextInt(10000));
        // left-pad the pin to four digits
        switch(pinString.length())
        {
            case 1:
                pinString = "000" + pinString;
                break;
            case 2:
                pinString = "00" + pinString;
                break;
            case 3:
                pinString = "0" + pinString;
                break;
            default:
                // nothing to do
                break;
        }

        return new AuthRequest(pinString, uuidString);
    }

    public UserInfoResponse getUserInfo()
    {
        // Stays null when refreshTokenIfNecessary fails, so the method returns null without a
        // request rather than a 401 response.
        UserInfoResponse userInfo = null;
        String uri="users/me?include=group";

        try {
            if (refreshTokenIfNecessary()){

                userInfo = httpClient.httpGet(UserInfoResponse.class, uri);
                if (userInfo != null){

                    if (userInfo.isSuccess()){
                        //save the login info for easier retrieval
                        UserPrefsOauth userPrefs = UserPrefsOauth.getUserPrefs(context);

                        // Each link and profile field from the reply overwrites the stored value.
                        Links links = userInfo.getLinks();
                        userPrefs.setAccountUrl(links.getAccount());
                        userPrefs.setGroupUrl(links.getGroup());
                        userPrefs.setMessagesUrl(links.getMessages());
                        userPrefs.setSchedulesUrl(links.getSchedules());
                        userPrefs.setSelfUrl(links.getSelf());
                        userPrefs.setChannel(userInfo.getChannel());
                        userPrefs.setEmail(userInfo.getEmail());
                        userPrefs.setId(userInfo.getId());
                        userPrefs.setFirstName(userInfo.getFirstName());
                        userPrefs.setLastName(userInfo.getLastName());
                        userPrefs.setTitle(userInfo.getTitle());
                        userPrefs.setPhone(userInfo.getPhone());
                        userPrefs.setRole(userInfo.getRole());

                        if (userInfo.getGroup() != null){
                            userPrefs.setGroupId(userInfo.getGroup().getId());
                        }

                        // Reset the client-side data store if the logged in user changes.
                        UserPrefs clientUserPrefs = UserPrefs.getUserPrefs(context);
                        // A null stored last user also counts as a change, so the first login
                        // after a reset clears UserPrefs too.
                        if ((clientUserPrefs.getLastUserId() == null) || (!clientUserPrefs.getLastUserId().equals(userInfo.getId())))
                        {
                            // reset must run before setLastUserId, or it would wipe the id just
                            // written.
                            clientUserPrefs.reset();
                            // IMPORTANT! set the last user back onto there
                            clientUserPrefs.setLastUserId(userInfo.getId());
                            clientUserPrefs.save();
                        }

                        //complete the saving of the user info to settings
                        userPrefs.save();
                    }
                }
            }
        }
        catch (ErrorCodeException ex){
            userInfo = new UserInfoResponse();
            userInfo.setUserMessageDescription(ex.getUserMessage());
        }
        catch (Exception ex){
            userInfo = new UserInfoResponse();
        }

        return userInfo;
    }

    /**
     * Password-grant login; with an empty username or password it makes no request and returns
     * null.
     */
    public LoginResponse getOauthToken(String username, String password)
    {
        UserPrefsOauth userPrefs = UserPrefsOauth.getUserPrefs(context);

        LoginResponse loginResponse = null;
        String uri="oauth";

        try {
            if ((StringUtils.isNotEmpty(username)) && (StringUtils.isNotEmpty(password))){
                List<NameValuePair> params = new ArrayList<>(3);
                params.add(new PostParam("grant_type", "password"));
                params.add(new PostParam("username", username));
                params.add(new PostParam("password", password));

                // Both stores are cleared before the request, so a failed or rejected login leaves
                // no stored token.
                userPrefs.reset();
                UserPrefs.getUserPrefs(context).resetAuthenticationData();

                loginResponse = httpClient.httpPost(LoginResponse.class, uri, params, null);
                if (loginResponse != null){
                    if (loginResponse.isSuccess()){
                        //save the login info for easier retrieval
                        userPrefs.setOauthToken(loginResponse.getAccessToken());
                        userPrefs.setOauthRefreshToken(loginResponse.getRefreshToken());
                        // The stored lifetime is later multiplied by 1000 and used as milliseconds
                        // by refreshTokenIfNecessary.
                        userPrefs.setTokenDuration(loginResponse.getExpiresIn());

                        //complete the saving of the user info to settings
                        userPrefs.save();

                        // record in memory when the token was obtained
                        Constants.setTimeTokenSet();
                    }
                }
            }
        }
        catch (ErrorCodeException ex){
            loginResponse = new LoginResponse();
            loginResponse.setUserMessageDescription(ex.getUserMessage());
        }
        catch (Exception ex){
            loginResponse = new LoginResponse();
        }

        return loginResponse;
    }

    /**
     * Returns true when a stored access token is still within its lifetime or was just refreshed,
     * and false when none is stored or the refresh fails. Synchronized so one thread's refresh
     * finishes before another thread checks the same state.
     */
    public synchronized boolean refreshTokenIfNecessary(){

        boolean validToken = false;

        UserPrefsOauth userPrefs = UserPrefsOauth.getUserPrefs(context);
        if ((StringUtils.isNotEmpty(userPrefs.getOauthToken()))){

            DateTime exchangeTime = DateTime.now();

            // case 1: invalid state, force new token
            // case 2: valid state, token hasn't expired
            // case 3, valid state, and expired token
            if (    (Constants.getTimeTokenSet() == null) ||
                    (Constants.getTimeTokenSet().plus(userPrefs.getTokenDuration() * 1000L).isBefore(exchangeTime)))
            {
                // Example: with a lifetime of 3600, the token counts as expired once 3,600,000 ms
                // have passed after the set time; the long multiply keeps large lifetimes from
                // overflowing int. A null set time also forces a refresh.
                LoginResponse loginResponse = refreshToken();
                if ((loginResponse != null) && loginResponse.isSuccess()){
                    validToken = true;
                }
            }
            else{
                // already have a valid token
                validToken = true;
            }
        }

        return validToken;
    }

    /**
     * Exchanges the stored refresh token for a new access token, returning null without a request
     * when no refresh token is stored. Only the access token and lifetime are updated; the stored
     * refresh token is kept. This is the only call that passes the trailing true argument to
     * httpPost.
     */
    private LoginResponse refreshToken()
    {
        UserPrefsOauth userPrefs = UserPrefsOauth.getUserPrefs(context);

        LoginResponse loginResponse = null;

        String uri="oauth";

        try {
            if (StringUtils.isNotEmpty(userPrefs.getOauthRefreshToken())) {
                List<NameValuePair> params = new ArrayList<>(3);

                params.add(new PostParam("grant_type", "refresh_token"));
                params.add(new PostParam("refresh_token", userPrefs.getOauthRefreshToken()));

                loginResponse = httpClient.httpPost(LoginResponse.class, uri, params, null, true);
                if ((loginResponse != null) && loginResponse.isSuccess()){
                    //save the login info for easier retrieval
                    userPrefs.setOauthToken(loginResponse.getAccessToken());
                    userPrefs.setTokenDuration(loginResponse.getExpiresIn());

                    userPrefs.save();

                    // record in memory when the token was obtained
                    Constants.setTimeTokenSet();
                }
            }
        }
        catch (ErrorCodeException ex){
            loginResponse = new LoginResponse();
            loginResponse.setUserMessageDescription(ex.getUserMessage());
        }
        catch (Exception ex){
            loginResponse = new LoginResponse();
        }

        return loginResponse;
    }

    /**
     * A null Context is ignored, keeping the previous one on both this client and its HttpClient.
     */
    public void setContext(Context context){
        if (context != null){
            this.context = context;
            httpClient.setContext(context);
        }
    }

}
