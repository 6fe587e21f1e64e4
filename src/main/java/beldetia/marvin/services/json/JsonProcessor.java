/*
 * Loads a JSON service descriptor from a URL and answers queries about its operations, and its
 * static helpers build request messages and turn response text into plain Java values. The
 * instance queries return null or an empty string until setURI has succeeded, since they all check
 * the valid flag. The descriptor's "id" entry holds the service URL, and each operation is an
 * object with "type", "params", "returns" and optional "method" and "description" entries.
 */
package beldetia.marvin.services.json;

import beldetia.marvin.services.ServiceException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonProcessor {
  /**
   * Shared by all instances and refilled by each constructor; a type name not listed here maps to
   * null.
   */
  public static final HashMap typeMap = new HashMap();
  private boolean valid = false;
  private JSONObject json = null;
  private String serviceUrl = null;
  
  public JsonProcessor(){
    typeMap.put("number", Double.class);
    typeMap.put("string", String.class);
    typeMap.put("int", Integer.class);
    typeMap.put("integer", Integer.class);
    typeMap.put("double", Double.class);
    typeMap.put("boolean", Boolean.class);
    typeMap.put("object", Object.class);
  }
  
  /**
   * Params is keyed by the descriptor's argument names matched by position, so the descriptor
   * needs at least as many arguments as values; collections are sent as JSON arrays. E.g. method
   * add with a=1, b=2 gives method "add", params {"a":1,"b":2} and id 1 on the first call for add.
   */
  public static String createMessage(JsonServiceDescriptor descriptor, Object[] arguments) throws ServiceException{
    JSONObject message = new JSONObject();
    JSONObject params;
    try {
      message.put("method", descriptor.getMethodName());
      params = new JSONObject();
      for (int i = 0; i < arguments.length; i++) {
        if(arguments[i] instanceof Collection){
          Collection col = (Collection)arguments[i];
          JSONArray array = new JSONArray(col);
          params.put(descriptor.getArguments().get(i).getName(),array);
        }else{
          params.put(descriptor.getArguments().get(i).getName(),arguments[i]);
        }
      }
      message.put("params", params);
      message.put("id", JsonServiceDescriptor.getId(descriptor.getMethodName()));
    } catch (JSONException ex) {
      throw new ServiceException("JSON message can not be created:"+ex.getMessage());
    }
    return message.toString();
  }

  public static JSONObject extractResult(String result, JsonServiceDescriptor descriptor) throws ServiceException {
    try {
      return new JSONObject(result);
    } catch (JSONException ex) {
      throw new ServiceException("JSON result can not be extracted: " + ex.getMessage());
    }
  }
  
  public String getServiceURL(){
    if(isValid()){
      return serviceUrl;
    }
    return "";
  }
  
  /**
   * Lines are joined without separators before parsing. The flag is cleared first so any failure,
   * including an "id" that is not a URL, leaves the instance invalid; the exception is rethrown.
   */
  public void setURI(String descriptorURI)throws Exception {
    valid = false;
    URL url = new URL(descriptorURI);
    BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
    try {
      StringBuilder content = new StringBuilder();
      String line = "";
      while((line = in.readLine()) != null){
        content.append(line);
      }
      json = new JSONObject(content.toString());
      serviceUrl = new URL(json.get("id").toString()).toString();
      valid = true;
    } catch (Exception e) {
      valid = false;
      throw e;
    } finally{
      if(in != null) in.close();
    }
  }

  public boolean isValid() {
    return valid;
  }
  
  public String[] getOperations() {
    if (isValid()) {
      String[] names = JSONObject.getNames(json);
      LinkedList<String> operations = new LinkedList<String>();
      for (String name : names) {
        try {
          // Entries that are not objects or have no "type" throw here and are skipped.
          if (json.getJSONObject(name).get("type").equals("method")) {
            operations.add(name);
          }
        } catch (Exception ex) {
        }

      }
      return operations.toArray(new String[0]);
    }
    return null;
  }
  
  public List getParameters(String operationName)throws ServiceException {
    if (isValid()) {
      try {
        // A missing operation, params array, name or type becomes a ServiceException.
        JSONObject op = json.getJSONObject(operationName);
        List<String[]> args = new LinkedList<String[]>();
        JSONArray params = op.getJSONArray("params");
        for (int i = 0; i < params.length(); i++) {
          JSONObject param = params.getJSONObject(i);
          args.add(new String[]{param.getString("name"), param.getString("type")});
        }
        return args;
      } catch (JSONException e) {
        throw new ServiceException("Parameters of operation: " + operationName + " can not be extracted!");
      }
    }
    return null;
  }
  
  public Class getReturnType(String operationName)throws ServiceException {
    if (isValid()) {
      try {
        JSONObject returns = json.getJSONObject(operationName).getJSONObject("returns");
        // Unknown type names give null, not an error.
        return (Class) typeMap.get(returns.getString("type"));
      } catch (JSONException e) {
        throw new ServiceException("Return type of operation: " + operationName + " can not be extracted!");
      }
    }
    return null;
  }

  public JsonServiceDescriptor.Method getMethod(String operationName) {
    if (isValid()) {
      try {
        JSONObject oper = json.getJSONObject(operationName);
        Object method = oper.get("method");
        // "post" in any letter case selects POST and anything else GET; a missing operation or
        // "method" entry yields null.
        if (method.toString().equalsIgnoreCase("post")) {
          return JsonServiceDescriptor.Method.POST;
        } else {
          return JsonServiceDescriptor.Method.GET;
        }
      } catch (JSONException e) {
      }
    }
    return null;
  }
  
  /**
   * The whole response object is converted, so the result is a map of its top-level fields.
   */
  public static Object getValueOf(JSONObject jsonRpcResult)throws ServiceException {
    try{
      return convertValue(jsonRpcResult);
    }catch(Exception e){
      throw new ServiceException(e.getMessage());
    }
  }

  /**
   * Objects become HashMaps and arrays become Object arrays, recursively; strings, booleans and
   * numbers pass through, and any other value gives null. A one-element array is unwrapped, so [5]
   * gives 5 while [1,2] gives Object[]{1,2}.
   */
  private static Object convertValue(Object value)throws JSONException {
    if (value instanceof JSONArray) {
      JSONArray js = (JSONArray) value;
      if (js.length() == 1) {
        return convertValue(js.get(0));
      }
      Object[] array = new Object[js.length()];
      for (int i = 0; i < js.length(); i++) {
        array[i] = convertValue(js.get(i));
      }
      return array;
    } else if (value instanceof JSONObject) {
      if (value == JSONObject.NULL) {
        return null;
      } else {
        JSONObject js = (JSONObject) value;
        String[] names = JSONObject.getNames(js);
        HashMap obj = new HashMap();
        for (int i = 0; names != null && i < names.length; i++) {
          obj.put(names[i], convertValue(js.get(names[i])));
        }
        return obj;
      }
    } else if (value instanceof String) {
      return value;
    } else if (value instanceof Boolean) {
      return value;
    } else if (value instanceof Number) {
      return value;
    }
    return null;
  }  
  
  public String getDescription(String operationName) {
    if (isValid()) {
      try {
        JSONObject op = json.getJSONObject(operationName);
        // A missing operation or description gives null.
        return op.get("description").toString();
      } catch (JSONException e) {
        return null;
      }
    }
    return null;
  }    
}
