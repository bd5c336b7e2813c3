package query.data;

/**
 * Raised while evaluating a query when a value cannot take part in an operation, e.g. subtracting
 * a String.
 */
public class EventListener extends Exception {

  public EventListener(String message) {
    super(message);
  }
}
