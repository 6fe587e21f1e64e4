/*
 * Stand-in JSON service: no real service can be had here, so this small one on localhost
 * serves a descriptor at GET /, the GET operation add (/add?a=…&b=…, two numbers) and the
 * POST operation concat (a JSON-RPC message to /, two strings), and 404 for anything else.
 */
package beldetia.marvin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonServiceStub {

  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]));
    System.out.println("JSON service stand-in at http://localhost:" + server.getAddress().getPort() + "/");
  }

  /** Starts the service on the port, a free one for 0. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", JsonServiceStub::handle);
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    Object answer = null;
    if (exchange.getRequestMethod().equals("GET") && path.equals("/")) {
      answer = descriptor(exchange.getLocalAddress().getPort());
    } else if (exchange.getRequestMethod().equals("GET") && path.equals("/add")) {
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      answer = new JSONObject().put("sum", Double.parseDouble(query.get("a")) + Double.parseDouble(query.get("b")));
    } else if (exchange.getRequestMethod().equals("POST") && path.equals("/")) {
      InputStream in = exchange.getRequestBody();
      JSONObject message = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
      JSONObject params = message.getJSONObject("params");
      if (message.getString("method").equals("concat")) {
        answer = new JSONObject().put("result", params.getString("a") + params.getString("b")).put("id", message.get("id"));
      }
    }
    byte[] body = (answer == null ? "no such operation" : answer.toString()).getBytes("UTF-8");
    exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
    OutputStream out = exchange.getResponseBody();
    out.write(body);
    out.close();
  }

  private static JSONObject descriptor(int port) {
    return new JSONObject().put("id", "http://localhost:" + port + "/")
            .put("add", operation("Adds two numbers", "get", "number"))
            .put("concat", operation("Joins two strings", "post", "string"));
  }

  private static JSONObject operation(String description, String method, String type) {
    JSONArray params = new JSONArray().put(new JSONObject().put("name", "a").put("type", type))
                                      .put(new JSONObject().put("name", "b").put("type", type));
    return new JSONObject().put("type", "method").put("description", description).put("method", method)
            .put("params", params).put("returns", new JSONObject().put("type", "object"));
  }

  private static Map<String, String> query(String query) throws IOException {
    Map<String, String> values = new HashMap<String, String>();
    for (String pair : query.split("&")) {
      String[] nameValue = pair.split("=", 2);
      values.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1], "UTF-8"));
    }
    return values;
  }
}
