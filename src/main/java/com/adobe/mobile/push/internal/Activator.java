/*
 * Bundle activator that looks up the SlingRepository, opens an administrative session on it and
 * registers the push service plus a provider with providerId "gcm" as OSGi services. The bundle
 * context is kept in a static field so PushNotificationServiceImpl can find provider services
 * through getContext. stop releases what start acquired and then clears the context.
 */
package com.adobe.mobile.push.internal;

import com.adobe.mobile.push.PushNotificationProvider;
import com.adobe.mobile.push.PushNotificationService;

import java.util.Hashtable;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    /**
     * Static so classes in this package can reach the context without a reference to the
     * activator; set at the start of start and cleared at the end of stop.
     */
    private static BundleContext context;

    private SlingRepository slingRepository;

    private JackrabbitSession adminSession;

    private ServiceReference slingRepositoryRef;

    private ServiceRegistration pushNotificationService;

    private ServiceRegistration gcmProvider;

    static BundleContext getContext() {
        return context;
    }

    static void setContext(final BundleContext context) {
        Activator.context = context;
    }

    public void start(final BundleContext bundleContext) throws Exception {
        setContext(bundleContext);
        slingRepositoryRef = getContext().getServiceReference(SlingRepository.class.getName());
        if (slingRepositoryRef != null) {
            slingRepository = (SlingRepository) getContext().getService(slingRepositoryRef);
        }
        // Reached when no SlingRepository service is registered and also when getService returns
        // null; start then fails before any service is registered.
        if (slingRepository == null) {
            throw new IllegalStateException("No SlingRepository!");
        }
        // Handed to the service impl, which uses it to register its observation listener; it stays
        // open until stop logs it out.
        adminSession = (JackrabbitSession) slingRepository.loginAdministrative(null);

        pushNotificationService = bundleContext.registerService(PushNotificationService.class.getName(),
                new PushNotificationServiceImpl(adminSession), null);

        Hashtable<String, Object> gcmProperties = new Hashtable<String, Object>();
        // This property is what PushNotificationServiceImpl's (providerId=...) filter matches when
        // a device push node names this provider.
        gcmProperties.put("providerId", "gcm");
        gcmProvider = bundleContext.registerService(PushNotificationProvider.class.getName(),
                new GcmPushNotificationProvider(), gcmProperties);
    }

    public void stop(final BundleContext bundleContext) throws Exception {
        // The session is logged out before the repository service it belongs to is released.
        if (adminSession != null) {
            adminSession.logout();
            adminSession = null;
        }
        if (slingRepositoryRef != null) {
            getContext().ungetService(slingRepositoryRef);
            slingRepositoryRef = null;
            slingRepository = null;
        }
        if (pushNotificationService != null) {
            pushNotificationService.unregister();
            pushNotificationService = null;
        }
        if (gcmProvider != null) {
            gcmProvider.unregister();
            gcmProvider = null;
        }
        setContext(null);
    }
}
