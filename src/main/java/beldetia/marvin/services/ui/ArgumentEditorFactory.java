package beldetia.marvin.services.ui;

import java.util.Set;

public class ArgumentEditorFactory {

  /**
   * An editor of service arguments whose values the user may type, when valuesEditable,
   * for the arguments of the given types.
   */
  public static ServiceArgumentEditor createServiceArgumentEditor(boolean valuesEditable, Set types) {
    return new ServiceArgumentEditor(valuesEditable, types);
  }
}
