/*
 * Opens the JSON service editor in a modal OK/Cancel dialog and, on OK, prints the outcome of
 * calling the descriptor built from the form. call copies each argument's current value, in
 * argument order, into an array and hands descriptor and values to the descriptor's own handler; a
 * null descriptor or a ServiceException becomes a message string instead of an exception.
 */
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.json.JsonServiceDescriptor;
import beldetia.marvin.services.json.JsonServiceDescriptorEditor;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/** Shows the editor, then calls the chosen operation with the values typed into its argument table. */
public class JsonServiceExample {

  public static void main(String[] args) {
    JsonServiceDescriptorEditor editor = new JsonServiceDescriptorEditor();
    JComponent panel = editor.getEditor();
    panel.setPreferredSize(new Dimension(520, 260));
    int answer = JOptionPane.showConfirmDialog(null, panel, "JSON service",
                                               JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (answer == JOptionPane.OK_OPTION) {
      System.out.println(call(editor.getDescriptor()));
    }
    // Ends the JVM whichever way the dialog closed, Cancel included.
    System.exit(0);
  }

  static String call(JsonServiceDescriptor descriptor) {
    if (descriptor == null) {
      return "No service: the Service URL or the operation is empty.";
    }
    Object[] values = new Object[descriptor.getArgumentCount()];
    for (int i = 0; i < values.length; i++) {
      values[i] = descriptor.getArgument(i).getValue();
    }
    try {
      return "Result: " + descriptor.getServiceHandler().callService(descriptor, values);
    } catch (ServiceException e) {
      return "Service error: " + e.getMessage();
    }
  }
}
