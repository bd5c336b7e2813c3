package query.parse;

import java.util.ArrayList;

/**
 * Node evaluated against a ValueList or an Element. Its kind, fixed by createNode, selects the
 * behaviour.
 */
public class StepNode extends BaseNode {

  StepNode(int id) {
    super(id);
  }

  @Override
  /**
   * Returns the evaluation of this node against the given input.
   * @param input Evaluation input. This may be either a <code>ValueList</code>
   * or an <code>Element</code> instance.
   * @return A result for the evaluation of the input against this
   * node: a value looked up by name, a list of such values, an item of the
   * input list or a literal (String, Double).
   */
  public Object evaluate(Object input) throws query.data.EventListener {
    // Null input gives null for every kind.
    if (input == null) {
      return null;
    }
    Object output = null;
    switch (kind) {
      case STEPS:
        // evaluate each child step on the output of the previous one
        if (getChildCount() == 0) {
          return output;
        }
        output = input;
        // Stops at the first step that yields null, making the whole chain null.
        for (int i = 0; output != null && i < getChildCount(); i++) {
          output = getChild(i).evaluate(output);
        }
        break;
      case LITERAL:
        // just return a constant
        output = value;
        break;
      case FILTER:
        // is it a positional filter?
        if ((value instanceof Integer)) {
          int index = Integer.class.cast(value);
          // An Integer filter on input other than a ValueList leaves the output null.
          if (input instanceof query.data.ValueList) {
            query.data.ValueList list =
                    query.data.ValueList.class.cast(input);
            output = list.get(index);
          }
          break;
        }
        // non-positional - return the first list item that the filter's
        // condition matches
        if (input instanceof query.data.ValueList) {
          query.data.ValueList list =
                  query.data.ValueList.class.cast(input);
          int total = list.size();
          for (int i = 0; i < total; i++) {
            Object object = list.get(i);
            // Returns the first matching item, or null when nothing matches.
            if (getChild(0).matches(object)) {
              output = object;
              break;
            }
          }
          break;
        }
        // any other input is looked up by name as below
      case NAME_STEP:
        // attempt to return each element's sub-element by the value of the
        // identifying name in this node
        if (input instanceof query.data.Element) {
          output = query.data.Element.class.cast(input).get(value.toString());
        } else if (input instanceof query.data.ValueList) {
          query.data.ValueList list = query.data.ValueList.class.cast(input);
          // List input always gives a list, possibly empty. Items that are not Elements, or that
          // lack the name, are skipped.
          ArrayList information = new ArrayList();
          output = information;

          int total = list.size();
          for (int i = 0; i < total; i++) {
            Object object = list.get(i);
            if (object instanceof query.data.Element) {
              query.data.Element element = query.data.Element.class.cast(object);
              if (element.has(value.toString())) {
                information.add(element.get(value.toString()));
              }
            }
          }
        }
        break;
        default:
          // An unknown kind returns null after the message.
          System.err.println("Doesn't handle "+kind);
    }
    return output;
  }
}
