package query.parse;

/**
 * Kinds of the StepNodes that QueryParser creates, and their names.
 */
public interface StatementTreeConstants {

  int STEPS = 0;
  int FILTER = 1;
  int AND_CONDITION = 2;
  int OR_CONDITION = 3;
  int RELATION = 4;
  int UNARY = 5;
  int EXPRESSION = 6;
  int LITERAL = 7;
  int NAME_STEP = 8;

  String[] nodeNames = {
    "Steps",
    "Filter",
    "And",
    "Or",
    "Relation",
    "Unary",
    "Expression",
    "Literal",
    "Name",
  };
}
