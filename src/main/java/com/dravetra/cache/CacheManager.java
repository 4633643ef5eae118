/*
 * Holds the single process-wide set of encrypted caches. initialize builds the one instance, and
 * getInstance hands it out afterward and throws if called first. The instance owns one
 * EncryptionUtil and passes it to the messages, schedules, users and notification caches, which
 * save their data as Gson JSON encrypted into files in the app's files directory. The expiration
 * constants are durations that cache entries compare their save time against.
 */
package com.dravetra.cache;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.dravetra.gson.GsonManager;
import com.dravetra.util.LogHelper;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/*
    Could do with some refactoring to have a separate utility for encrypting/reading etc, but this works for now.
 */
public class CacheManager {

    private static CacheManager instance;

    public static void initialize(Context context) {
        if (instance != null) {
            // A second call fails here rather than replacing the existing caches and their
            // in-memory pages.
            throw new IllegalStateException("CacheManager has already been initialized");
        }
        // An Activity is swapped for its application context, so the singleton, which lives as
        // long as the process, does not keep a reference to the Activity.
        if (context instanceof Activity) {
            instance = new CacheManager(context.getApplicationContext());
        } else {
            instance = new CacheManager(context);
        }
    }

    public static CacheManager getInstance()  {
        if (instance == null) {
            throw new IllegalStateException("Initialize the encryption util first with the application context");
        }
        return instance;
    }

    // Cache expiration times, to be passed to caches as required
    public final static long USERS_EXPIRATION_DURATION = DateUtils.HOUR_IN_MILLIS;
    /**
     * These durations are in milliseconds: one hour is 3,600,000 for users, and ten minutes is
     * 600,000 for messages and schedules. A message entry saved at time t counts as expired once
     * the clock passes t + 600,000.
     */
    public final static long MESSAGES_EXPIRATION_DURATION = 10 * DateUtils.MINUTE_IN_MILLIS;
    public final static long SCHEDULES_EXPIRATION_DURATION = 10 * DateUtils.MINUTE_IN_MILLIS;

    private Context context;

    private MessagesCache messagesCache;
    private UsersCache usersCache;
    private SchedulesCache schedulesCache;
    private NotificationMapCache notificationCache;

    private EncryptionUtil encryptionUtil;


    /**
     * All four caches are built here, so the messages cache already reads and decrypts its two
     * files while the manager is being created. The null checks in the getters only rebuild a
     * cache that is missing.
     */
    private CacheManager(Context context) {
        this.context = context;
        encryptionUtil = new EncryptionUtil(this.context);
        messagesCache = new MessagesCache(encryptionUtil);
        schedulesCache = new SchedulesCache(encryptionUtil);
        usersCache = new UsersCache(encryptionUtil);
        notificationCache = new NotificationMapCache(encryptionUtil);
    }

    /**
     * Every call returns the same instance, so all callers share its in-memory pages.
     */
    public MessagesCache getMessagesCache() {
        if (messagesCache == null) {
            messagesCache = new MessagesCache(encryptionUtil);
        }

        return messagesCache;
    }

    public SchedulesCache getSchedulesCache() {
        if (schedulesCache == null) {
            schedulesCache = new SchedulesCache(encryptionUtil);
        }

        return schedulesCache;
    }

    public UsersCache getUsersCache() {
        if (usersCache == null) {
            usersCache = new UsersCache(encryptionUtil);
        }

        return usersCache;
    }

    public NotificationMapCache getNotificationCache() {
        if (notificationCache == null) {
            notificationCache = new NotificationMapCache(encryptionUtil);
        }

        return notificationCache;
    }

    /**
     * clear the messages, schedules and users caches.
     */
    public synchronized void clearAllCaches() {
        // For messages, both the in-memory pages and the two files are reset. The notification
        // cache is not cleared here.
        if (messagesCache != null) {
            messagesCache.clearAllCaches();
        }
        if (schedulesCache != null) {
            schedulesCache.clearCache();
        }
        if (usersCache != null) {
            usersCache.clearCache();
        }
    }

    /**
     *  separate the EncryptionUtil to increase re-usability for other sections of the app
     */
    class EncryptionUtil {
        private Crypto crypto;

        EncryptionUtil(Context context) {
            // Encryption keys are held by a key chain backed by shared preferences, and the cipher
            // work is done through the system native library.
            crypto = new Crypto(
                    new SharedPrefsBackedKeyChain(context),
                    new SystemNativeCryptoLibrary());
        }

        /**
         * Delete the file containing the last written results
         */
        public <T> void initEncryptedResults(Class<T> classToWrite, String filename) {

            // Every file path is the app's files directory plus "/" plus the name. For example,
            // "messagesResponse.txt" resolves inside that directory. Deleting a file that does not
            // exist just returns false, and that result is not checked.
            String outputFile = context.getFilesDir().getPath() + "/" + filename;
            File encryptedResultsFile = new File(outputFile);
            encryptedResultsFile.delete();
        }

        /**
         * Write the object to an encrypted file for later use
         */
        public <T> boolean writeEncryptedResults(Class<T> classToWrite, Object objectToWrite, String filename) {

            boolean result = false;

            String outputFile = context.getFilesDir().getPath() + "/" + filename;

            OutputStream out = null;

            try {
                // The entity is named after the class's simple name, and reading must use the same
                // name. A file written for one class should therefore be read back with that same
                // class.
                Entity entity = new Entity(classToWrite.getSimpleName());

                Gson gson = GsonManager.getGson();
                // The whole object is serialized to one JSON string in memory before any bytes are
                // written.
                String json = gson.toJson(objectToWrite);

                FileOutputStream fileStream = new FileOutputStream(outputFile);
                BufferedOutputStream output = new BufferedOutputStream(fileStream);
                // Closed in the finally block should the cipher stream fail to be made
                out = output;
                // From here the variable points to the cipher stream, so the finally block closes
                // that outer stream instead of the buffered one beneath it.
                out = crypto.getCipherOutputStream(output, entity);
                out.write(json.getBytes());

                // True means the encrypted bytes were written. An error while closing afterward is
                // only logged and leaves the result true.
                result = true;

            } catch (FileNotFoundException fnfe) {
                // Failing to open the output file lands here and returns false.
                Log.d(EncryptionUtil.class.getSimpleName(), "No source file found for answer results.  starting fresh");
            } catch (Exception e) {
                Log.e(EncryptionUtil.class.getSimpleName(), Log.getStackTraceString(e));
            } finally {
                // Always close the streams, even if exceptions were thrown
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ioe) {
                        Log.e(EncryptionUtil.class.getSimpleName(), Log.getStackTraceString(ioe));
                    }
                }
            }
            return result;
        }

        /**
         * read an object from an encrypted file
         */
        public <T> T readEncryptedResults(Class<T> classToRead, String filename) {

            T returnObject = null;

            String inputFile = context.getFilesDir().getPath() + "/" + filename;
            FileInputStream fileStream = null;

            try {
                File encryptionResultsFile = new File(inputFile);
                // A missing file is not an error: the method returns null and logs nothing.
                if (encryptionResultsFile.exists()) {
                    Entity entity = new Entity(classToRead.getSimpleName());

                    fileStream = new FileInputStream(inputFile);

                    InputStream inputStream = crypto.getCipherInputStream(fileStream, entity);
                    BufferedInputStream buffStream = new BufferedInputStream(inputStream);
                    // On success, convertStreamToObject closes the buffered stream, so this method
                    // closes the file stream itself only when an exception reaches the catch
                    // below.
                    returnObject = convertStreamToObject(classToRead, buffStream);
                }

            } catch (Exception e) {
                Log.e(EncryptionUtil.class.getSimpleName(), Log.getStackTraceString(e));
                // The cipher stream could not be made, so the file stream is closed here
                if (fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (IOException ioe) {
                        Log.e(EncryptionUtil.class.getSimpleName(), Log.getStackTraceString(ioe));
                    }
                }
            }

            // Null stands for a missing file, a decryption or read failure, or JSON that Gson
            // could not parse into the class.
            return returnObject;
        }

        // ******************** private functions ***************************

        private <T> T convertStreamToObject(Class<T> classToRead, InputStream inputStream) {
            // With no charset given, the reader decodes using the platform default.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            T response = null;
            try {
                Gson gson = GsonManager.getGson();
                // A parse failure is logged, and the response stays null.
                response = gson.fromJson(reader, classToRead);
            } catch (Exception e) {
                LogHelper.e(EncryptionUtil.class.getSimpleName(), e);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    LogHelper.e(EncryptionUtil.class.getSimpleName(), e);
                } catch (NoSuchMethodError e) {
                    LogHelper.e(EncryptionUtil.class.getSimpleName(), Log.getStackTraceString(e));
                }
            }
            return response;
        }

    }

}
