package com.adobe.mobile.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import host.GcmServer;
import host.Host;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.jackrabbit.commons.JcrUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/** Runs the built bundle in the host, against the GCM stand-in, which knows "phone" and "tablet". */
public class PushNotificationServiceIT {

    private static final Payload PAYLOAD = new Payload("alert", "Hi", null);

    private GcmServer gcm;

    private Host host;

    private String devices;

    @Before
    public void start() throws Exception {
        gcm = new GcmServer("key", "phone", "tablet");
        host = new Host(true);
        host.configure("app", "gcm", "key", gcm.url());
        devices = host.addDevices("alice", "app", "gcm", "phone", "tablet", "stale");
    }

    @After
    public void stop() throws Exception {
        host.close();
        gcm.close();
    }

    @Test
    public void startRegistersServiceAndProviderAndStopUnregistersThem() throws Exception {
        BundleContext context = host.framework.getBundleContext();
        assertEquals(1, context.getServiceReferences(PushNotificationService.class.getName(), null).length);
        // The provider is looked up by its providerId service property, the same gcm name that
        // appears in the config path and in the device nodes.
        assertEquals(1, context.getServiceReferences(PushNotificationProvider.class.getName(), "(providerId=gcm)").length);
        host.bundle.stop();
        assertNull(context.getServiceReference(PushNotificationService.class.getName()));
        assertNull(context.getServiceReference(PushNotificationProvider.class.getName()));
    }

    @Test
    public void startFailsWithoutSlingRepository() throws Exception {
        try {
            // Without a SlingRepository the bundle fails to start; Host closes its framework and
            // rethrows, and the cause carries the bundle's own message.
            new Host(false);
            fail();
        } catch (BundleException e) {
            assertEquals("No SlingRepository!", e.getCause().getMessage());
        }
    }

    @Test
    public void pushReachesEveryRegisteredDeviceWithThePayload() throws Exception {
        Map<String, Object> extras = new HashMap<String, Object>();
        extras.put(Payload.BADGE, 3);
        Payload payload = new Payload("alert", "Hello you", extras);
        // The expected badge of 3 below holds only if Payload keeps its own copy of the extras
        // rather than this map.
        extras.put(Payload.BADGE, 4);
        host.service().push(host.admin, "app", "alice", payload);
        Collections.sort(gcm.received);
        assertEquals(Arrays.asList("phone {data.badge=3, data.messageBody=Hello you, data.messageType=alert}",
                "tablet {data.badge=3, data.messageBody=Hello you, data.messageType=alert}"), gcm.received);
    }

    @Test
    public void pushToOneRegistrationIdReachesThatDeviceAlone() throws Exception {
        host.service().push(host.admin, "app", "alice", "tablet", PAYLOAD);
        assertEquals(Arrays.asList("tablet {data.messageBody=Hi, data.messageType=alert}"), gcm.received);
        assertTrue(host.admin.nodeExists(devices + "/stale/push"));
    }

    @Test
    public void deviceUnknownToTheProviderLosesItsPushNode() throws Exception {
        host.service().push(host.admin, "app", "alice", "stale", PAYLOAD);
        assertFalse(host.admin.nodeExists(devices + "/stale/push"));
        assertTrue(host.admin.nodeExists(devices + "/phone/push"));
    }

    @Test
    public void missingConfigUnknownProviderOrUserSendsNothing() throws Exception {
        // Four cases: bob's app has no config node, carol's devices name the provider "(gcm)" that
        // no service offers, dave's config has no apiKey, and nobody is not a user.
        host.addDevices("bob", "unconfigured", "gcm", "phone");
        host.configure("app", "(gcm)", "key", gcm.url());
        host.addDevices("carol", "app", "(gcm)", "phone");
        JcrUtils.getOrCreateByPath("/etc/aep/config/clientapps/nokey/push/gcm", "nt:unstructured", host.admin);
        host.addDevices("dave", "nokey", "gcm", "tablet");
        host.service().push(host.admin, "unconfigured", "bob", PAYLOAD);
        host.service().push(host.admin, "app", "carol", PAYLOAD);
        host.service().push(host.admin, "nokey", "dave", PAYLOAD);
        host.service().push(host.admin, "app", "nobody", PAYLOAD);
        assertEquals(Collections.emptyList(), gcm.received);
    }

    @Test
    public void configChangeReplacesTheCachedAccount() throws Exception {
        host.configure("app", "gcm", "wrong", gcm.url());
        host.service().push(host.admin, "app", "alice", "phone", PAYLOAD);
        assertEquals(Collections.emptyList(), gcm.received);
        host.admin.getNode("/etc/aep/config/clientapps/app/push/gcm").setProperty("apiKey", "key");
        host.admin.save();
        // Retries up to 100 times, 100 ms apart, until the new key takes effect, then stops at the
        // first delivery, so exactly one is expected.
        for (int i = 0; i < 100 && gcm.received.isEmpty(); i++) {
            Thread.sleep(100);
            host.service().push(host.admin, "app", "alice", "phone", PAYLOAD);
        }
        assertEquals(1, gcm.received.size());
    }
}
