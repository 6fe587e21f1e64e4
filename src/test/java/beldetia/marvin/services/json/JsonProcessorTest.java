/*
 * Checks JsonProcessor against the two-operations.json resource: reading a descriptor, failing on
 * a missing file or a folder, building a call message and turning JSON values into Java ones.
 */
package beldetia.marvin.services.json;

import beldetia.marvin.services.ServiceArgument;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class JsonProcessorTest {
  /**
   * Also used by the editor tests; a missing resource makes getResource give null and loading this
   * class fail.
   */
  static final String DESCRIPTOR = JsonProcessorTest.class.getResource("/two-operations.json").toString();

  @Test
  public void readsDescriptor() throws Exception {
    JsonProcessor processor = new JsonProcessor();
    processor.setURI(DESCRIPTOR);
    assertTrue(processor.isValid());
    assertEquals("http://localhost:8080/", processor.getServiceURL());
    String[] operations = processor.getOperations();
    Arrays.sort(operations);
    assertArrayEquals(new String[]{"add", "concat"}, operations);
    // Entry 1 of the list for add is expected to be the second parameter as name and type, the
    // type in the descriptor's own spelling.
    assertArrayEquals(new String[]{"b", "number"}, (String[]) processor.getParameters("add").get(1));
    assertEquals(Double.class, processor.getReturnType("add"));
    assertEquals(JsonServiceDescriptor.Method.GET, processor.getMethod("add"));
    assertEquals(JsonServiceDescriptor.Method.POST, processor.getMethod("concat"));
    assertEquals("Joins (r\u00e9unit)", processor.getDescription("concat"));
  }

  @Test
  public void badDescriptorThrowsAndLeavesInvalid() throws Exception {
    JsonProcessor processor = new JsonProcessor();
    for (String uri : new String[]{DESCRIPTOR + ".missing", JsonProcessorTest.class.getResource("/").toString()}) {
      // Loads the good descriptor before each bad URI, so the failure must also clear the state it
      // left.
      processor.setURI(DESCRIPTOR);
      try {
        processor.setURI(uri);
        fail(uri);
      } catch (Exception e) {
        assertFalse(processor.isValid());
        assertEquals("", processor.getServiceURL());
      }
    }
  }

  @Test
  public void createsMessageWithCountingId() throws Exception {
    JsonServiceDescriptor descriptor = new JsonServiceDescriptor();
    descriptor.setMethodName("sum-of");
    for (String name : new String[]{"a", "list"}) {
      ServiceArgument argument = ServiceArgument.createArgumentAs(null, Object.class);
      argument.setName(name);
      descriptor.addArgument(argument);
    }
    // Three calls from one descriptor must give ids 1, 2 and 3 in turn, while method and params
    // stay the same.
    for (int id = 1; id <= 3; id++) {
      JSONObject message = new JSONObject(JsonProcessor.createMessage(descriptor, new Object[]{5, Arrays.asList(1, 2)}));
      assertEquals("sum-of", message.get("method"));
      JSONObject params = message.getJSONObject("params");
      assertEquals(5, params.get("a"));
      assertEquals("[1,2]", params.get("list").toString());
      assertEquals(id, message.get("id"));
    }
  }

  @Test
  public void convertsJsonValues() throws Exception {
    // Unquoted keys and single quotes are accepted by the org.json parser; a one-element array is
    // expected back as its element and JSON null as a key kept with null.
    Map value = (Map) JsonProcessor.getValueOf(new JSONObject("{o: {s: 'x'}, a: [1, 'two'], one: [true], n: null, e: {}}"));
    assertEquals("x", ((Map) value.get("o")).get("s"));
    assertArrayEquals(new Object[]{1, "two"}, (Object[]) value.get("a"));
    assertEquals(Boolean.TRUE, value.get("one"));
    assertTrue(value.containsKey("n"));
    assertNull(value.get("n"));
    assertTrue(((Map) value.get("e")).isEmpty());
  }
}
