/*
 * Delivers a payload to every push-registered device of a user's app, or to one device when a
 * registration ID is given. push finds the user's home through the Jackrabbit user manager,
 * queries the device push nodes under it by XPath, and for each node gets a cached account keyed
 * by app and provider. Accounts are built by the OSGi provider service whose providerId matches,
 * from a configuration node under the clientapps path. A missing node or provider yields a
 * do-nothing account. A listener on the clientapps tree, added through the admin session on the
 * first cache miss, empties the cache on any change there.
 */
package com.adobe.mobile.push.internal;

import com.adobe.mobile.push.Payload;
import com.adobe.mobile.push.PushNotificationAccount;
import com.adobe.mobile.push.PushNotificationProvider;
import com.adobe.mobile.push.PushNotificationService;

import java.security.Principal;
import java.util.HashMap;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.observation.Event;
import javax.jcr.observation.EventIterator;
import javax.jcr.observation.EventListener;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.api.security.principal.ItemBasedPrincipal;
import org.apache.jackrabbit.api.security.user.User;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushNotificationServiceImpl implements PushNotificationService {

    private static final String PROVIDER_ID_PROP = "providerId";

    private static final String REG_ID_PROP = "regId";

    private static final String CLIENTAPPS_PATH = "/etc/aep/config/clientapps";

    private static final Logger log = LoggerFactory.getLogger(PushNotificationServiceImpl.class);

    /**
     * Cache keyed by appId followed by providerId; read and replaced only inside synchronized
     * methods, so getAccount and clearAccountCache never interleave.
     */
    private HashMap<String, PushNotificationAccount> accounts = new HashMap<String, PushNotificationAccount>();

    /**
     * Used only to register the clientapps listener; device and config nodes are read through the
     * caller's session.
     */
    private JackrabbitSession adminSession;

    PushNotificationServiceImpl(final JackrabbitSession adminSession) {
        this.adminSession = adminSession;
    }

    public void push(final Session session, final String appId, final String userId, final Payload payload) {
        push(session, appId, userId, null, payload);
    }

    public void push(final Session session, final String appId, final String userId, final String targetRegistrationId,
            final Payload payload) {
        if (log.isInfoEnabled())
            log.info("Push invoked. appId:" + appId + ", userId:" + userId + ", registationId:" + targetRegistrationId);
        try {
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            // Null when the session isn't a JackrabbitSession, the user is unknown or its
            // principal isn't item based; push then logs and sends nothing.
            String userHome = getUserHomePath(session, userId);
            if (userHome == null) {
                log.error("Can't find user's home directory!");
                return;
            }

            String xpathStatement = String.format("/%s/clientapps/%s/devices/*/push", userHome, appId);
            log.info("xpathStatement is " + xpathStatement);
            Query query = queryManager.createQuery(xpathStatement, "xpath");
            QueryResult result = query.execute();

            NodeIterator pushNodeIterator = result.getNodes();
            while (pushNodeIterator.hasNext()) {
                Node pushNode = pushNodeIterator.nextNode();
                log.info("Push node: " + pushNode.getPath());
                // Push nodes lacking either property are skipped without a log entry.
                if (pushNode.hasProperty(PROVIDER_ID_PROP) && pushNode.hasProperty(REG_ID_PROP)) {
                    String providerId = pushNode.getProperty(PROVIDER_ID_PROP).getString();
                    String regId = pushNode.getProperty(REG_ID_PROP).getString();
                    if (log.isInfoEnabled())
                        log.info("providerId:" + providerId + ", regId:" + regId);

                    // registration ID specified, and it doesn't match; skip it.
                    if (targetRegistrationId != null && !targetRegistrationId.equals(regId)) {
                        continue;
                    }

                    // push everything if registration ID not specified, or match if specified

                    // get the account
                    PushNotificationAccount account = getAccount(session, appId, providerId);

                    // push!
                    String status = account.push(regId, payload);
                    // When the account reports an invalid registration ID, the push node is
                    // removed and saved through the caller's session, so later pushes no longer
                    // reach that device.
                    if (status == PushNotificationAccount.STATUS_INVALID_REGID) {
                        log.warn("Invalid registration ID detected.  Deleting node " + pushNode.getPath());
                        pushNode.remove();
                        session.save();
                        log.warn("Deleted node.");
                    }
                }
            }
        } catch (RepositoryException e) {
            // Any repository failure, including one from the save after a removal, ends the loop
            // and surfaces as an unchecked IllegalStateException; devices already pushed to are
            // not rolled back.
            log.error("Error during push!\n", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Synchronized so concurrent pushes cannot both build an account for one key or race with
     * clearAccountCache; every path that doesn't throw returns a non-null account.
     */
    private synchronized PushNotificationAccount getAccount(final Session session, final String appId, final String providerId)
            throws RepositoryException {
        // Example: appId app1 and providerId gcm give the key app1gcm.
        String key = appId + providerId;
        PushNotificationAccount account = accounts.get(key);
        if (account == null) {
            // add event listener to watch the clientapps node
            addWatchOnClientAppsNode(adminSession);

            // Example: app1 and gcm give /etc/aep/config/clientapps/app1/push/gcm, read with the
            // caller's session, so that session must be able to see it.
            String pushConfigNodePath = String.format("%s/%s/push/%s", CLIENTAPPS_PATH, appId, providerId);
            Node pushConfigNode;
            if (session.nodeExists(pushConfigNodePath)) {
                pushConfigNode = session.getNode(pushConfigNodePath);
                ServiceReference providerRef = getProviderReference(providerId);
                if (providerRef != null) {
                    BundleContext context = Activator.getContext();
                    PushNotificationProvider provider = (PushNotificationProvider) context.getService(providerRef);
                    try {
                        if (provider != null) {
                            account = provider.createAccount(pushConfigNode);
                        }
                    } finally {
                        // The provider service is released right after createAccount; the account
                        // it returned is cached and used afterwards.
                        context.ungetService(providerRef);
                    }
                }
            } else {
                log.error("Node " + pushConfigNodePath + " does not exist!");
            }
            if (account == null) {
                // return a do-nothing account if there was a missing/misconfigured node or there was an error creating the account
                account = new DoNothingAccount(pushConfigNodePath);
            }
            // Do-nothing accounts are cached too, so a misconfigured app keeps getting
            // STATUS_MISCONFIGURED until a change under clientapps clears the cache.
            accounts.put(key, account);
        }
        return account;
    }

    /**
     * Finds provider services by their providerId property; when several match, the first
     * reference in the returned array is used.
     */
    private ServiceReference getProviderReference(final String providerId) {
        BundleContext context = Activator.getContext();
        try {
            // Example: providerId a*b becomes the filter (providerId=a\*b), so the asterisk
            // matches literally rather than as a wildcard.
            String filter = String.format("(providerId=%s)", escapeFilterValue(providerId));
            ServiceReference[] refs = context.getServiceReferences(PushNotificationProvider.class.getName(), filter);
            if (refs != null && refs.length > 0) {
                return refs[0];
            }
        } catch (InvalidSyntaxException e) {
            // this can't actually happen as the filter value is escaped
            throw new IllegalStateException(e);
        }
        log.error("Can't find Push provider: " + providerId);
        return null; // no provider
    }

    // escapes the characters that have a special meaning in an OSGi filter value
    private static String escapeFilterValue(final String value) {
        // A null value returns null, which String.format writes as the text null in the filter.
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '*' || c == '(' || c == ')') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Account used when no real one could be built: it sends nothing and returns
     * STATUS_MISCONFIGURED, which push does not act on.
     */
    private static class DoNothingAccount implements PushNotificationAccount {

        DoNothingAccount(final String pushConfigNodePath) {
            log.warn("Do-nothing PushNotificationAccount created for mis-configured or missing node " + pushConfigNodePath);
        }

        public String push(final String target, final Payload payload) {
            return PushNotificationAccount.STATUS_MISCONFIGURED;
        }
    }

    /**
     * Replaces the map rather than clearing it; synchronized on the same object as getAccount, so
     * it takes effect between lookups.
     */
    private synchronized void clearAccountCache() {
        log.info("Clearing account cache");
        accounts = new HashMap<String, PushNotificationAccount>();
    }

    /**
     * Read and written only from getAccount, which is synchronized, so at most one listener is
     * added; if the admin session is null it stays false and each cache miss tries again.
     */
    private boolean clientAppsWatchAdded = false;

    private void addWatchOnClientAppsNode(final Session session) throws RepositoryException {
        if (!clientAppsWatchAdded) {
            if (session != null) {
                // Covers node and property additions, changes and removals anywhere below
                // CLIENTAPPS_PATH, including changes made through this same session since noLocal
                // is false.
                int eventTypes = Event.NODE_ADDED | Event.NODE_REMOVED | Event.PROPERTY_ADDED
                        | Event.PROPERTY_CHANGED | Event.PROPERTY_REMOVED;
                String absPath = CLIENTAPPS_PATH;
                boolean isDeep = true;
                String[] uuids = null;
                String[] nodeTypeNames = null;
                boolean noLocal = false;
                session.getWorkspace().getObservationManager()
                        .addEventListener(new NodeWatcher(), eventTypes, absPath, isDeep, uuids, nodeTypeNames, noLocal);
                clientAppsWatchAdded = true;
            }
        }
    }

    /**
     * The events themselves are not inspected: any batch clears the whole cache.
     */
    private class NodeWatcher implements EventListener {
        public void onEvent(final EventIterator eventIterator) {
            clearAccountCache();
        }
    }

    private String getUserHomePath(final Session session, final String userId) throws RepositoryException {
        // Only a JackrabbitSession gives access to the user manager; any other session is treated
        // as having no home.
        if (!(session instanceof JackrabbitSession)) {
            return null;
        }
        JackrabbitSession jrSession = (JackrabbitSession) session;
        User user = (User) jrSession.getUserManager().getAuthorizable(userId);
        if (user != null) {
            Principal pr = user.getPrincipal();
            // Only an item-based principal carries a repository path, which push then uses as the
            // user's home.
            if (pr instanceof ItemBasedPrincipal) {
                return ((ItemBasedPrincipal) pr).getPath();
            }
        }
        return null;
    }
}
