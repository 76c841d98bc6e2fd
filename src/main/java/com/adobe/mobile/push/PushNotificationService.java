package com.adobe.mobile.push;

import javax.jcr.Session;

public interface PushNotificationService {

    /**
     * Same as the five-argument push with a null registrationId, so every device of the user for
     * the app gets the payload.
     */
    public void push(final Session session, final String appId, final String userId, final Payload payload);

    /**
     * Send the payload to the device belonging to userId with registrationId that is part of the app with appId
     */
    public void push(final Session session, final String appId, final String userId, final String registrationId,
            final Payload payload);
}
