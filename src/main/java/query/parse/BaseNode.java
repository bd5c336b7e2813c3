package query.parse;

import java.util.Collection;
import query.data.EventListener;

/**
 * A node of the parsed query. kind is one of StatementTreeConstants; value holds what the rule
 * recorded: a name, an index, a literal, an AdditiveNode, or Boolean.FALSE for a negated relation.
 */
public abstract class BaseNode implements Node, StatementTreeConstants {

  protected Node parent;
  protected Node[] children;
  protected int kind;
  protected Object value;

  public BaseNode(int kind) {
    this.kind = kind;
  }

  public void setParent(Node parent) {
    this.parent = parent;
  }

  public void addChild(Node child, int index) {
    if (children == null) {
      children = new Node[index + 1];
    } else if (index >= children.length) {
      Node[] grown = new Node[index + 1];
      System.arraycopy(children, 0, grown, 0, children.length);
      children = grown;
    }
    children[index] = child;
  }

  public BaseNode getChild(int index) {
    return (BaseNode) children[index];
  }

  public int getChildCount() {
    return children == null ? 0 : children.length;
  }

  public abstract Object evaluate(Object input) throws EventListener;

  /**
   * Whether the condition below this node holds for input. An and node needs all its children to
   * match, an or node any; a relation with value FALSE ("not") inverts its child. Any other node
   * matches when its evaluation is true, a non-zero number, a non-empty string or list, or another
   * non-null value.
   */
  public boolean matches(Object input) throws EventListener {
    switch (kind) {
      case AND_CONDITION:
        for (int i = 0; i < getChildCount(); i++) {
          if (!getChild(i).matches(input)) {
            return false;
          }
        }
        return true;
      case OR_CONDITION:
        for (int i = 0; i < getChildCount(); i++) {
          if (getChild(i).matches(input)) {
            return true;
          }
        }
        return false;
      case RELATION:
        return getChild(0).matches(input) != Boolean.FALSE.equals(value);
      case UNARY:
        return getChild(0).matches(input);
      case EXPRESSION:
        return isTrue(((AdditiveNode) value).evaluate(input));
      default:
        return isTrue(evaluate(input));
    }
  }

  static boolean isTrue(Object result) {
    if (result instanceof Boolean) {
      return (Boolean) result;
    }
    if (result instanceof Number) {
      return ((Number) result).doubleValue() != 0;
    }
    if (result instanceof CharSequence) {
      return ((CharSequence) result).length() > 0;
    }
    if (result instanceof Collection) {
      return !((Collection) result).isEmpty();
    }
    return result != null;
  }

  @Override
  public String toString() {
    return nodeNames[kind] + (value == null ? "" : " " + value);
  }
}
