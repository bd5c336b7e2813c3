package query.parse;

/**
 * Token kinds of the path-query grammar, and their images for error messages. Kinds whose image
 * starts with "<#" are private parts of other tokens and are never returned by the token manager.
 */
public interface ParserConstants {

  int EOF = 0;
  int LBRACKET = 5;
  int RBRACKET = 6;
  int DOUBLE_QUOTED = 7;
  int STRING_LITERAL = 8;
  int SINGLE_QUOTED = 9;
  int DOUBLE_QUOTED_CHAR = 10;
  int SINGLE_QUOTED_CHAR = 11;
  int DOT = 12;
  int AND = 13;
  int OR = 14;
  int NOT = 15;
  int OPERATOR = 16;
  int INTEGER_LITERAL = 17;
  int DECIMAL_LITERAL = 18;
  int DIGIT = 19;
  int LETTER = 20;
  int NAME_CHAR = 21;
  int NAME = 22;
  int LPAREN = 23;
  int RPAREN = 24;

  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"[\"",
    "\"]\"",
    "<#DOUBLE_QUOTED>",
    "<STRING_LITERAL>",
    "<#SINGLE_QUOTED>",
    "<#DOUBLE_QUOTED_CHAR>",
    "<#SINGLE_QUOTED_CHAR>",
    "\".\"",
    "\"and\"",
    "\"or\"",
    "\"not\"",
    "<OPERATOR>",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<#DIGIT>",
    "<#LETTER>",
    "<#NAME_CHAR>",
    "<NAME>",
    "\"(\"",
    "\")\"",
  };
}
