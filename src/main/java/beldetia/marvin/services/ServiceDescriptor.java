/*
 * Holds what a service call needs, the URL, the operation name, the arguments in call order and
 * string properties, and leaves the handler that performs the call to each subclass.
 */
package beldetia.marvin.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ServiceDescriptor {
  private String url;
  private String methodName;
  private final List<ServiceArgument> arguments = new ArrayList<ServiceArgument>();
  private final Map<String, String> properties = new HashMap<String, String>();

  public abstract ServiceHandler getServiceHandler();

  public String getURL() {
    return url;
  }

  public void setURL(String url) {
    this.url = url;
  }

  public String getMethodName() {
    return methodName;
  }

  public void setMethodName(String methodName) {
    this.methodName = methodName;
  }

  public List<ServiceArgument> getArguments() {
    // Gives the list itself, not a copy, so adding through it also changes getArgumentCount and
    // getArgument.
    return arguments;
  }

  public void addArgument(ServiceArgument argument) {
    arguments.add(argument);
  }

  public int getArgumentCount() {
    return arguments.size();
  }

  public ServiceArgument getArgument(int index) {
    // Throws IndexOutOfBoundsException outside 0 to getArgumentCount() - 1.
    return arguments.get(index);
  }

  public String getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, String value) {
    properties.put(name, value);
  }
}
