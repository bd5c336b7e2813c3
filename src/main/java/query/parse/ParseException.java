package query.parse;

/**
 * Raised when the query does not follow the grammar. The message names the token found and the
 * kinds that were expected in its place.
 */
public class ParseException extends Exception {

  /** The last token accepted; its next link is the token that did not fit. */
  public Token currentToken;
  /** Each entry is a sequence of token kinds that would have been accepted. */
  public int[][] expectedTokenSequences;
  public String[] tokenImage;

  public ParseException() {
    super();
  }

  public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
    super(message(currentToken, expectedTokenSequences, tokenImage));
    this.currentToken = currentToken;
    this.expectedTokenSequences = expectedTokenSequences;
    this.tokenImage = tokenImage;
  }

  private static String message(Token currentToken, int[][] expected, String[] tokenImage) {
    Token found = currentToken.next;
    StringBuilder text = new StringBuilder("Encountered ");
    text.append(found.kind == ParserConstants.EOF ? tokenImage[0] : "\"" + found.image + "\"");
    text.append(" at line ").append(found.beginLine).append(", column ").append(found.beginColumn);
    text.append(". Was expecting").append(expected.length == 1 ? ":" : " one of:");
    for (int[] sequence : expected) {
      text.append("\n    ");
      for (int kind : sequence) {
        text.append(tokenImage[kind]).append(' ');
      }
    }
    return text.toString();
  }
}
