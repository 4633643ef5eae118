/*
 * Keeps the signed-in user's OAuth token and profile in memory as fields mirrored in a private
 * SharedPreferences file. The single instance loads every key once, when first created. Setters
 * change only the in-memory fields, so nothing reaches the file until save() writes all seventeen
 * keys and commits. reset() blanks every field and then saves, leaving an empty token, which
 * SplashActivity reads as nobody signed in.
 */
package com.dravetra.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's OAuth token and profile, kept in their own preferences file.
 */
public class UserPrefsOauth{

    /**
     * The default for each string key that was never stored, so getters return an empty string
     * rather than null on a fresh install.
     */
    private final String DEFAULT_STRING_VALUE = "";

    public static final String PREFS_NAME = "OauthPrefsFile";
    private static UserPrefsOauth userPrefs;
    /**
     * Static while the context is per instance; it is assigned when the singleton is constructed
     * and is then shared by load, reset and save.
     */
    private static SharedPreferences settings;
    /**
     * The context from the first getUserPrefs call, kept for the singleton's lifetime.
     */
    Context context;

    String oauthToken;
    String oauthRefreshToken;
    /**
     * Stored as a long with a default of 0 when no value was saved.
     */
    long tokenDuration;
    String accountUrl;
    String groupUrl;
    String messagesUrl;
    String schedulesUrl;
    String selfUrl;
    String channel;
    String email;
    String id;
    String firstName;
    String lastName;
    String title;
    String phone;
    String role;
    String groupId;

    private UserPrefsOauth(Context context){
        this.context = context;
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadValues();
    }

    /**
     * Lazily builds the one instance. It is synchronized so two threads can't each construct one.
     * The Context passed after the first call is ignored, so values always come from the file
     * opened the first time.
     */
    public static synchronized UserPrefsOauth getUserPrefs(Context c){
        if(userPrefs==null){
            userPrefs = new UserPrefsOauth(c);
        }
        return userPrefs;
    }

    /**
     * Reads every key with an empty-string or 0 default. Called only from the constructor, which
     * sets settings just before, so the null check always passes there.
     */
    private void loadValues() {
        if (settings != null) {
            oauthToken = settings.getString("oauthToken", DEFAULT_STRING_VALUE);
            oauthRefreshToken = settings.getString("oauthRefreshToken", DEFAULT_STRING_VALUE);
            tokenDuration = settings.getLong("tokenDuration", 0);
            accountUrl = settings.getString("accountUrl", DEFAULT_STRING_VALUE);
            groupUrl = settings.getString("groupUrl", DEFAULT_STRING_VALUE);
            messagesUrl = settings.getString("messagesUrl", DEFAULT_STRING_VALUE);
            schedulesUrl = settings.getString("schedulesUrl", DEFAULT_STRING_VALUE);
            selfUrl = settings.getString("selfUrl", DEFAULT_STRING_VALUE);
            channel = settings.getString("channel", DEFAULT_STRING_VALUE);
            email = settings.getString("email", DEFAULT_STRING_VALUE);
            id = settings.getString("id", DEFAULT_STRING_VALUE);
            firstName = settings.getString("firstName", DEFAULT_STRING_VALUE);
            lastName = settings.getString("lastName", DEFAULT_STRING_VALUE);
            title = settings.getString("title", DEFAULT_STRING_VALUE);
            phone = settings.getString("phone", DEFAULT_STRING_VALUE);
            role = settings.getString("role", DEFAULT_STRING_VALUE);
            groupId = settings.getString("groupId", DEFAULT_STRING_VALUE);
        }
    }

    /**
     * Blanks all seventeen values in memory and then saves, so the stored file is cleared too and
     * a later getUserPrefs, even after a restart, sees no token.
     */
    public void reset(){
        if (settings != null) {
            oauthToken = DEFAULT_STRING_VALUE;
            oauthRefreshToken = DEFAULT_STRING_VALUE;
            tokenDuration = 0;
            accountUrl = DEFAULT_STRING_VALUE;
            groupUrl = DEFAULT_STRING_VALUE;
            messagesUrl = DEFAULT_STRING_VALUE;
            schedulesUrl = DEFAULT_STRING_VALUE;
            selfUrl = DEFAULT_STRING_VALUE;
            channel = DEFAULT_STRING_VALUE;
            email = DEFAULT_STRING_VALUE;
            id = DEFAULT_STRING_VALUE;
            firstName = DEFAULT_STRING_VALUE;
            lastName = DEFAULT_STRING_VALUE;
            title = DEFAULT_STRING_VALUE;
            phone = DEFAULT_STRING_VALUE;
            role = DEFAULT_STRING_VALUE;
            groupId = DEFAULT_STRING_VALUE;
        }
        save();
    }

    /**
     * Writes every key, not just the changed ones. commit() writes synchronously on the calling
     * thread. Call it after a batch of setters, because the setters alone are lost when the
     * process ends.
     */
    public void save() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("oauthToken", oauthToken);
        editor.putString("oauthRefreshToken", oauthRefreshToken);
        editor.putLong("tokenDuration", tokenDuration);
        editor.putString("accountUrl", accountUrl);
        editor.putString("groupUrl", groupUrl);
        editor.putString("messagesUrl", messagesUrl);
        editor.putString("schedulesUrl", schedulesUrl);
        editor.putString("selfUrl", selfUrl);
        editor.putString("channel", channel);
        editor.putString("email", email);
        editor.putString("id", id);
        editor.putString("firstName", firstName);
        editor.putString("lastName", lastName);
        editor.putString("title", title);
        editor.putString("phone", phone);
        editor.putString("role", role);
        editor.putString("groupId", groupId);

        editor.commit();
    }

    public String getOauthToken() {
        return oauthToken;
    }

    /**
     * Changes the in-memory value only; other holders of the singleton see it at once, but it
     * persists only after save().
     */
    public void setOauthToken(String oauthToken) {
        this.oauthToken = oauthToken;
    }

    public String getOauthRefreshToken() {
        return oauthRefreshToken;
    }

    public void setOauthRefreshToken(String oauthRefreshToken) {
        this.oauthRefreshToken = oauthRefreshToken;
    }

    /**
     * The token's lifetime in seconds.
     */
    public long getTokenDuration() {
        // The value stored here is in seconds, so it must be multiplied by 1000 before comparing
        // it with millisecond times such as DateTime.getMillis().
        return tokenDuration;
    }

    public void setTokenDuration(long tokenDuration) {
        this.tokenDuration = tokenDuration;
    }

    public void setAccountUrl(String accountUrl) {
        this.accountUrl = accountUrl;
    }

    public void setGroupUrl(String groupUrl) {
        this.groupUrl = groupUrl;
    }

    public void setMessagesUrl(String messagesUrl) {
        this.messagesUrl = messagesUrl;
    }

    public String getSchedulesUrl() {
        return schedulesUrl;
    }

    public void setSchedulesUrl(String schedulesUrl) {
        this.schedulesUrl = schedulesUrl;
    }

    public void setSelfUrl(String selfUrl) {
        this.selfUrl = selfUrl;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The id MessageDisplayHelper passes to hasUnreadChatForMe to decide whether a chat is unread
     * for this user; an empty value comes from an unsaved or reset profile.
     */
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
