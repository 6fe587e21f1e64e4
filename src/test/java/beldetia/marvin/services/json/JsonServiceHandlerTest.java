package beldetia.marvin.services.json;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.stubs.JsonServiceStub;

import com.sun.net.httpserver.HttpServer;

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
  }

  @Test
  public void callsByPost() throws Exception {
    JsonServiceDescriptor descriptor = descriptor(url, "concat", JsonServiceDescriptor.Method.POST, String.class);
    Map result = (Map) descriptor.getServiceHandler().callService(descriptor, "x", "yz");
    assertEquals("xyz", result.get("result"));
    assertTrue(result.get("id") instanceof Integer);
  }

  @Test
  public void failingCallsThrowServiceException() throws Exception {
    HttpServer stopped = JsonServiceStub.start(0);
    stopped.stop(0);
    JsonServiceDescriptor[] failing = {
      descriptor("http://localhost:" + stopped.getAddress().getPort(), "add", JsonServiceDescriptor.Method.GET, Double.class),
      descriptor(url, "divide", JsonServiceDescriptor.Method.GET, Double.class),
      descriptor(url, "divide", JsonServiceDescriptor.Method.POST, Double.class)};
    for (JsonServiceDescriptor descriptor : failing) {
      try {
        descriptor.getServiceHandler().callService(descriptor, 1.0, 2.0);
        fail(descriptor.getMethodName());
      } catch (ServiceException e) {
      }
    }
    try {
      JsonProcessor.extractResult("no such operation", null);
      fail();
    } catch (ServiceException e) {
    }
  }
}
