/*
 * Calls JsonServiceHandler by GET and by POST against the local JSON service, started once for the
 * class on a free port, and checks that each way a call can fail ends as a ServiceException.
 * descriptor() gives arguments a and b of one type with null values; the values to send go to
 * callService.
 */
package beldetia.marvin.services.json;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.stubs.JsonServiceStub;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class JsonServiceHandlerTest {
  private static HttpServer service;
  private static String url;

  @BeforeClass
  public static void startService() throws Exception {
    service = JsonServiceStub.start(0);
    // Kept without a trailing slash; GET add must still reach the service's /add path.
    url = "http://localhost:" + service.getAddress().getPort();
  }

  @AfterClass
  public static void stopService() {
    service.stop(0);
  }

  private static JsonServiceDescriptor descriptor(String url, String operation, JsonServiceDescriptor.Method method, Class type) {
    JsonServiceDescriptor descriptor = new JsonServiceDescriptor();
    descriptor.setURL(url);
    descriptor.setMethodName(operation);
    descriptor.setRequestMethod(method);
    for (String name : new String[]{"a", "b"}) {
      ServiceArgument argument = ServiceArgument.createArgumentAs(null, type);
      argument.setName(name);
      descriptor.addArgument(argument);
    }
    return descriptor;
  }

  @Test
  public void callsByGet() throws Exception {
    JsonServiceDescriptor descriptor = descriptor(url, "add", JsonServiceDescriptor.Method.GET, Double.class);
    Map result = (Map) descriptor.getServiceHandler().callService(descriptor, 2.0, 3.5);
    assertEquals(5.5, ((Number) result.get("sum")).doubleValue(), 0);
    // A file URL of the test classes folder: GET must also read two-operations.json there, giving
    // its JSON as nested Maps.
    String folder = JsonServiceHandlerTest.class.getResource("/").toString();
    descriptor = descriptor(folder, "two-operations.json", JsonServiceDescriptor.Method.GET, Double.class);
    result = (Map) descriptor.getServiceHandler().callService(descriptor, 2.0, 3.5);
    assertEquals("Joins (r\u00e9unit)", ((Map) result.get("concat")).get("description"));
  }

  @Test
  public void callsByPost() throws Exception {
    JsonServiceDescriptor descriptor = descriptor(url, "concat", JsonServiceDescriptor.Method.POST, String.class);
    Map result = (Map) descriptor.getServiceHandler().callService(descriptor, "x", "\u00fcz");
    assertEquals("x\u00fcz", result.get("result"));
    // The service echoes the message id, expected back as an Integer.
    assertTrue(result.get("id") instanceof Integer);
  }

  @Test
  public void failingCallsThrowServiceException() throws Exception {
    // Started and stopped at once, so its port should have nothing listening and the call is
    // refused.
    HttpServer stopped = JsonServiceStub.start(0);
    stopped.stop(0);
    final ServerSocket breaking = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    new Thread() {
      public void run() {
        try (Socket socket = breaking.accept()) {
          BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
          int length = 0;
          // Reads header lines up to the blank line, then skips the body by its Content-Length so
          // the whole request is consumed before replying.
          for (String line; !(line = request.readLine()).isEmpty();) {
            if (line.startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
          }
          request.skip(length);
          // One chunk of size 9, the length of {"sum":5}, and no closing zero-size chunk before
          // the socket closes, so the response body ends early.
          socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\n{\"sum\":5}\r\n".getBytes("UTF-8"));
        } catch (IOException e) {
        }
      }
    }.start();
    // Four failures: nothing listening, an operation the service answers with 404 by GET and by
    // POST, and a response cut short.
    JsonServiceDescriptor[] failing = {
      descriptor("http://localhost:" + stopped.getAddress().getPort(), "add", JsonServiceDescriptor.Method.GET, Double.class),
      descriptor(url, "divide", JsonServiceDescriptor.Method.GET, Double.class),
      descriptor(url, "divide", JsonServiceDescriptor.Method.POST, Double.class),
      descriptor("http://localhost:" + breaking.getLocalPort(), "add", JsonServiceDescriptor.Method.POST, Double.class)};
    for (JsonServiceDescriptor descriptor : failing) {
      try {
        descriptor.getServiceHandler().callService(descriptor, 1.0, 2.0);
        fail(descriptor.getMethodName());
      } catch (ServiceException e) {
        assertFalse(e.getMessage(), e.getMessage().startsWith("JSON result"));
      }
    }
    breaking.close();
    try {
      // Must throw for text that is not JSON, such as the service's 404 body, even with null as
      // second argument.
      JsonProcessor.extractResult("no such operation", null);
      fail();
    } catch (ServiceException e) {
    }
  }
}
