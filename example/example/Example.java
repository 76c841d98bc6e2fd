package example;

import com.adobe.mobile.push.Payload;

import host.GcmServer;
import host.Host;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

/**
 * Pushes the message given on the command line to a user's two devices, of which the GCM
 * stand-in knows one, then to that one alone, and shows what is left.
 */
public final class Example {

    public static void main(final String[] args) throws Exception {
        Payload payload = new Payload("alert", String.join(" ", args), Map.<String, Object>of(Payload.BADGE, 1));
        try (GcmServer gcm = new GcmServer("example-key", "phone-1"); Host host = new Host(true)) {
            host.configure("app1", "gcm", "example-key", gcm.url());
            String devices = host.addDevices("alice", "app1", "gcm", "phone-1", "tablet-2");

            host.service().push(host.admin, "app1", "alice", payload);
            host.service().push(host.admin, "app1", "alice", "phone-1", payload);

            System.out.println("Received by the GCM stand-in: " + gcm.received);
            for (NodeIterator it = host.admin.getNode(devices).getNodes(); it.hasNext();) {
                Node device = it.nextNode();
                System.out.println(device.getName() + (device.hasNode("push") ? ": push node kept" : ": push node removed"));
            }
        }
    }
}
