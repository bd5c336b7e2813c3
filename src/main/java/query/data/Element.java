package query.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of the data tree that a query walks: named values, each a String, a number, an Element or
 * a ValueList.
 */
public class Element {

  private final Map<String, Object> values = new LinkedHashMap<String, Object>();

  /** Sets the value under name and returns this element, so a tree can be built in one expression. */
  public Element put(String name, Object value) {
    values.put(name, value);
    return this;
  }

  /** The value under name, or null when there is none. */
  public Object get(String name) {
    return values.get(name);
  }

  public boolean has(String name) {
    return values.containsKey(name);
  }
}
