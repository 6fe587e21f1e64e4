/*
 * Holds one named service argument whose type is fixed when createArgumentAs builds it; every
 * value, the first one included, passes through setValue, where a null value, or any value when
 * the type is null, is kept unchanged.
 */
package beldetia.marvin.services;

public class ServiceArgument {
  private String name;
  private final Class type;
  private Object value;

  private ServiceArgument(Class type) {
    this.type = type;
  }

  public static ServiceArgument createArgumentAs(Object value, Class type) {
    ServiceArgument argument = new ServiceArgument(type);
    argument.setValue(value);
    return argument;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Class getType() {
    return type;
  }

  public Object getValue() {
    return value;
  }

  /** Keeps the value in the argument's type, made from its text where it is of another type. */
  public void setValue(Object value) {
    if (value == null || type == null || type.isInstance(value)) {
      this.value = value;
      return;
    }
    try {
      // With type Double the String "3.5" becomes 3.5 through Double(String); "x" makes that
      // constructor fail, giving IllegalArgumentException and keeping the old value.
      this.value = type.getConstructor(String.class).newInstance(value.toString());
    } catch (Exception e) {
      throw new IllegalArgumentException(value + " is not a " + type.getSimpleName());
    }
  }
}
