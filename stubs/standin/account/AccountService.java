// Stands in for the Zoner Account SOAP service: its account service (GetServiceUsageState, CreateAccount,
// ResetPassword, GetDetails, GetAvatar) and its postcard service (GetPostcardPriceList,
// CreateOrUpdatePostcardBundle, ConfirmPostcardBundle). An HTTP server on 127.0.0.1 with an ephemeral port that
// keeps accounts, sent mail, prices and postcard bundles in memory and answers from them.
package standin.account;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountService {

    static final String NS_ACCOUNT = "http://vendor.example/account/2013/07/v1";
    static final String NS_ACCOUNT_INSIGHT = "http://vendor.example/insight/account/2013/07/v1";
    static final String NS_POSTCARD = "http://vendor.example/postcard/2014/12/v2";
    static final String NS_POSTCARD_INSIGHT = "http://vendor.example/insight/postcard/2014/12/v2";

    static class Account {
        String password;
        String fullName;
        byte[] avatar;
        int avatarChanged;
        Set<String> activeServices = new LinkedHashSet<>();
        boolean freePostcards;
    }

    /** A postcard bundle as the postcard service received it. */
    public static class Bundle {
        public final int id;
        public final String email;
        public final List<String> recipients = new ArrayList<>();
        public String message;
        public boolean confirmed;
        public String orderId;

        Bundle(int id, String email) {
            this.id = id;
            this.email = email;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> mail = new HashMap<>();
    private final Map<Integer, Bundle> bundles = new HashMap<>();
    private final Set<String> grantedOrders = new HashSet<>();
    private final List<String[]> prices = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private AccountService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/account", exchange -> handle(exchange, NS_ACCOUNT_INSIGHT));
        server.createContext("/postcard", exchange -> handle(exchange, NS_POSTCARD_INSIGHT));
        // the price for every country without its own line
        setPrice("PAYPAL", "ROW", "1.99", "USD", "$");
    }

    public static AccountService start() throws IOException {
        AccountService service = new AccountService();
        service.server.start();
        return service;
    }

    public void stop() {
        server.stop(0);
    }

    /** Address of the account service. */
    public String accountUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/account";
    }

    /** Address of the postcard service. */
    public String postcardUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/postcard";
    }

    // Set-up and inspection, for a try or a test

    public synchronized void addAccount(String email, String password, String fullName, String... activeServices) {
        Account a = new Account();
        a.password = password;
        a.fullName = fullName;
        for (String s : activeServices) a.activeServices.add(s);
        accounts.put(email, a);
    }

    public synchronized void setAvatar(String email, byte[] image) {
        Account a = accounts.get(email);
        a.avatar = image;
        a.avatarChanged++;
    }

    public synchronized void activateService(String email, String service) {
        accounts.get(email).activeServices.add(service);
    }

    public synchronized void grantFreePostcards(String email) {
        accounts.get(email).freePostcards = true;
    }

    /** Makes the payment with this order id one the service accepts. */
    public synchronized void grantOrder(String orderId) {
        grantedOrders.add(orderId);
    }

    public synchronized void setPrice(String gateway, String countryCode, String price, String currency, String symbol) {
        prices.add(new String[] { gateway, countryCode, price, currency, symbol });
    }

    public synchronized boolean hasAccount(String email) {
        return accounts.containsKey(email);
    }

    /** Whether the e-mail and the password's hash, as clients send it, sign in (the Zonerama service asks). */
    public synchronized boolean signsIn(String email, String passwordHash) throws Exception {
        return signedIn(email, passwordHash) != null;
    }

    /** The last mail the service sent to this address, or null. */
    public synchronized String lastMail(String email) {
        return mail.get(email);
    }

    public synchronized Bundle bundle(int id) {
        return bundles.get(id);
    }

    // SOAP

    private void handle(HttpExchange exchange, String insightNs) throws IOException {
        String answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
            String action = soapAction == null ? "" : soapAction.substring(soapAction.lastIndexOf('/') + 1).replace("\"", "");
            Element request = body(in.readAllBytes());
            String result;
            synchronized (this) {
                result = answer(action, request);
            }
            // An unknown action gets HTTP 500 with a bare text body, and a request that fails (for
            // example an unparsable body) gets 400 with the exception text. A SOAP 1.1 service
            // instead reports errors as a Fault element inside an envelope, so a client that
            // parses faults finds none here.
            if (result == null) {
                status = 500;
                answer = "unknown action " + action;
            } else {
                String ns = insightNs.equals(NS_ACCOUNT_INSIGHT) ? NS_ACCOUNT : NS_POSTCARD;
                answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                        + "<" + action + "Response xmlns=\"" + ns + "\">"
                        + "<" + action + "Result xmlns:a=\"" + insightNs + "\" xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\">"
                        + result
                        + "</" + action + "Result></" + action + "Response></s:Body></s:Envelope>";
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Element body(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) return (Element) n;
        throw new IllegalArgumentException("empty SOAP body");
    }

    /** The text of the first element of that local name under e, or null when it is absent or nil. */
    private static String param(Element e, String name) {
        NodeList l = e.getElementsByTagNameNS("*", name);
        if (l.getLength() == 0) return null;
        Element p = (Element) l.item(0);
        if ("true".equals(p.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))) return null;
        return p.getTextContent();
    }

    private String answer(String action, Element req) throws Exception {
        switch (action) {
        case "GetServiceUsageState": {
            Account a = signedIn(param(req, "ZAEmailZAID"), param(req, "ZAPassword"));
            if (a == null) return badCredentials();
            StringBuilder b = new StringBuilder("<a:ServiceUsages>");
            for (String s : a.activeServices)
                b.append("<a:ServiceUsage><a:Service>").append(s).append("</a:Service><a:State>ACTIVE</a:State></a:ServiceUsage>");
            return ok() + b.append("</a:ServiceUsages>");
        }
        case "CreateAccount": {
            String email = param(req, "ZAEmail");
            if (email == null || email.indexOf('@') < 1) return failed("Enter a valid e-mail address.");
            if (accounts.containsKey(email)) return failed("An account with this e-mail address exists already.");
            addAccount(email, newPassword(), "");
            mail.put(email, "Your new account's password: " + accounts.get(email).password);
            return ok();
        }
        case "ResetPassword": {
            Account a = accounts.get(param(req, "ZAEmail"));
            if (a == null) return failed("No account has this e-mail address.");
            a.password = newPassword();
            mail.put(param(req, "ZAEmail"), "Your new password: " + a.password);
            return ok();
        }
        case "GetDetails": {
            Account a = signedIn(param(req, "ZAEmail"), param(req, "ZAPassword"));
            if (a == null) return badCredentials();
            String code = param(req, "DetailCode");
            StringBuilder b = new StringBuilder("<a:Details>");
            detail(b, code, "User.Fullname", escape(a.fullName));
            detail(b, code, "User.Avatar.Changed", Integer.toString(a.avatarChanged));
            detail(b, code, "Postcards.Free", Boolean.toString(a.freePostcards));
            return ok() + b.append("</a:Details>");
        }
        case "GetAvatar": {
            Account a = signedIn(param(req, "ZAEmail"), param(req, "ZAPassword"));
            if (a == null) return badCredentials();
            if (a.avatar == null) return ok() + "<a:Avatar i:nil=\"true\"/>";
            return ok() + "<a:Avatar><a:Image>" + Base64.getEncoder().encodeToString(a.avatar) + "</a:Image></a:Avatar>";
        }
        case "GetPostcardPriceList": {
            StringBuilder b = new StringBuilder("<a:PriceListItems>");
            for (String[] p : prices)
                b.append("<a:PostcardPriceListItem><a:Currency>").append(p[3]).append("</a:Currency><a:CurrencySymbol>").append(escape(p[4]))
                        .append("</a:CurrencySymbol><a:PaymentGateway>").append(p[0]).append("</a:PaymentGateway><a:Price>").append(p[2])
                        .append("</a:Price><a:RecipientCountryCode>").append(p[1]).append("</a:RecipientCountryCode></a:PostcardPriceListItem>");
            return ok() + b.append("</a:PriceListItems>");
        }
        case "CreateOrUpdatePostcardBundle": {
            String email = param(req, "ZAEmail");
            // a sender without an account sends as a guest
            if (accounts.containsKey(email) && signedIn(email, param(req, "ZAPassword")) == null) return badCredentials();
            Bundle bundle = new Bundle(bundles.size() + 1, email);
            NodeList names = req.getElementsByTagNameNS("*", "FullName");
            for (int i = 0; i < names.getLength(); i++) bundle.recipients.add(names.item(i).getTextContent());
            if (bundle.recipients.isEmpty()) return error("POSTCARD_INVALID_COUNT", "The postcard has no recipient.");
            bundle.message = param(req, "Message");
            bundles.put(bundle.id, bundle);
            return ok() + "<a:Bundles><a:PostcardBundle><a:Confirmed>false</a:Confirmed><a:Id>" + bundle.id + "</a:Id></a:PostcardBundle></a:Bundles>";
        }
        case "ConfirmPostcardBundle": {
            String email = param(req, "ZAEmail");
            Account a = accounts.containsKey(email) ? signedIn(email, param(req, "ZAPassword")) : null;
            if (accounts.containsKey(email) && a == null) return badCredentials();
            Bundle bundle = bundles.get(Integer.valueOf(param(req, "BundleId")));
            if (bundle == null || !bundle.email.equals(email)) return error("POSTCARD_INVALID_ARGUMENTS", "No such postcard bundle.");
            if (bundle.confirmed) return error("POSTCARD_PURCHASE_ALREADY_EXISTS", "The postcard bundle is paid already.");
            String orderId = param(req, "OrderId");
            // a paid order is one granted here or one the payment service took
            boolean paid = "Free".equals(orderId) ? (a != null && a.freePostcards) : grantedOrders.contains(orderId) || standin.billing.Billing.isPaidOrder(orderId);
            if (!paid) return error("POSTCARD_INVALID_PURCHASE", "The payment was not found.");
            bundle.confirmed = true;
            bundle.orderId = orderId;
            return ok();
        }
        default:
            return null;
        }
    }

    private Account signedIn(String email, String passwordHash) throws Exception {
        Account a = email == null ? null : accounts.get(email);
        return (a != null && sha256(a.password).equals(passwordHash)) ? a : null;
    }

    private static void detail(StringBuilder b, String code, String name, String value) {
        if (code == null || code.equals(name))
            b.append("<a:AccountDetail><a:Code>").append(name).append("</a:Code><a:Value>").append(value).append("</a:Value></a:AccountDetail>");
    }

    private static String ok() {
        return "<a:Successful>true</a:Successful>";
    }

    private static String failed(String message) {
        return "<a:Successful>false</a:Successful><a:ResponseMessage>" + escape(message) + "</a:ResponseMessage>";
    }

    private static String error(String code, String message) {
        return "<a:Successful>false</a:Successful><a:AccountOperationError>" + code + "</a:AccountOperationError><a:ResponseMessage>"
                + escape(message) + "</a:ResponseMessage>";
    }

    private static String badCredentials() {
        return error("ACCOUNT_CREDENTIALS_INVALID", "The e-mail address or the password is wrong.");
    }

    private String newPassword() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 10; i++) b.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(random.nextInt(32)));
        return b.toString();
    }

    /** Lower-case hex SHA-256 of the password's UTF-8 bytes: the form in which the client sends it. */
    private static String sha256(String password) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
