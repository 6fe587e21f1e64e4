/*
 * Runs the whole path from editor to service: starts the local JSON service on a free port, points
 * the editor's descriptor field at it, chooses add, types 2 and 3.5 into the Value column and
 * expects call to return their sum, 5.5, in a map.
 */
import beldetia.marvin.services.json.JsonServiceDescriptorEditor;
import beldetia.marvin.stubs.JsonServiceStub;

import com.sun.net.httpserver.HttpServer;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

import static org.junit.Assert.*;

public class JsonServiceExampleTest {

  @Test
  public void callsOperationChosenInEditor() throws Exception {
    HttpServer service = JsonServiceStub.start(0);
    try {
      JsonServiceDescriptorEditor editor = new JsonServiceDescriptorEditor();
      JComponent panel = editor.getEditor();
      // Components are reached by their index in the editor panel, so a change in its layout order
      // breaks these casts.
      JTextField descriptorUri = (JTextField) panel.getComponent(1);
      descriptorUri.setText("http://localhost:" + service.getAddress().getPort() + "/");
      descriptorUri.postActionEvent();
      ((JComboBox) panel.getComponent(7)).setSelectedItem("add");
      JTable arguments = (JTable) ((JScrollPane) panel.getComponent(8)).getViewport().getView();
      arguments.setValueAt("2", 0, 2);
      arguments.setValueAt("3.5", 1, 2);
      assertEquals("Result: {sum=5.5}", JsonServiceExample.call(editor.getDescriptor()));
    } finally {
      service.stop(0);
    }
  }
}
