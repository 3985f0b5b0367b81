/*
 * Stand-in for the payment server, on loopback: it answers the settings it was started with, records
 * orders, answers queries and takes Alipay's result reports. Phone-bill orders stay unpaid unless a
 * test sets phonePaid.
 */
package server;

import static com.qualatec.securitypay.PayRequest.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentServer {
    public final Map<String, String> orders = new ConcurrentHashMap<>();
    public volatile boolean phonePaid;
    private final String settings;
    private final HttpServer server;

    public PaymentServer(String settings) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String servlet = exchange.getRequestURI().getPath().substring(1);
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            String message = body.getString("message");
            byte[] answer = answer(servlet, new JSONObject(servlet.equals(NOTIFY_PAY_RESULT_REQUEST) ? message
                    : new String(Base64.getDecoder().decode(message), UTF_8))).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    private String answer(String servlet, JSONObject request) throws JSONException {
        if (servlet.equals(INIT_PAY_SETTINGS_REQUEST)) {
            return new JSONObject(settings).put("sessionId", UUID.randomUUID().toString()).toString();
        }
        if (servlet.equals(NOTIFY_PAY_RESULT_REQUEST)) {
            orders.put(request.getJSONObject("paySystemResultInfo").getString("out_trade_no"), "ALIPAY paid");
            return "{}";
        }
        String orderNumber = request.getString("orderNumber");
        if (servlet.equals(QUERY_PAY_MESSAGE_REQUEST)) {
            return new JSONObject().put("orderNumber", orderNumber).put("state", orders.get(orderNumber)).toString();
        }
        String payType = request.getString("payTypeId");
        boolean paid = phonePaid && !payType.equals("ALIPAY");
        orders.put(orderNumber, payType + (paid ? " paid" : " unpaid"));
        return new JSONObject().put("code", paid ? 0 : 1).put("msg", paid ? "paid" : "unpaid").put("orderInfo",
                "out_trade_no=\"" + orderNumber + "\"&subject=\"" + request.getString("goodsId") + "\"").toString();
    }
}
