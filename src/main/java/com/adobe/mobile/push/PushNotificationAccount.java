/*
 * Contract for a configured push account: push sends a payload to one registration ID and returns
 * one of the status strings declared here.
 */
package com.adobe.mobile.push;

public interface PushNotificationAccount {

    public static final String STATUS_SUCCESS = "SUCCESS";
    public static final String STATUS_MISCONFIGURED = "MISCONFIGURED";
    public static final String STATUS_INVALID_REGID = "INVALID_REGID";
    public static final String STATUS_QUOTA_EXCEEDED= "QUOTA_EXCEEDED";

    public String push(String registrationId, Payload payload);
}
