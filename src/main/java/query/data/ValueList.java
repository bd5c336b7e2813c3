package query.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An ordered list of values (Elements, Strings, numbers) in the data tree that a query walks.
 */
public class ValueList {

  private final List<Object> items;

  public ValueList(Object... items) {
    this.items = new ArrayList<Object>(Arrays.asList(items));
  }

  /** The item at index, or null when the index is outside the list. */
  public Object get(int index) {
    return index >= 0 && index < items.size() ? items.get(index) : null;
  }

  public int size() {
    return items.size();
  }
}
