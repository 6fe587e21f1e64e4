/*
 * Describes one JSON service call: the request method (GET unless set), the descriptor location
 * kept as the inherited DESCRIPTOR_URI property, and a handler for the call; it also hands out
 * request ids per method name.
 */
package beldetia.marvin.services.json;

import beldetia.marvin.services.ServiceDescriptor;

import java.util.HashMap;

public class JsonServiceDescriptor extends ServiceDescriptor {
  public static final String DESCRIPTOR_URI = "descriptorUri";
  private Method requestMethod = Method.GET;
  private static HashMap idCounters = new HashMap();
  
  @Override
  public JsonServiceHandler getServiceHandler() {
    return new JsonServiceHandler();
  }

  public Method getRequestMethod() {
    return requestMethod;
  }

  public void setRequestMethod(Method requestMethod) {
    this.requestMethod = requestMethod;
  }
  
  public String getSimpleName() {
    return "JSON RPC Service";
  }

  /**
   * Counters are shared by all descriptors: the first call for a name returns 1 and stores 2, the
   * next returns 2, and so on.
   */
  public static int getId(String serviceName) {
    if (idCounters.containsKey(serviceName)) {
      int id = ((Integer) idCounters.get(serviceName)).intValue();
      idCounters.put(serviceName, id + 1);
      return id;
    } else {
      idCounters.put(serviceName, 2);
      return 1;
    }

  }  

  public enum Method{
    GET,
    POST
  }

  public String getDescriptorURI(){
    return this.getProperty(DESCRIPTOR_URI);
  }

  public void setDescriptorURI(String uri){
    this.setProperty(DESCRIPTOR_URI, uri);
  }


}
