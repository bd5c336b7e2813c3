package query.parse;

/**
 * A token read by the TokenManager. The parser links tokens through next as it looks ahead.
 */
public class Token {

  /** One of the kinds in ParserConstants. */
  public int kind;
  public int beginLine;
  public int beginColumn;
  public String image;
  public Token next;

  @Override
  public String toString() {
    return image;
  }
}
