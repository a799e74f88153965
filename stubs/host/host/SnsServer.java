// Stand-in for Amazon SNS, which can't be reached from here: an HTTP server on 127.0.0.1 that
// speaks the SNS query API (2010-03-31) for the actions this app calls, and only those. State is
// kept in memory and each answer is computed from it. The platform applications it knows are
// given when it starts; topics, endpoints and subscriptions are made through the API. A test may
// make it refuse an action, as SNS refuses a key without that right.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SnsServer {
    private final HttpServer server;
    /** "arn:aws:sns:region:account:", taken from the first platform application. */
    private final String prefix;
    private final Map<String, List<String>> applications = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> endpoints = new LinkedHashMap<>();
    /** topic ARN to its subscriptions (subscription ARN to endpoint ARN) */
    private final Map<String, Map<String, String>> topics = new LinkedHashMap<>();
    private final Map<String, List<String>> delivered = new HashMap<>();
    private final Set<String> refused = new HashSet<>();

    public SnsServer(String... platformApplicationArns) throws IOException {
        for (String arn : platformApplicationArns) {
            applications.put(arn, new ArrayList<>());
        }
        prefix = platformApplicationArns[0].substring(0, platformApplicationArns[0].indexOf(":app/") + 1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, String> endpointAttributes(String endpointArn) {
        return new HashMap<>(endpoints.get(endpointArn));
    }

    public synchronized List<String> endpointsOf(String applicationArn) {
        return new ArrayList<>(applications.get(applicationArn));
    }

    public synchronized List<String> messagesTo(String endpointArn) {
        return new ArrayList<>(delivered.getOrDefault(endpointArn, new ArrayList<>()));
    }

    /** From now on, calls of this action are refused as SNS refuses a key without that right. */
    public synchronized void refuse(String action) {
        refused.add(action);
    }

    public synchronized Map<String, String> subscriptionsOf(String topicArn) {
        return topics.containsKey(topicArn) ? new HashMap<>(topics.get(topicArn)) : null;
    }

    private static final class SnsError extends Exception {
        final int status;
        final String code;

        SnsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        // Only form parameters in the request body are read and no request signature is checked,
        // so any credentials pass, while SNS also takes query-string parameters and rejects badly
        // signed requests.
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String action = params.get("Action");
        String requestId = "<RequestId>" + UUID.randomUUID() + "</RequestId>";
        String xml;
        int status = 200;
        try {
            String result;
            synchronized (this) {
                result = answer(action, params);
            }
            xml = "<" + action + "Response xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">"
                    + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                    + "<ResponseMetadata>" + requestId + "</ResponseMetadata></" + action + "Response>";
        } catch (SnsError e) {
            status = e.status;
            xml = "<ErrorResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\"><Error><Type>Sender</Type><Code>"
                    + e.code + "</Code><Message>" + escape(e.getMessage()) + "</Message></Error>" + requestId + "</ErrorResponse>";
        }
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    private static String required(Map<String, String> params, String name) throws SnsError {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new SnsError(400, "InvalidParameter", "Invalid parameter: " + name + " Reason: cannot be empty");
        }
        return value;
    }

    private static <T> T known(Map<String, T> map, String arn, String what) throws SnsError {
        T value = map.get(arn);
        if (value == null) {
            throw new SnsError(404, "NotFound", what + " does not exist");
        }
        return value;
    }

    private static String attributes(Map<String, String> attributes) {
        StringBuilder xml = new StringBuilder("<Attributes>");
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            xml.append("<entry>").append(element("key", e.getKey())).append(element("value", e.getValue())).append("</entry>");
        }
        return xml.append("</Attributes>").toString();
    }

    private void deliver(String endpointArn, String message) throws SnsError {
        if ("false".equals(known(endpoints, endpointArn, "Endpoint").get("Enabled"))) {
            throw new SnsError(400, "EndpointDisabled", "Endpoint is disabled");
        }
        delivered.computeIfAbsent(endpointArn, k -> new ArrayList<>()).add(message);
    }

    private String answer(String action, Map<String, String> params) throws SnsError {
        StringBuilder members = new StringBuilder();
        if (refused.contains(action)) {
            throw new SnsError(403, "AuthorizationError", "User is not authorized to perform: SNS:" + action);
        }
        switch (String.valueOf(action)) {
            case "CreatePlatformEndpoint": {
                String application = required(params, "PlatformApplicationArn");
                String token = required(params, "Token");
                String data = params.getOrDefault("CustomUserData", "");
                List<String> owned = known(applications, application, "PlatformApplication");
                for (String arn : owned) {
                    Map<String, String> endpoint = endpoints.get(arn);
                    if (endpoint.get("Token").equals(token)) {
                        if (endpoint.getOrDefault("CustomUserData", "").equals(data)) {
                            return element("EndpointArn", arn);
                        }
                        throw new SnsError(400, "InvalidParameter", "Invalid parameter: Token Reason: Endpoint " + arn
                                + " already exists with the same Token, but different attributes.");
                    }
                }
                String arn = prefix + "endpoint/" + application.substring(application.indexOf(":app/") + 5) + "/" + UUID.randomUUID();
                Map<String, String> endpoint = new LinkedHashMap<>();
                endpoint.put("Token", token);
                endpoint.put("Enabled", "true");
                if (!data.isEmpty()) {
                    endpoint.put("CustomUserData", data);
                }
                endpoints.put(arn, endpoint);
                owned.add(arn);
                return element("EndpointArn", arn);
            }
            case "GetEndpointAttributes":
                return attributes(known(endpoints, required(params, "EndpointArn"), "Endpoint"));
            case "SetEndpointAttributes": {
                Map<String, String> endpoint = known(endpoints, required(params, "EndpointArn"), "Endpoint");
                // Any attribute name is stored as sent, while SNS accepts only its endpoint
                // attributes such as Token, Enabled and CustomUserData.
                for (int i = 1; params.containsKey("Attributes.entry." + i + ".key"); i++) {
                    endpoint.put(params.get("Attributes.entry." + i + ".key"), params.getOrDefault("Attributes.entry." + i + ".value", ""));
                }
                return null;
            }
            case "Subscribe": {
                Map<String, String> subscriptions = known(topics, required(params, "TopicArn"), "Topic");
                String endpoint = required(params, "Endpoint");
                required(params, "Protocol");
                known(endpoints, endpoint, "Endpoint");
                // Each Subscribe makes a new subscription even when the endpoint is already
                // subscribed to the topic, where SNS returns the existing ARN; the Protocol value
                // is required but never checked here.
                String arn = params.get("TopicArn") + ":" + UUID.randomUUID();
                subscriptions.put(arn, endpoint);
                return element("SubscriptionArn", arn);
            }
            case "Unsubscribe": {
                String arn = required(params, "SubscriptionArn");
                for (Map<String, String> subscriptions : topics.values()) {
                    if (subscriptions.remove(arn) != null) {
                        return null;
                    }
                }
                throw new SnsError(404, "NotFound", "Subscription does not exist");
            }
            case "Publish": {
                String message = required(params, "Message");
                String target = params.containsKey("TopicArn") ? params.get("TopicArn") : required(params, "TargetArn");
                if (topics.containsKey(target)) {
                    // Delivery happens right away: a disabled subscriber fails the whole Publish
                    // with EndpointDisabled after earlier subscribers already got the message,
                    // while SNS accepts a topic publish and delivers later.
                    for (String endpoint : topics.get(target).values()) {
                        deliver(endpoint, message);
                    }
                } else {
                    deliver(target, message);
                }
                return element("MessageId", UUID.randomUUID().toString());
            }
            case "CreateTopic": {
                // Any name is accepted here, while SNS allows only letters, digits, hyphens and
                // underscores, up to 256 characters.
                String arn = prefix + required(params, "Name");
                topics.putIfAbsent(arn, new LinkedHashMap<>());
                return element("TopicArn", arn);
            }
            case "DeleteTopic":
                // A topic that does not exist gives NotFound here, whereas SNS treats DeleteTopic
                // as idempotent and succeeds.
                known(topics, required(params, "TopicArn"), "Topic");
                topics.remove(params.get("TopicArn"));
                return null;
            case "ListPlatformApplications":
                for (String arn : applications.keySet()) {
                    // Attributes are always empty and every application comes in one answer with
                    // no NextToken paging, unlike SNS.
                    members.append("<member>").append(element("PlatformApplicationArn", arn)).append("<Attributes/></member>");
                }
                return "<PlatformApplications>" + members + "</PlatformApplications>";
            case "ListEndpointsByPlatformApplication":
                for (String arn : known(applications, required(params, "PlatformApplicationArn"), "PlatformApplication")) {
                    members.append("<member>").append(element("EndpointArn", arn)).append(attributes(endpoints.get(arn))).append("</member>");
                }
                return "<Endpoints>" + members + "</Endpoints>";
            case "ListSubscriptionsByTopic": {
                String topic = required(params, "TopicArn");
                for (Map.Entry<String, String> e : known(topics, topic, "Topic").entrySet()) {
                    // Protocol is always reported as application, whatever the Subscribe call
                    // sent.
                    members.append("<member>").append(element("TopicArn", topic)).append(element("Protocol", "application"))
                            .append(element("SubscriptionArn", e.getKey())).append(element("Endpoint", e.getValue())).append("</member>");
                }
                return "<Subscriptions>" + members + "</Subscriptions>";
            }
            default:
                throw new SnsError(400, "InvalidAction", "Unknown action " + action);
        }
    }
}
