/*
 * Host launcher, standing in for the server that loads this bundle: an in-memory Oak repository,
 * an embedded Apache Felix framework offering a SlingRepository stand-in over it and the
 * CryptoSupport stand-in, and the built bundle from target/ installed and started in it.
 */
package host;

import com.adobe.granite.crypto.CryptoSupport;
import com.adobe.mobile.push.PushNotificationService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.Repository;
import javax.jcr.SimpleCredentials;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.user.Authorizable;
import org.apache.jackrabbit.commons.JcrUtils;
import org.apache.jackrabbit.oak.Oak;
import org.apache.jackrabbit.oak.jcr.Jcr;
import org.apache.sling.jcr.api.SlingRepository;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public final class Host implements AutoCloseable {

    /** What the bundle imports, at the floor of its import ranges, and its API for callers here. */
    private static final String EXPORTS = "javax.jcr;javax.jcr.observation;javax.jcr.query;version=2.0,"
            + "org.apache.jackrabbit.api;version=2.8,"
            + "org.apache.jackrabbit.api.security.principal;org.apache.jackrabbit.api.security.user;version=2.4,"
            + "org.apache.sling.jcr.api;version=2.4,org.slf4j;version=1.7,com.adobe.granite.crypto,com.adobe.mobile.push;version=1.0.0";

    private final JackrabbitRepository oak;

    public final JackrabbitSession admin;

    public final CryptoSupport crypto = new CryptoSupport();

    public final Framework framework;

    public final Bundle bundle;

    public Host(final boolean withSlingRepository) throws Exception {
        oak = (JackrabbitRepository) new Jcr(new Oak()).createRepository();
        admin = login(oak);
        Map<String, String> config = new HashMap<String, String>();
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, EXPORTS);
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        context.registerService(CryptoSupport.class.getName(), crypto, null);
        if (withSlingRepository) {
            context.registerService(SlingRepository.class.getName(), Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {SlingRepository.class}, (proxy, method, args) -> {
                        // loginAdministrative ignores its workspace argument and always opens an
                        // admin session on the default workspace, whereas Sling's repository logs
                        // into the named workspace when one is given.
                        if (method.getName().equals("loginAdministrative")) {
                            return login(oak);
                        }
                        try {
                            // Other calls are passed to Oak by reflection, which works only for
                            // methods declared by the JCR Repository interface; SlingRepository's
                            // own methods, such as loginService or getDefaultWorkspace, throw
                            // IllegalArgumentException here instead of working as they do in
                            // Sling.
                            return method.invoke(oak, args);
                        } catch (InvocationTargetException e) {
                            throw e.getCause();
                        }
                    }), null);
        }
        File[] jars = new File("target").listFiles((dir, name) -> name.endsWith(".jar"));
        bundle = context.installBundle(jars[0].toURI().toString());
        try {
            bundle.start();
        } catch (BundleException e) {
            close();
            throw e;
        }
    }

    private static JackrabbitSession login(final Repository oak) throws Exception {
        return (JackrabbitSession) oak.login(new SimpleCredentials("admin", "admin".toCharArray()));
    }

    public PushNotificationService service() {
        BundleContext context = framework.getBundleContext();
        return (PushNotificationService) context.getService(
                context.getServiceReference(PushNotificationService.class.getName()));
    }

    /** Writes the app's config node for the provider: the protected API key and the send address. */
    public void configure(final String appId, final String providerId, final String apiKey, final String url)
            throws Exception {
        Node node = JcrUtils.getOrCreateByPath("/etc/aep/config/clientapps/" + appId + "/push/" + providerId,
                "nt:unstructured", admin);
        node.setProperty("apiKey", crypto.protect(apiKey));
        node.setProperty("url", url);
        admin.save();
    }

    /** Creates the user if needed and a device per registration id; returns the devices' path. */
    public String addDevices(final String userId, final String appId, final String providerId,
            final String... regIds) throws Exception {
        Authorizable user = admin.getUserManager().getAuthorizable(userId);
        if (user == null) {
            user = admin.getUserManager().createUser(userId, userId);
        }
        String devices = user.getPath() + "/clientapps/" + appId + "/devices";
        for (String regId : regIds) {
            Node push = JcrUtils.getOrCreateByPath(devices + "/" + regId + "/push", "nt:unstructured", admin);
            push.setProperty("providerId", providerId);
            push.setProperty("regId", regId);
        }
        admin.save();
        return devices;
    }

    public void close() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
        admin.logout();
        oak.shutdown();
    }
}
