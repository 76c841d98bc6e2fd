/*
 * Turns a push config node into a GCM account, then sends one form-encoded HTTP POST per
 * registration id and maps GCM's one-line text reply to a status code. createAccount reads the
 * apiKey, passes it through decrypt with Activator.getContext(), and takes the send address from
 * the url property or the default. Any failure there is logged and gives null instead of an
 * account. GcmAccount.push builds the form from the payload, posts it with the key in the
 * Authorization header, and reads the reply.
 */
package com.adobe.mobile.push.internal;

import com.adobe.mobile.push.Payload;
import com.adobe.mobile.push.PushNotificationAccount;
import com.adobe.mobile.push.PushNotificationProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.jcr.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends through GCM's plain-text HTTP protocol. The config node holds the (possibly protected)
 * "apiKey" and, optionally, the send address as "url".
 */
public class GcmPushNotificationProvider extends PushNotificationProvider {

    private static final String SEND_URL = "https://android.googleapis.com/gcm/send";

    private static final Logger log = LoggerFactory.getLogger(GcmPushNotificationProvider.class);

    public PushNotificationAccount createAccount(final Node pushConfigNode) {
        try {
            // A node without apiKey gives null, not an account; in the test, the nokey app's
            // devices receive nothing.
            if (!pushConfigNode.hasProperty("apiKey")) {
                log.error("No apiKey in " + pushConfigNode.getPath());
                return null;
            }
            String apiKey = decrypt(Activator.getContext(), pushConfigNode.getProperty("apiKey").getString());
            String url = pushConfigNode.hasProperty("url") ? pushConfigNode.getProperty("url").getString() : SEND_URL;
            // A malformed url property makes new URL throw, and the catch below turns that into a
            // null account as well.
            return new GcmAccount(new URL(url), apiKey);
        } catch (Exception e) {
            log.error("Can't create GCM account!\n", e);
            return null;
        }
    }

    private static class GcmAccount implements PushNotificationAccount {

        private final URL url;

        private final String apiKey;

        GcmAccount(final URL url, final String apiKey) {
            this.url = url;
            this.apiKey = apiKey;
        }

        public String push(final String registrationId, final Payload payload) {
            // Builds an application/x-www-form-urlencoded body, for example
            // registration_id=a+b&data.messageType=alert&data.messageBody=Hi for the id "a b" and
            // a payload "alert"/"Hi" without extras.
            StringBuilder form = new StringBuilder("registration_id=").append(encode(registrationId));
            addData(form, "messageType", payload.getMessageType());
            addData(form, "messageBody", payload.getMessageBody());
            if (payload.getExtras() != null) {
                for (Map.Entry<String, Object> extra : payload.getExtras().entrySet()) {
                    addData(form, extra.getKey(), extra.getValue());
                }
            }
            String answer;
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "key=" + apiKey);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    log.error("GCM refused the push with HTTP " + connection.getResponseCode());
                    return STATUS_MISCONFIGURED;
                }
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // Only the first line counts; an empty body makes readLine return null, which
                    // String.valueOf turns into "null", and that falls to the default case.
                    answer = String.valueOf(in.readLine());
                }
            } catch (IOException e) {
                log.error("No answer from GCM!\n", e);
                return STATUS_MISCONFIGURED;
            }
            if (answer.startsWith("id=")) {
                return STATUS_SUCCESS;
            }
            switch (answer) {
            case "Error=InvalidRegistration":
            case "Error=NotRegistered":
                // Both replies mean GCM does not know the id; the stale-device test shows that the
                // device's push node is removed after this status.
                return STATUS_INVALID_REGID;
            case "Error=QuotaExceeded":
            case "Error=DeviceQuotaExceeded":
                return STATUS_QUOTA_EXCEEDED;
            default:
                log.error("GCM answered " + answer);
                return STATUS_MISCONFIGURED;
            }
        }

        private static void addData(final StringBuilder form, final String name, final Object value) {
            if (value != null) {
                form.append("&data.").append(encode(name)).append('=').append(encode(String.valueOf(value)));
            }
        }

        private static String encode(final String value) {
            return URLEncoder.encode(value, StandardCharsets.UTF_8);
        }
    }
}
