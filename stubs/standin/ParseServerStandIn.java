package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's Parse server (not here): an HTTP server on this machine, started with
 * start(port), that answers the Parse SDK's REST requests. Each object created under
 * /classes/NAME gets a new objectId; other requests get an update time. Every request is printed
 * and kept in received as "METHOD PATH BODY".
 */
public class ParseServerStandIn {
    public static final List<String> received = new CopyOnWriteArrayList<String>();
    static int s_NextId = 1;

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
                String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
                String request = method + " " + path + " " + body.toString("UTF-8");
                System.out.println("Parse server stand-in received: " + request);
                received.add(request);

                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                String now = format.format(new Date());
                // Reads get only an update time here, while a Parse server answers them with
                // stored objects.
                boolean created = method.equals("POST") && path.contains("/classes/");
                byte[] answer = (created
                        ? "{\"objectId\":\"obj" + (s_NextId++) + "\",\"createdAt\":\"" + now + "\"}"
                        : "{\"updatedAt\":\"" + now + "\"}").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(created ? 201 : 200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
