/*
 * Keeps user settings and login state in one process-wide instance backed by a private
 * SharedPreferences file. The constructor copies every stored key into fields. Getters and setters
 * touch only those fields, and save writes them all back in one commit, so a setter's change
 * reaches disk only after save. reset and resetAuthenticationData clear groups of fields and save
 * at once.
 */
package com.dravetra.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.squareup.okhttp.internal.Base64;

import org.apache.commons.lang3.StringUtils;

public class UserPrefs{

    /**
     * Used both as the default for every absent string key and as the cleared value when data is
     * reset.
     */
    private final String DEFAULT_STRING_VALUE = "";

    public static final String PREFS_NAME = "MyPrefsFile";
    /**
     * Created on the first getUserPrefs call. settings is static and is assigned only by the
     * constructor, so every method reads the file the first context opened.
     */
    private static UserPrefs userPrefs;
    private static SharedPreferences settings;
    Context context;

    NotificationSound notificationSound;
    boolean scheduleView;
    boolean infoView;
    boolean isLoggedIn;
    boolean awaitingAuthPinCall;
    String userId;
    String groupId;
    String accountId ;
    String fullName ;
    String lastUserId;
    String basicAuthString;
    boolean isCalendarShown;
    String pinLockCodeHash;
    boolean isSpeakerphoneOn;

    /**
     * The fields act as the working copy. loadValues must run here because nothing else fills
     * them.
     */
    private UserPrefs(Context context){
        this.context = context;
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        loadValues();
    }

    /**
     * Synchronized so concurrent first calls build a single instance. The Context given on the
     * first call is kept, and later arguments are ignored.
     */
    public static synchronized UserPrefs getUserPrefs(Context c){
        if(userPrefs==null){
            userPrefs = new UserPrefs(c);
        }
        return userPrefs;
    }

    /**
     * On a missing key, scheduleView and infoView default to true, the other flags to false, and
     * strings to empty. The notification sound comes from fromInt(-1).
     */
    private void loadValues() {
        if (settings != null) {
            notificationSound = NotificationSound.fromInt(settings.getInt("notificationSound", -1));
            scheduleView = settings.getBoolean("scheduleView", true);
            infoView = settings.getBoolean("infoView", true);
            isLoggedIn = settings.getBoolean("isLoggedIn", false);
            awaitingAuthPinCall = settings.getBoolean("awaitingAuthPinCall", false);
            lastUserId = settings.getString("lastUserId", DEFAULT_STRING_VALUE);
            userId = settings.getString("userId", DEFAULT_STRING_VALUE);
            groupId = settings.getString("groupId", DEFAULT_STRING_VALUE);
            basicAuthString = settings.getString("basicAuthString", DEFAULT_STRING_VALUE);
            accountId = settings.getString("accountId", DEFAULT_STRING_VALUE);
            fullName = settings.getString("fullName", DEFAULT_STRING_VALUE);
            isCalendarShown = settings.getBoolean("isCalendarShown", false);
            pinLockCodeHash = settings.getString("pinLockCodeHash", DEFAULT_STRING_VALUE);
            isSpeakerphoneOn = settings.getBoolean("isSpeakerphoneOn", false);
        }
        // without stored credentials, fall back to the app's own basic auth
        if (StringUtils.isEmpty(basicAuthString)) {
            // The built string lives only in memory here. It reaches the file only when save runs
            // later.
            String authString = Constants.getAppUserName() + ":" + Constants.getAppPassword();
            basicAuthString = Base64.encode(authString.getBytes());
        }
    }

    /**
     * resetAuthenticationData saves on its own before the display preferences are cleared, so the
     * file is written twice. isSpeakerphoneOn keeps its current value.
     */
    public void reset(){
        resetAuthenticationData();
        if (settings != null) {
            notificationSound = NotificationSound.fromInt(-1);
            scheduleView = true;
            infoView = true;
            isCalendarShown = false;
            lastUserId = DEFAULT_STRING_VALUE;
            pinLockCodeHash = DEFAULT_STRING_VALUE;
        }
        save();
    }

    /**
     * Clearing basicAuthString empties it, so the block below always refills it with the app's
     * credentials. The stored auth string is therefore not left empty.
     */
    public void resetAuthenticationData() {
        if (settings != null) {
            isLoggedIn = false;
            awaitingAuthPinCall = false;
            userId = DEFAULT_STRING_VALUE;
            groupId = DEFAULT_STRING_VALUE;
            basicAuthString = DEFAULT_STRING_VALUE;
            accountId = DEFAULT_STRING_VALUE;
            fullName = DEFAULT_STRING_VALUE;
        }
        if (StringUtils.isEmpty(basicAuthString)) {
            String authString = Constants.getAppUserName() + ":" + Constants.getAppPassword();
            basicAuthString = Base64.encode(authString.getBytes());
        }
        save();
    }

    /**
     * Keys must match those read in loadValues. The sound is stored as its enum ordinal, or as -1
     * when unset. commit writes synchronously on the calling thread.
     */
    public void save() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("notificationSound", (notificationSound==null)?-1:notificationSound.ordinal());
        editor.putBoolean("scheduleView", scheduleView);
        editor.putBoolean("infoView", infoView);
        editor.putBoolean("isLoggedIn", isLoggedIn);
        editor.putBoolean("awaitingAuthPinCall", awaitingAuthPinCall);
        editor.putString("lastUserId", lastUserId);
        editor.putString("userId", userId);
        editor.putString("groupId", groupId);
        editor.putString("basicAuthString", basicAuthString);
        editor.putString("accountId", accountId);
        editor.putString("fullName", fullName);
        editor.putBoolean("isCalendarShown", isCalendarShown);
        editor.putString("pinLockCodeHash", pinLockCodeHash);
        editor.putBoolean("isSpeakerphoneOn", isSpeakerphoneOn);

        editor.commit();
    }

    public NotificationSound getNotificationSound() {
        // A null sound is reported as the one fromInt maps the default number to. The field itself
        // stays null until a setter assigns it.
        return (notificationSound==null)?NotificationSound.fromInt(NotificationSound.getDefaultInt()):notificationSound;
    }

    /**
     * This and the other setters change memory only. Call save to persist.
     */
    public void setNotificationSound(NotificationSound sound) {
        notificationSound = sound;
    }

    public boolean isScheduleView() {
        return scheduleView;
    }

    public void setScheduleView(boolean scheduleView) {
        this.scheduleView = scheduleView;
    }

    public boolean isInfoView() {
        return infoView;
    }

    public void setInfoView(boolean infoView) {
        this.infoView = infoView;
    }

    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public boolean isAwaitingAuthPinCall() {
        return awaitingAuthPinCall;
    }

    public void setAwaitingAuthPinCall(boolean awaitingAuthPinCall) {
        this.awaitingAuthPinCall = awaitingAuthPinCall;
    }

    public String getBasicAuthString() {
        return basicAuthString;
    }

    public void setBasicAuthString(String basicAuthString) {
        this.basicAuthString = basicAuthString;
    }

    public String getLastUserId() {
        return lastUserId;
    }

    public void setLastUserId(String lastUserId) {
        this.lastUserId = lastUserId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public boolean isCalendarShown() {
        return isCalendarShown;
    }

    public void setCalendarShown(boolean calendarShown) {
        isCalendarShown = calendarShown;
    }

    public String getPinLockCodeHash() {
        return pinLockCodeHash ;
    }

    public void setPinLockCodeHash(String pinLockCodeHash) {
        this.pinLockCodeHash = pinLockCodeHash ;
    }

    public boolean isSpeakerphoneOn() {
        return isSpeakerphoneOn;
    }

    public void setSpeakerphoneOn(boolean on) {
        this.isSpeakerphoneOn = on;
    }
}
