/*
 * Read-only model of a push notification, holding an audience alias, a device-types string and a
 * notification with an alert text. It also declares a nested Android Extra type with a message id,
 * priority, active, sender, callback and creation time. Audience and Notification are
 * package-private static classes, so only code in this package can name them, although getAudience
 * and getNotification are public.
 */
package com.dravetra.dto;

import java.io.Serializable;

import org.joda.time.DateTime;

public class PushNotification implements Serializable {
  Audience audience;
  String deviceTypes;
  Notification notification;

  public Audience getAudience() {
    return audience;
  }

  public Notification getNotification() {
    return notification;
  }

  public String getDeviceTypes() {
    return deviceTypes;
  }

  static class Audience {
    String alias;

    public String getAlias() {
      return alias;
    }
  }

  static class Notification {
    String alert;

    static class Android {
      static class Extra {
        String messageId;
        String priority;
        /**
         * priority and active are kept as strings and are not parsed into numbers or booleans.
         */
        String active;
        String sender;
        String callback;
        DateTime created;

        public String getMessageId() {
          return messageId;
        }

        public String getPriority() {
          return priority;
        }

        public String getActive() {
          return active;
        }

        public String getSender() {
          return sender;
        }

        public String getCallback() {
          return callback;
        }

        public DateTime getCreated() {
          return created;
        }
      }
    }
  }
}
