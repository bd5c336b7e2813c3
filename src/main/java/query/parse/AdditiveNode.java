package query.parse;

import query.data.EventListener;

/**
 * The value of an expression node: a path, or two paths joined by an operator. "=" "!=" "<" "<="
 * ">" ">=" compare, numerically when both sides are numbers and as text otherwise; "+" adds
 * numbers or joins text, "-" subtracts numbers.
 */
public class AdditiveNode {

  private final StepNode left;
  private final String operator;
  private final StepNode right;

  public AdditiveNode(StepNode left, String operator, StepNode right) {
    this.left = left;
    this.operator = operator;
    this.right = right;
  }

  /**
   * The left path's value when there is no operator, else the operator applied to both values.
   * A comparison with a null side is false; arithmetic with a null side gives null.
   */
  public Object evaluate(Object input) throws EventListener {
    Object a = left.evaluate(input);
    if (operator == null) {
      return a;
    }
    Object b = right.evaluate(input);
    boolean numbers = a instanceof Number && b instanceof Number;
    if (operator.equals("+") || operator.equals("-")) {
      if (a == null || b == null) {
        return null;
      }
      if (numbers) {
        double x = ((Number) a).doubleValue();
        double y = ((Number) b).doubleValue();
        return operator.equals("+") ? x + y : x - y;
      }
      if (operator.equals("+")) {
        return a.toString() + b;
      }
      throw new EventListener("Cannot subtract " + b + " from " + a);
    }
    if (a == null || b == null) {
      return Boolean.FALSE;
    }
    int order = numbers
        ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
        : a.toString().compareTo(b.toString());
    if (operator.equals("=")) {
      return order == 0;
    } else if (operator.equals("!=")) {
      return order != 0;
    } else if (operator.equals("<")) {
      return order < 0;
    } else if (operator.equals("<=")) {
      return order <= 0;
    } else if (operator.equals(">")) {
      return order > 0;
    }
    return order >= 0;
  }

  @Override
  public String toString() {
    return operator == null ? "path" : "path " + operator + " path";
  }
}
