package query.parse;

import java.io.IOException;
import java.io.Reader;

/**
 * Characters of the query for the TokenManager. Characters read are kept, so the token manager can
 * back up over them, and the line and column where each token begins are tracked.
 */
public class CharStream {

  private final Reader reader;
  private final StringBuilder buffer = new StringBuilder();
  private int position;
  private int tokenStart;
  private int line;
  private int column;
  // buffer offset that line and column describe
  private int counted;

  public CharStream(Reader reader, int startLine, int startColumn) {
    this.reader = reader;
    this.line = startLine;
    this.column = startColumn;
  }

  /** Starts a new token at the next character. */
  public void beginToken() {
    tokenStart = position;
    for (; counted < tokenStart; counted++) {
      if (buffer.charAt(counted) == '\n') {
        line++;
        column = 1;
      } else {
        column++;
      }
    }
  }

  /** The next character, or -1 at the end of the input. */
  public int readChar() throws IOException {
    if (position == buffer.length()) {
      int c = reader.read();
      if (c == -1) {
        return -1;
      }
      buffer.append((char) c);
    }
    return buffer.charAt(position++);
  }

  /** Gives back the last amount characters read. */
  public void backup(int amount) {
    position -= amount;
  }

  /** The characters read since beginToken. */
  public String getImage() {
    return buffer.substring(tokenStart, position);
  }

  public int getBeginLine() {
    return line;
  }

  public int getBeginColumn() {
    return column;
  }
}
