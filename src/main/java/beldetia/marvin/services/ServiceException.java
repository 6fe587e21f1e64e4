/*
 * Checked exception that service calls throw, carrying only a message.
 */
package beldetia.marvin.services;

public class ServiceException extends Exception {

  public ServiceException(String message) {
    super(message);
  }
}
