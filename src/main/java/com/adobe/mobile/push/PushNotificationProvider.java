package com.adobe.mobile.push;

import com.adobe.granite.crypto.CryptoSupport;

import javax.jcr.Node;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PushNotificationProvider
 * 
 * For each supported push provider there should be an implementation of this class, registered as an OSGi service. This allows the
 * com.adobe.mobile.push.PushNotificationService to act like a sort of push factory. If for some reason the account can't be created,
 * createAccount should return null.
 */
public abstract class PushNotificationProvider {

    private static final Logger log = LoggerFactory.getLogger(PushNotificationProvider.class);

    /**
     * Return null when no account can be built. The service then substitutes an account that only
     * reports MISCONFIGURED.
     */
    public abstract PushNotificationAccount createAccount(final Node pushConfigNode);

    /**
     * Returns the input unchanged when crypto support is missing or unavailable, or when the input
     * is not protected. Only unprotect's own failure is thrown.
     */
    protected String decrypt(final BundleContext context, final String input) throws Exception {
        String password = input;
        ServiceReference cryptoRef = context.getServiceReference(CryptoSupport.class.getName());
        if (cryptoRef != null) {
            CryptoSupport cs = (CryptoSupport) context.getService(cryptoRef);
            try {
                if (cs != null) {
                    if (cs.isProtected(input)) {
                        log.info("Decrypting protected content.\n");
                        password = cs.unprotect(input);
                    } else {
                        log.info("Password is not encrypted.\n");
                    }
                } else {
                    log.error("Cannot activate crypto support!\n");
                }
            } finally {
                // Released even when getService returned null or unprotect throws, so the service
                // use count stays balanced.
                context.ungetService(cryptoRef);
            }
        } else {
            log.error("Crypto support is not installed!\n");
        }
        return password;
    }
}
