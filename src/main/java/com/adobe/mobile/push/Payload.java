package com.adobe.mobile.push;

import java.util.HashMap;
import java.util.Map;

public final class Payload {

    public static final String ALERT = "alert";

    public static final String BADGE = "badge";

    public static final String ALERT_SOUND = "alertSound";

    public static final String ALERT_IMAGE = "alertImage";

    public static final String ALERT_ACTION_KEY = "alertActionKey";

    public static final String LOCALIZED_KEY = "localizedKey";

    public static final String LOCALIZED_ARGUMENTS = "localizedArguments";

    public static final String EXPIRATION_TIME = "expirationTime";

    public static final String CUSTOM_FIELDS = "customFields";

    private final String messageType;

    private final String messageBody;

    private final Map<String, Object> extras;

    /**
     * Create a Payload.
     * 
     * messageBody: string to be sent.
     * 
     * extras is a Map of vendor-specific data to be sent e.g. something like
     * 
     * {"badge" : 3, "alert": "Alert me baby!", "extra1" : "hello", "extra2": true, "extra3" : 3, "extra4" : 4.0}
     * 
     * where Payload.BADGE = "badge", etc. see above. The map is copied; a null map stays null.
     */
    public Payload(final String messageType, final String messageBody, final Map<String, Object> extras) {
        this.messageType = messageType;
        this.messageBody = messageBody;
        // A null map stays null, so getExtras can return null. Otherwise the map is copied, so
        // later changes to the caller's map are not seen here.
        this.extras = extras == null ? null : new HashMap<String, Object>(extras);
    }

    public String getMessageType() {
        return messageType;
    }

    public String getMessageBody() {
        return messageBody;
    }

    /**
     * Returns the stored copy itself, not a new map, so changes made through it alter this
     * payload.
     */
    public Map<String, Object> getExtras() {
        return extras;
    }
}
