/*
 * Performs a call described by a JsonServiceDescriptor over HTTP and returns the decoded result.
 * GET puts the method name in the path and the argument values in the query string; POST sends a
 * JSON message built by JsonProcessor.createMessage. Either way the response body is read as UTF-8
 * text, parsed as one JSON object and converted by JsonProcessor.getValueOf into a map of its
 * fields.
 */
package beldetia.marvin.services.json;

import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ServiceHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public class JsonServiceHandler extends ServiceHandler {

  /**
   * Transport and message-building failures are wrapped as ServiceException with the original
   * message; parse failures are already ServiceExceptions.
   */
  public Object callService(JsonServiceDescriptor descriptor, Object... callParameters) throws ServiceException {
    String resultSt = "";
    try {
      if (descriptor.getRequestMethod() == JsonServiceDescriptor.Method.GET) {
        resultSt = getRequest(descriptor, callParameters);
      } else {
        resultSt = postRequest(descriptor, JsonProcessor.createMessage(descriptor, callParameters));
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw new ServiceException(e.getMessage());
    }
    return JsonProcessor.getValueOf(JsonProcessor.extractResult(resultSt, descriptor));
  }

  private String postRequest(JsonServiceDescriptor descriptor, String msg) throws MalformedURLException, IOException, ProtocolException, UnsupportedEncodingException {
    URL url = new URL(descriptor.getURL());
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setDoInput(true);
    conn.setUseCaches(false);
    conn.setAllowUserInteraction(false);
    conn.setRequestProperty("Content-type", "application/jsonrequest");

    // write bytes to the conn stream
    OutputStream urlOutputStream = conn.getOutputStream();
    try {
      Writer writer = new OutputStreamWriter(urlOutputStream, "UTF-8");
      writer.write(msg);
      writer.flush();
      writer.close();
    } catch (IOException io) {
      throw io;
    } finally {
      if (urlOutputStream != null) {
        urlOutputStream.close();
      }
    }

    ByteArrayOutputStream byteArrOutputStream = new ByteArrayOutputStream();
    OutputStreamWriter out = new OutputStreamWriter(byteArrOutputStream, "UTF-8"); // Convert UTF-8

    // The reply is read only after the body has been fully written and closed; getInputStream
    // throws for HTTP error statuses.
    InputStream urlInputStream = conn.getInputStream();
    try {
      Reader in = new InputStreamReader(urlInputStream, "UTF-8");
      char[] buffer = new char[1024];
      int cnt = 0;
      // Copies the reply in 1024-character chunks until read returns -1, keeping line breaks,
      // unlike the GET path.
      while ((cnt = in.read(buffer)) >= 0) {
        out.write(buffer, 0, cnt);
      }
      out.flush();
      in.close();
    } catch (IOException io) {
      throw io;
    } finally {
      if (urlInputStream != null) {
        urlInputStream.close();
      }
    }
    return byteArrOutputStream.toString("UTF-8");
  }

  private String getRequest(JsonServiceDescriptor descriptor, Object[] callParameters) throws MalformedURLException, IOException, ProtocolException, UnsupportedEncodingException {
    StringBuffer urlToCall = new StringBuffer(descriptor.getURL());
    if (!urlToCall.toString().endsWith("/")) {
      urlToCall.append("/");
    }
    urlToCall.append(URLEncoder.encode(descriptor.getMethodName(), "UTF-8"));
    StringBuilder params = new StringBuilder();
    for (int i = 0; i < descriptor.getArgumentCount(); i++) {
      params.append(URLEncoder.encode(descriptor.getArgument(i).getName(), "UTF-8"));
      params.append("=");
      // Values are matched to argument names by position, so callParameters needs at least
      // getArgumentCount entries and none may be null.
      params.append(URLEncoder.encode(callParameters[i].toString(), "UTF-8"));
      if (i + 1 < descriptor.getArgumentCount()) {
        params.append("&");
      }
    }
    if (descriptor.getArgumentCount() > 0) {
      urlToCall.append("?");
      urlToCall.append(params.toString());
    }
    URLConnection connection = new URL(urlToCall.toString()).openConnection();
    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

    StringBuffer result = new StringBuffer();
    String inputLine = null;
    // Lines are joined without separators; a JSON reply holds no raw line breaks inside strings,
    // so parsing is unaffected.
    while ((inputLine = in.readLine()) != null) {
      result.append(inputLine);
    }
    in.close();
    return result.toString();
  }

}
