// Stand-in for the payment services the postcards use: Google Play in-app billing and PayPal.
// Payment services are not rebuilt: this one keeps Play's product prices and answers every purchase
// unpaid. Only a test's own call to setPaid may make purchases go through.
package standin.billing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Billing {
    // Play product catalog: SKU -> price as the store shows it
    private static final Map<String, String> sPlayProducts = new HashMap<>();
    private static boolean sPaid;
    // orders paid through this stand-in, which the postcard service checks a confirmation against
    private static final Set<String> sOrders = new HashSet<>();

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static void addPlayProduct(String sku, String price) {
        sPlayProducts.put(sku, price);
    }

    /** Prices of the given SKUs that the store has. */
    public static Map<String, String> getPlayPrices(Iterable<String> skus) {
        Map<String, String> out = new HashMap<>();
        for (String sku : skus)
            if (sPlayProducts.containsKey(sku))
                out.put(sku, sPlayProducts.get(sku));
        return out;
    }

    /** A Play purchase: the order id, or null when unpaid. */
    public static String buyOnPlay(String sku) {
        return sPaid && sPlayProducts.containsKey(sku) ? order("GPA." + UUID.randomUUID()) : null;
    }

    /** A PayPal payment: the order id, or null when unpaid. */
    public static String payWithPayPal(String amount, String currency) {
        return sPaid ? order("PAY-" + UUID.randomUUID()) : null;
    }

    /** Whether this order id is one of a payment that went through. */
    public static synchronized boolean isPaidOrder(String orderId) {
        return sOrders.contains(orderId);
    }

    private static synchronized String order(String orderId) {
        sOrders.add(orderId);
        return orderId;
    }
}
