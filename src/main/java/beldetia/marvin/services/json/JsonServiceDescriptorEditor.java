/*
 * Swing form for building or editing a JsonServiceDescriptor: the user names a descriptor file or
 * URL, the form loads it through a JsonProcessor and fills the service URL, the operation list and
 * the argument table, and the user may pick the request method and edit values. Operation changes
 * fire PreferredName and PreferredDescription through the property change support, and validate
 * fires EditorValid on the panel. validate reads the operation combo box field directly, so
 * getEditor must have built the panel first.
 */
package beldetia.marvin.services.json;

import beldetia.marvin.services.ServiceArgument;
import beldetia.marvin.services.ServiceDescriptorEditor;
import beldetia.marvin.services.ServiceException;
import beldetia.marvin.services.ui.ArgumentEditorFactory;
import beldetia.marvin.services.ui.ServiceArgumentEditor;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableModel;

public class JsonServiceDescriptorEditor implements ServiceDescriptorEditor {
  private JsonProcessor processor ;
  private static final Set supportedTypes = Collections.unmodifiableSet(new HashSet(Arrays.asList(Boolean.class, Double.class, Integer.class, String.class)));
  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  /**
   * Set only by validate: true when both a service URL and a non-empty operation name are present.
   */
  private boolean valid = false;
  private JPanel editorPanel;
  
  private JTextField descriptorUriTextField;
  private JButton browseButton;
  private JFileChooser fileChooser;
  private JTextField serviceUrlField = null;
  private JComboBox operationComboBox = null;
  private JComboBox methodComboBox = null;
  private ServiceArgumentEditor argumentEditor = null;


  /**
   * Built once; the column group gives columns 3 and 5 equal width, and the argument table spans
   * all seven columns of the last, growing row.
   */
  public JComponent getEditor() {
    if (editorPanel == null) {
      processor = new JsonProcessor();

        CellConstraints cc = new CellConstraints();
        FormLayout layout = new FormLayout("pref, 2dlu, fill:min:grow, 4dlu, pref, 2dlu, pref", // columns
                "2dlu, min, 2dlu, min, 2dlu, min, 2dlu, fill:min:grow, 2dlu"); // rows
        layout.setColumnGroups(new int[][]{{3, 5}});
        editorPanel = new JPanel(layout);
        editorPanel.add(new JLabel("Service descriptor: "), cc.xy(1, 2));//descriptor uri
        editorPanel.add(descriptorUriField(), cc.xyw(3, 2, 3));
        editorPanel.add(browseButton(), cc.xy(7, 2));

        editorPanel.add(new JLabel("Service URL: "), cc.xy(1, 4));
        editorPanel.add(serviceUrlField(), cc.xyw(3, 4, 3));
        editorPanel.add(methodComboBox(), cc.xy(7, 4));

        editorPanel.add(new JLabel("Operation: "), cc.xy(1, 6));
        editorPanel.add(operationComboBox(), cc.xyw(3, 6, 5));
        editorPanel.add(new JScrollPane(argumentEditor().getEditor()), cc.xyw(1, 8, 7));

    }

	return editorPanel;
  }

  private JButton browseButton() {
    if(browseButton == null){
      browseButton = new JButton("Browse");
      browseButton.addActionListener(new ActionListener(){
        public void actionPerformed(ActionEvent e){
          // The chosen path is turned into a file URL so setURI can open it like any other URL,
          // then it is loaded at once.
          if(fileChooser().showOpenDialog(getEditor()) == JFileChooser.APPROVE_OPTION){
            descriptorUriField().setText("file://localhost/"+
                                             fileChooser().getSelectedFile().
                                             getAbsolutePath());
            loadDescriptor();
          }
        }
      });
    }
    return browseButton;
  }


  /**
   * Loads the descriptor text, refills the operations (which selects the first and so refreshes
   * the arguments), then shows the descriptor's service URL, overwriting what was typed. On any
   * failure an error dialog is shown and false is returned; fields not yet reached keep their old
   * contents.
   */
  private boolean loadDescriptor(){
    try {
      processor.setURI(descriptorUriField().getText());
      updateOperations();
      serviceUrlField().setText(processor.getServiceURL());
    } catch (Exception ex) {
      JOptionPane.showMessageDialog(getEditor(),
                                    "The entered descriptor is not valid!",
                                    "Descriptor error",
                                    JOptionPane.ERROR_MESSAGE);
      ex.printStackTrace();
      return false;
    }
    return true;
  }

  private JTextField descriptorUriField() {
    if(descriptorUriTextField == null){
      descriptorUriTextField = new JTextField();
      descriptorUriTextField.addFocusListener(
              new FocusListener() {
        public void focusLost(FocusEvent e) {
          // Temporary focus loss (such as to another window) and an empty field do not trigger a
          // reload.
          if (!e.isTemporary() && descriptorUriField().getText().length() > 0) loadDescriptor();
        }

        public void focusGained(FocusEvent e) {
        }
      });
      descriptorUriTextField.addActionListener(
              new ActionListener(){
        public void actionPerformed(ActionEvent evt){
          loadDescriptor();
        }
      });
    }
    return descriptorUriTextField;
  }

  private JComboBox methodComboBox() {
    if (methodComboBox == null) {
      methodComboBox = new JComboBox(new Object[]{JsonServiceDescriptor.Method.GET, JsonServiceDescriptor.Method.POST});
    }
    return methodComboBox;
  }

  private JFileChooser fileChooser(){
    if(fileChooser == null){
      try {
        fileChooser = new JFileChooser();
        fileChooser.setFileFilter(new FileFilter(){
                  public boolean accept(File f) {
                    // Directories stay visible so the user can navigate; only .json files are
                    // offered, matched case-insensitively.
                    return f.isDirectory() || f.getAbsolutePath().toLowerCase().endsWith(".json");
                  }
                  public String getDescription(){
                    return "JSON Web Service Descriptor (*.json)";
                  }
        });
      } catch (Exception e) {
      }

    }
    return fileChooser;
  }

  private JTextField serviceUrlField(){
    if (serviceUrlField == null) {
      serviceUrlField = new JTextField();
      serviceUrlField.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          // Pressing Enter in the URL field re-checks validity.
          validate();
        }
      });
    }
    return serviceUrlField;
  }

  private JComboBox operationComboBox() {
    if (operationComboBox == null) {
      operationComboBox = new JComboBox();
      operationComboBox.setEditable(true);
      operationComboBox.addActionListener(new ActionListener() {

        public void actionPerformed(ActionEvent evt) {
          // Typed names not yet in the list are inserted at the top so they stay selectable.
          if (evt.getActionCommand().equals("comboBoxEdited")) {
            DefaultComboBoxModel comboModel = (DefaultComboBoxModel) operationComboBox.getModel();
            int index = comboModel.getIndexOf(operationComboBox.getSelectedItem());
            if (index < 0) {
              int insertionIndex = 0;
              comboModel.insertElementAt(operationComboBox.getSelectedItem(), insertionIndex);
            }
          }
          // On a selection change: refresh the arguments from the descriptor, show the operation's
          // request method (GET when the descriptor gives none or none is loaded), publish its
          // name and description (empty when absent) to listeners, then re-check validity.
          if (evt.getActionCommand().equals("comboBoxChanged")) {
            updateArguments();
            JsonServiceDescriptor.Method method = processor.getMethod(operationComboBox.getSelectedItem().toString());
            if (method == null) {
              method = JsonServiceDescriptor.Method.GET;
            }
            methodComboBox().setSelectedItem(method);
            getPropertyChangeSupport().firePropertyChange("PreferredName", null, operationComboBox().getSelectedItem());
            String descr = processor.getDescription(operationComboBox().getSelectedItem().toString());
            getPropertyChangeSupport().firePropertyChange("PreferredDescription", null, descr == null ? "" : descr);
            validate();
          }

        }
      });
    }
    return operationComboBox;
  }

  private ServiceArgumentEditor argumentEditor() {
    if (argumentEditor == null) {
      argumentEditor = ArgumentEditorFactory.createServiceArgumentEditor(true, supportedTypes);
      Component editor = argumentEditor.getEditor();
      if (editor instanceof JTable) {
        JTable table = (JTable) editor;
        TableModel model = table.getModel();
        model.addTableModelListener(new TableModelListener() {

          public void tableChanged(TableModelEvent evt) {
          }
        });
      }
      PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
        }
      };
      argumentEditor.getEditor().addPropertyChangeListener("serviceArgument", propertyChangeListener);
    }
    return argumentEditor;
  }

  /**
   * Re-validates first; when a service URL or operation is missing it returns null instead of a
   * partial descriptor. Otherwise it returns a new descriptor with the form's current values and
   * the argument editor's arguments.
   */
  public JsonServiceDescriptor getDescriptor() {
    validate();
    if (isValid()) {
      JsonServiceDescriptor descriptor = new JsonServiceDescriptor();
      descriptor.setDescriptorURI(descriptorUriField().getText());
      descriptor.setURL(serviceUrlField().getText());
      descriptor.setMethodName(operationComboBox().getSelectedItem().toString());
      descriptor.setRequestMethod((JsonServiceDescriptor.Method) methodComboBox().getSelectedItem());
      List<ServiceArgument> args = argumentEditor().getServiceArguments();
      for (ServiceArgument arg : args) {
        descriptor.addArgument(arg);
      }
      return descriptor;
    } else {
      return null;
    }
  }

  /**
   * Always starts from a fresh processor so a previously loaded descriptor cannot supply
   * operations. Null clears the form.
   */
  public void setDescriptor(JsonServiceDescriptor descriptor) {
    processor = new JsonProcessor();
    if (descriptor == null) {
      descriptorUriField().setText("");
      serviceUrlField().setText("");
      DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
      operationComboBox().setModel(comboModel);
      argumentEditor().setServiceArguments(new LinkedList());
      return;
    }
    // Without a descriptor location the stored URL and method name are shown as they are, and the
    // operation list holds only that name.
    if(descriptor.getDescriptorURI() == null ||
       descriptor.getDescriptorURI().isEmpty()){
      descriptorUriField().setText("");
      if(descriptor.getURL() != null){
        serviceUrlField().setText(descriptor.getURL());
      }else{
        serviceUrlField().setText("");
      }
      DefaultComboBoxModel comboModel = new DefaultComboBoxModel();
      if(descriptor.getMethodName() != null) {
        comboModel.addElement(descriptor.getMethodName());
      }
      operationComboBox().setModel(comboModel);
    }else{
      // With a location the descriptor is reloaded, which replaces the URL field with the
      // descriptor's own service URL and the operation list with its operations.
      descriptorUriField().setText(descriptor.getDescriptorURI());
      loadDescriptor();
      updateArguments();
    }

    // The stored request method and arguments are applied after the selection, since the
    // selection's change handler can reset both from the loaded descriptor.
    operationComboBox().setSelectedItem(descriptor.getMethodName());
    methodComboBox().setSelectedItem(descriptor.getRequestMethod());
    argumentEditor().setServiceArguments(descriptor.getArguments());
  }

  public boolean isValid() {
    return valid;
  }

  /**
   * Valid means a non-empty service URL and a non-empty selected operation; the old and new values
   * are fired as EditorValid on the panel, and no event is sent when validity did not change.
   */
  public void validate() {
    boolean wasValid = isValid();
    if ( serviceUrlField().getText() == null || serviceUrlField().getText().length() == 0 ||
         operationComboBox.getSelectedItem() == null ||
         operationComboBox.getSelectedItem().toString().length() == 0 ) {
      valid = false;
    } else {
      valid = true;
    }
    getEditor().firePropertyChange("EditorValid", wasValid, valid);
  }

  public PropertyChangeSupport getPropertyChangeSupport() {
    return propertyChangeSupport;
  }

  private void updateOperations() {
    // With nothing to list, the combo box is emptied and left editable so an operation name can be
    // typed by hand.
    if(processor == null ||
       processor.getOperations() == null ||
       processor.getOperations().length == 0 ||
       !processor.isValid()){
      operationComboBox().setModel(new DefaultComboBoxModel());
      operationComboBox().setEditable(true);
      return;
    }
    String[] operations = processor.getOperations();
    // A loaded list is made non-editable and its first operation selected, which fires the change
    // handler and so fills the arguments and request method.
    operationComboBox().setModel(new DefaultComboBoxModel(operations));
    operationComboBox().setEditable(false);
    operationComboBox().setSelectedIndex(0);
  }


  private void updateArguments(){
    if(processor == null ||
       !processor.isValid() ||
       operationComboBox().getSelectedItem() == null){
      return;
    }
    try {
      List parameters = processor.getParameters(operationComboBox().getSelectedItem().toString());
      List<ServiceArgument> arguments = new LinkedList<ServiceArgument>();
      for(String[] parameter : (List<String[]>)parameters){
        // Each parameter becomes an argument of the class mapped from its type name; a type name
        // missing from JsonProcessor.typeMap passes null as the class.
        ServiceArgument arg = ServiceArgument.createArgumentAs(null, (Class)JsonProcessor.typeMap.get(parameter[1]));
        arg.setName(parameter[0]);
        arguments.add(arg);
      }
      argumentEditor().setServiceArguments(arguments);
    } catch (ServiceException ex) {
      JOptionPane.showMessageDialog(getEditor(),
                                    "Not a valid descriptor: " + ex.getMessage(),
                                    "Descriptor error",
                                    JOptionPane.ERROR_MESSAGE);
    }
  }
}
