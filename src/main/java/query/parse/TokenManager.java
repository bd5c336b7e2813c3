package query.parse;

import java.io.IOException;

/**
 * Splits the query into tokens. Spaces, tabs and line ends are skipped. A string literal is quoted
 * with " or ' and holds no quote of its own kind; its image keeps the quotes. The words and, or and
 * not are keywords, other words are names.
 */
public class TokenManager implements ParserConstants {

  private final CharStream input;

  public TokenManager(CharStream input) {
    this.input = input;
  }

  /** The next token; at the end of the input a token of kind EOF, again on every later call. */
  public Token getNextToken() {
    int c;
    do {
      input.beginToken();
      c = read();
    } while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
    int kind;
    if (c == -1) {
      kind = EOF;
    } else if (c == '[') {
      kind = LBRACKET;
    } else if (c == ']') {
      kind = RBRACKET;
    } else if (c == '.') {
      kind = DOT;
    } else if (c == '(') {
      kind = LPAREN;
    } else if (c == ')') {
      kind = RPAREN;
    } else if (c == '"' || c == '\'') {
      int quote = c;
      do {
        c = read();
      } while (c != quote && c != -1);
      if (c == -1) {
        throw lexicalError("an unterminated string");
      }
      kind = STRING_LITERAL;
    } else if (c == '=' || c == '+' || c == '-') {
      kind = OPERATOR;
    } else if (c == '<' || c == '>' || c == '!') {
      int first = c;
      c = read();
      if (c != '=') {
        back(c, 1);
        if (first == '!') {
          throw lexicalError("\"!\"");
        }
      }
      kind = OPERATOR;
    } else if (isDigit(c)) {
      kind = INTEGER_LITERAL;
      while (isDigit(c = read())) {
      }
      if (c == '.') {
        c = read();
        if (isDigit(c)) {
          kind = DECIMAL_LITERAL;
          while (isDigit(c = read())) {
          }
          back(c, 1);
        } else {
          // the dot is not part of the number
          back(c, 2);
        }
      } else {
        back(c, 1);
      }
    } else if (isNameStart(c)) {
      while (isNameStart(c = read()) || isDigit(c)) {
      }
      back(c, 1);
      String word = input.getImage();
      kind = word.equals("and") ? AND : word.equals("or") ? OR : word.equals("not") ? NOT : NAME;
    } else {
      throw lexicalError("\"" + (char) c + "\"");
    }
    Token token = new Token();
    token.kind = kind;
    token.image = input.getImage();
    token.beginLine = input.getBeginLine();
    token.beginColumn = input.getBeginColumn();
    return token;
  }

  // the next character, or -1 at the end of the input or when it cannot be read
  private int read() {
    try {
      return input.readChar();
    } catch (IOException e) {
      return -1;
    }
  }

  // gives back amount characters, the last being c; -1 means the end, which was not consumed
  private void back(int c, int amount) {
    input.backup(c == -1 ? amount - 1 : amount);
  }

  private Error lexicalError(String found) {
    return new Error("Lexical error at line " + input.getBeginLine() + ", column "
        + input.getBeginColumn() + ". Encountered: " + found);
  }

  private static boolean isDigit(int c) {
    return c >= '0' && c <= '9';
  }

  private static boolean isNameStart(int c) {
    return c == '_' || Character.isLetter(c);
  }
}
