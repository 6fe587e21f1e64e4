/*
 * Checks JsonServiceDescriptorEditor through its Swing components: loading a descriptor fills the
 * form and fires property changes, a bad one shows a dialog, and descriptors built by hand or
 * loaded come back intact through getDescriptor and setDescriptor. JUnit makes a new instance per
 * test method, so each test gets a fresh editor.
 */
package beldetia.marvin.services.json;

import beldetia.marvin.services.ServiceArgument;

import java.awt.HeadlessException;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Runs headless: a dialog that the editor shows is a HeadlessException here. */
public class JsonServiceDescriptorEditorTest {
  private JsonServiceDescriptorEditor editor = new JsonServiceDescriptorEditor();
  private JTextField descriptorUri, serviceUrl;
  private JComboBox method, operation;
  private JTable arguments;

  @Before
  public void showEditor() {
    JComponent panel = editor.getEditor();
    // Indexes 1, 4, 5, 7 and 8 follow the panel's component order; the casts fail if that order
    // changes.
    descriptorUri = (JTextField) panel.getComponent(1);
    serviceUrl = (JTextField) panel.getComponent(4);
    method = (JComboBox) panel.getComponent(5);
    operation = (JComboBox) panel.getComponent(7);
    arguments = (JTable) ((JScrollPane) panel.getComponent(8)).getViewport().getView();
  }

  @Test
  public void fillsFormFromDescriptor() {
    final Map<String, Object> fired = new HashMap<String, Object>();
    editor.getPropertyChangeSupport().addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        // Keeps only the last value fired for each property name.
        fired.put(evt.getPropertyName(), evt.getNewValue());
      }
    });
    descriptorUri.setText(JsonProcessorTest.DESCRIPTOR);
    descriptorUri.postActionEvent();
    // The action event must have loaded the descriptor, since the service URL comes from it.
    assertEquals("http://localhost:8080/", serviceUrl.getText());
    assertEquals(2, operation.getItemCount());
    operation.setSelectedItem("concat");
    // Choosing concat must set the request method from the descriptor and fire its name and
    // description.
    assertEquals(JsonServiceDescriptor.Method.POST, method.getSelectedItem());
    assertEquals("concat", fired.get("PreferredName"));
    assertEquals("Joins (r\u00e9unit)", fired.get("PreferredDescription"));
    assertEquals(2, arguments.getRowCount());
    assertEquals("String", arguments.getValueAt(0, 1));

    serviceUrl.setText("");
    // Calls the focus listeners directly, since a headless run has no real focus; losing focus
    // must load the descriptor again and restore the emptied URL.
    for (FocusListener listener : descriptorUri.getFocusListeners()) {
      listener.focusLost(new FocusEvent(descriptorUri, FocusEvent.FOCUS_LOST));
    }
    assertEquals("http://localhost:8080/", serviceUrl.getText());
  }

  @Test(expected = HeadlessException.class)
  public void badDescriptorShowsDialog() {
    descriptorUri.setText(JsonProcessorTest.DESCRIPTOR + ".missing");
    descriptorUri.postActionEvent();
  }

  @Test
  public void byHandAndBack() {
    serviceUrl.setText("http://localhost:8080/");
    operation.setSelectedItem("ping");
    method.setSelectedItem(JsonServiceDescriptor.Method.POST);
    JsonServiceDescriptor byHand = editor.getDescriptor();
    assertEquals("http://localhost:8080/", byHand.getURL());
    assertEquals("ping", byHand.getMethodName());
    assertEquals(JsonServiceDescriptor.Method.POST, byHand.getRequestMethod());
    assertEquals("", byHand.getDescriptorURI());

    descriptorUri.setText(JsonProcessorTest.DESCRIPTOR);
    descriptorUri.postActionEvent();
    operation.setSelectedItem("add");
    // Row 1 of add has type Double, so the typed "2" is expected to be stored as 2.0.
    arguments.setValueAt("2", 1, 2);
    JsonServiceDescriptor loaded = editor.getDescriptor();
    assertEquals(JsonProcessorTest.DESCRIPTOR, loaded.getDescriptorURI());
    assertEquals(2.0, ((ServiceArgument) loaded.getArguments().get(1)).getValue());

    // Null must clear the form, after which the editor builds no descriptor.
    editor.setDescriptor(null);
    assertNull(editor.getDescriptor());
    assertEquals("", descriptorUri.getText());
    editor.setDescriptor(loaded);
    assertEquals("add", operation.getSelectedItem());
    assertEquals(2.0, arguments.getValueAt(1, 2));
    // Switching back to the hand-built descriptor must empty the descriptor field and restore its
    // operation and method, not keep those of loaded.
    editor.setDescriptor(byHand);
    assertEquals("", descriptorUri.getText());
    assertEquals("ping", operation.getSelectedItem());
    assertEquals(JsonServiceDescriptor.Method.POST, method.getSelectedItem());
  }
}
