package com.galvivo.example;

import com.android.billingclient.api.StubPlayStore;
import com.galvivo.stubserver.IapRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the example: reads one JSON request per line from the file given by -Drequests=FILE
 * (example/requests.txt when none is given), passes each to HivePlugin and prints the immediate
 * answer and every reply. Lines that are empty or start with # are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("requests", "example/requests.txt");
        Host host = new Host();
        catalog(host);
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                // The # test looks at the raw line, so an indented comment line is not skipped and
                // is parsed as a request.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                System.out.println("request " + line);
                System.out.println("answer " + host.call(line));
            }
        } finally {
            host.server.stop();
        }
    }

    /** The example's catalog: two products and a subscription at the store, the IAP server and the shop. */
    private static void catalog(Host host) throws Exception {
        // The catalog is filed under the app id the SDK itself reads, so its lookups find these
        // products.
        String app = com.galvivo.Configuration.getAppId();
        // Columns are product id, store type, price in micros and shown price. Micros are
        // millionths, so 990000 is $0.99.
        String[][] products = {{"gold_100", "inapp", "990000", "$0.99"}, {"gold_500", "inapp", "4990000", "$4.99"},
                {"vip_month", "subs", "2990000", "$2.99"}};
        for (String[] p : products) {
            StubPlayStore.addProduct(new JSONObject().put("productId", p[0]).put("type", p[1]).put("price", p[3])
                    .put("price_amount_micros", Long.parseLong(p[2])).put("price_currency_code", "USD")
                    .put("title", p[0]).put("description", p[0]).toString());
            // Only the "subs" type is marked as a subscription at the IAP server.
            IapRoutes.addMarketProduct(host.server, app, p[0], p[1].equals("subs"));
        }
        IapRoutes.addShopItem(host.server, app, "main", "game_gold_100", "gold_100", "USD", 0.99, "$0.99");
        IapRoutes.addShopItem(host.server, app, "main", "game_gold_500", "gold_500", "USD", 4.99, "$4.99");
    }
}
