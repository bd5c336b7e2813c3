/*
 * Turns query text read from a Reader into a tree of StepNode objects by recursive descent, with
 * one token of lookahead. Each parse method creates a node of a fixed kind, opens a scope for it
 * on the shared treeBuilder, and then consumes tokens or calls the methods for its parts before
 * closing the scope. Control runs from parse through parseStepList, parseFilter, parseAnd,
 * parseEquality, parseRelation, parseUnary and parseUnrestrictedExpression to parsePath. From
 * parsePath it loops back to parseStepList or descends to parseLiteralValue and parseName. Token
 * state lives in currentToken, nextKind and tokenIndex. Each choice point writes tokenIndex into
 * errorPositions, so generateParseError can list the token kinds that would have been accepted
 * where parsing stopped.
 */
package query.parse;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class QueryParser implements ParserConstants, StatementTreeConstants {

  // bit sets of the token kinds expected at each choice point, indexed like errorPositions
  private static int[] tokenFlags;
  /**
   * Token after currentToken as last seen by peekKind; it stays null until peekKind first runs.
   */
  public Token nextToken;
  /**
   * Holder for the one-element sequence being added in generateParseError; each expected kind gets
   * a fresh array.
   */
  private int[] expectedEntry;
  /**
   * One builder serves every parse method, so each method closes or clears its own scope before
   * returning to its caller's scope.
   */
  protected TreeBuilder treeBuilder = new TreeBuilder();
  /**
   * One slot per choice point, 0 to 10, holding the tokenIndex at which that point last ran;
   * generateParseError uses only slots equal to the current tokenIndex.
   */
  private final int[] errorPositions = new int[11];
  private List<int[]> expectedSequences = new ArrayList();
  /**
   * Kind wanted by the last failing consumeToken; generateParseError adds it to the expected set
   * and resets it to -1.
   */
  private int failedKind = -1;
  CharStream charStream;
  public TokenManager tokenManager;
  public Token currentToken;
  /**
   * Cached kind of the upcoming token, or -1 when it must be peeked again; consumeToken resets it
   * after every advance.
   */
  private int nextKind;
  /**
   * Count of tokens consumed so far, used as the position that errorPositions slots are compared
   * against.
   */
  private int tokenIndex;

  public QueryParser(Reader reader) {
    this.charStream = new CharStream(reader, 1, 1);
    this.tokenManager = new TokenManager(this.charStream);
    this.currentToken = new Token();
    this.nextKind = -1;
    this.tokenIndex = 0;
    // Starting at -1 keeps a slot from matching tokenIndex 0 before its choice point has run.
    for (int i = 0; i < 11; ++i) {
      this.errorPositions[i] = -1;
    }
  }
  static Node createNode(int kind) {
    return new StepNode(kind);
  }

  public final StepNode parse() throws ParseException {
    StepNode root = (StepNode) QueryParser.createNode(0);
    treeBuilder.openNodeScope(root);
    // scopeOpen makes the scope end exactly once: the try closes it on success, the catch clears
    // it on failure, and finally closes it only if neither ran.
    boolean scopeOpen = true;
    try {
      this.parseStepList();
      // Token kind 0 must follow the whole step list, so trailing tokens make consumeToken throw
      // with the expected kinds.
      this.consumeToken(0);
      treeBuilder.closeNodeScope(root, true);
      scopeOpen = false;
      return root;
    } catch (Throwable error) {
      treeBuilder.clearNodeScope(root);
      scopeOpen = false;
      // Rethrowing by cast keeps the original exception type instead of wrapping it.
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      if (error instanceof ParseException) {
        throw (ParseException) error;
      }
      throw (Error) error;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
  }

  public final StepNode parseStepList() throws ParseException {
    StepNode root = (StepNode) QueryParser.createNode(0);
    treeBuilder.openNodeScope(root);
    boolean scopeOpen = true;
    try {
      // A step list must start with kind 22, a name step, or kind 5, a filter; any other kind
      // fails at choice point 0.
      switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
        case 22: {
          this.parseName();
          break;
        }
        case 5: {
          this.parseFilter();
          break;
        }
        default: {
          this.errorPositions[0] = this.tokenIndex;
          this.consumeToken(-1);
          throw new ParseException();
        }
      }
      block23:
      while (true) {
        // For kinds 22 12 22 then 0, parseName runs first; the loop then consumes the 12 and runs
        // parseName again, and kind 0 matches no case, so the loop ends with two name nodes built
        // in this scope.
        switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
          case 12: {
            // The inner switch reads the same cached nextKind as the outer one, so for kind 12 it
            // consumes the 12 and then requires a name.
            switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
              case 12: {
                this.consumeToken(12);
                this.parseName();
                continue block23;
              }
              case 5: {
                this.parseFilter();
                continue block23;
              }
            }
            this.errorPositions[2] = this.tokenIndex;
            this.consumeToken(-1);
            throw new ParseException();
          }
          case 5: {
            this.parseFilter();
            continue block23;
          }
        }
        break;
      }
      // Recorded after the loop, so an error at the token that ended the list also reports the
      // kinds the loop could have continued with.
      this.errorPositions[1] = this.tokenIndex;
      treeBuilder.closeNodeScope(root, true);
      scopeOpen = false;
    } catch (Throwable error) {
      treeBuilder.clearNodeScope(root);
      scopeOpen = false;
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      if (error instanceof ParseException) {
        throw (ParseException) error;
      }
      throw (Error) error;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
    return root;
  }

  public final void parseFilter() throws ParseException {
    StepNode root = (StepNode) QueryParser.createNode(1);
    treeBuilder.openNodeScope(root);
    boolean scopeOpen = true;
    try {
      // Kind 5 opens the filter and kind 6 must close it after the condition or index.
      this.consumeToken(5);
      switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
        case 5:
        case 8:
        case 15:
        case 18:
        case 22:
        case 23: {
          this.parseAnd();
          break;
        }
        // A kind 17 token makes a positional filter whose image becomes an Integer, which
        // StepNode.evaluate uses as a list index; a non-integer image throws
        // NumberFormatException, and no child node is parsed.
        case 17: {
          Token t = this.consumeToken(17);
          root.value = new Integer(t.image);
          break;
        }
        default: {
          this.errorPositions[3] = this.tokenIndex;
          this.consumeToken(-1);
          throw new ParseException();
        }
      }
      this.consumeToken(6);
    } catch (Throwable error) {
      treeBuilder.clearNodeScope(root);
      scopeOpen = false;
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      if (error instanceof ParseException) {
        throw (ParseException) error;
      }
      throw (Error) error;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
  }

  public final void parseAnd() throws ParseException {
    StepNode root = (StepNode) QueryParser.createNode(2);
    treeBuilder.openNodeScope(root);
    boolean scopeOpen = true;
    try {
      // One or more equality expressions separated by kind 13 tokens; the loop stops at the first
      // other kind.
      this.parseEquality();
      block4:
      while (true) {
        switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
          case 13: {
            this.consumeToken(13);
            this.parseEquality();
            continue block4;
          }
        }
        break;
      }
      this.errorPositions[4] = this.tokenIndex;
    } catch (Throwable error) {
      treeBuilder.clearNodeScope(root);
      scopeOpen = false;
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      if (error instanceof ParseException) {
        throw (ParseException) error;
      }
      throw (Error) error;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
  }

  public final void parseEquality() throws ParseException {
    StepNode root = (StepNode) QueryParser.createNode(3);
    treeBuilder.openNodeScope(root);
    boolean scopeOpen = true;
    try {
      // One or more relations separated by kind 14 tokens, built the same way as parseAnd.
      this.parseRelation();
      block4:
      while (true) {
        switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
          case 14: {
            this.consumeToken(14);
            this.parseRelation();
            continue block4;
          }
        }
        break;
      }
      this.errorPositions[5] = this.tokenIndex;
    } catch (Throwable error) {
      treeBuilder.clearNodeScope(root);
      scopeOpen = false;
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      if (error instanceof ParseException) {
        throw (ParseException) error;
      }
      throw (Error) error;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
  }

  public final void parseRelation() throws ParseException {
    StepNode root = (StepNode) QueryParser.createNode(4);
    treeBuilder.openNodeScope(root);
    boolean scopeOpen = true;
    try {
      Token t = null;
      // Kind 15 is an optional prefix; when present the node's value becomes Boolean.FALSE,
      // otherwise the value is left unset.
      switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
        case 15: {
          t = this.consumeToken(15);
          break;
        }
        default: {
          this.errorPositions[6] = this.tokenIndex;
        }
      }
      this.parseUnary();
      // The scope is closed before value is set, so a failure after this point makes the catch pop
      // the already closed node with popNode instead of clearing the scope.
      treeBuilder.closeNodeScope(root, true);
      scopeOpen = false;
      if (t != null) {
        root.value = Boolean.FALSE;
      }
    } catch (Throwable error) {
      if (scopeOpen) {
        treeBuilder.clearNodeScope(root);
        scopeOpen = false;
      } else {
        treeBuilder.popNode();
      }
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      if (error instanceof ParseException) {
        throw (ParseException) error;
      }
      throw (Error) error;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
  }

  public final void parseUnary() throws ParseException {
    StepNode root = (StepNode) QueryParser.createNode(5);
    treeBuilder.openNodeScope(root);
    boolean scopeOpen = true;
    try {
      // Kinds 5, 8, 17, 18 and 22 start a plain expression, while kind 23 starts a nested parseAnd
      // that must end with kind 24.
      switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
        case 5:
        case 8:
        case 17:
        case 18:
        case 22: {
          this.parseUnrestrictedExpression();
          break;
        }
        case 23: {
          this.consumeToken(23);
          this.parseAnd();
          this.consumeToken(24);
          break;
        }
        default: {
          this.errorPositions[7] = this.tokenIndex;
          this.consumeToken(-1);
          throw new ParseException();
        }
      }
    } catch (Throwable error) {
      treeBuilder.clearNodeScope(root);
      scopeOpen = false;
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      if (error instanceof ParseException) {
        throw (ParseException) error;
      }
      throw (Error) error;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
  }

  public final void parseUnrestrictedExpression() throws ParseException {
    Token operator = null;
    StepNode root = (StepNode) QueryParser.createNode(6);
    treeBuilder.openNodeScope(root);
    boolean scopeOpen = true;
    try {
      StepNode leftNode = this.parsePath();
      StepNode rightNode;
      switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
        // Kind 16 gives the binary form, keeping the operator image and a second path; for kinds
        // 22 16 18 the AdditiveNode holds a step-list path, the kind 16 image and a literal path.
        case 16: {
          operator = this.consumeToken(16);
          rightNode = this.parsePath();
          break;
        }
        default: {
          this.errorPositions[8] = this.tokenIndex;
          rightNode = null;
        }
      }
      treeBuilder.closeNodeScope(root, true);
      scopeOpen = false;
      // the operator and right-hand path are optional
      root.value = new AdditiveNode(leftNode, operator != null ? operator.image : null, rightNode);
    } catch (Throwable error) {
      if (scopeOpen) {
        treeBuilder.clearNodeScope(root);
        scopeOpen = false;
      } else {
        treeBuilder.popNode();
      }
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      if (error instanceof ParseException) {
        throw (ParseException) error;
      }
      throw (Error) error;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
  }

  public final StepNode parsePath() throws ParseException {
    StepNode root = (StepNode) QueryParser.createNode(0);
    treeBuilder.openNodeScope(root);
    boolean scopeOpen = true;
    try {
      // Wraps either a step list, kinds 22 or 5, or a literal, kinds 8, 17 or 18, in a kind 0 node
      // and returns this wrapper rather than the inner node.
      switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
        case 22:
        case 5: {
          this.parseStepList();
          break;
        }
        case 8:
        case 17:
        case 18: {
          this.parseLiteralValue();
          break;
        }
        default: {
          this.errorPositions[9] = this.tokenIndex;
          this.consumeToken(-1);
          throw new ParseException();
        }
      }
      treeBuilder.closeNodeScope(root, true);
      scopeOpen = false;
    } catch (Throwable error) {
      treeBuilder.clearNodeScope(root);
      scopeOpen = false;
      if (error instanceof RuntimeException) {
        throw (RuntimeException) error;
      }
      if (error instanceof ParseException) {
        throw (ParseException) error;
      }
      throw (Error) error;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
    return root;
  }

  public final StepNode parseLiteralValue() throws ParseException {
    Token t = null;
    StepNode root = (StepNode) QueryParser.createNode(7);
    treeBuilder.openNodeScope(root);
    boolean scopeOpen = true;
    try {
      Token stringToken;
      // Kinds 18 and 17 are both parsed as Double, so their images must be numeric; a kind 8 token
      // is taken as a quoted string.
      switch (this.nextKind == -1 ? this.peekKind() : this.nextKind) {
        case 18: {
          t = this.consumeToken(18);
          stringToken = null;
          break;
        }
        case 17: {
          t = this.consumeToken(17);
          stringToken = null;
          break;
        }
        case 8: {
          stringToken = this.consumeToken(8);
          break;
        }
        default: {
          this.errorPositions[10] = this.tokenIndex;
          this.consumeToken(-1);
          throw new ParseException();
        }
      }
      treeBuilder.closeNodeScope(root, true);
      scopeOpen = false;
      // A kind 8 image of four characters, a two-letter word in quotes, gives substring(1, 3),
      // which keeps the middle two characters; an image shorter than two characters makes
      // substring throw StringIndexOutOfBoundsException.
      if (t != null) {
        root.value = new Double(t.image);
      } else if (stringToken != null) {
        // strip the surrounding quotes
        root.value = stringToken.image.substring(1, stringToken.image.length() - 1);
      }
      return root;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
  }

  public final void parseName() throws ParseException {
    StepNode root = (StepNode) QueryParser.createNode(8);
    treeBuilder.openNodeScope(root);
    boolean scopeOpen = true;
    try {
      // A name step is exactly one kind 22 token, and its image becomes the node's value, which
      // StepNode.evaluate uses as the lookup key.
      Token t = this.consumeToken(22);
      treeBuilder.closeNodeScope(root, true);
      scopeOpen = false;
      root.value = t.image;
    } finally {
      if (scopeOpen) {
        treeBuilder.closeNodeScope(root, true);
      }
    }
  }

  private static void initTokenFlags() {
    // Eleven entries, one per errorPositions slot; generateParseError tests bits 0 to 31 of each
    // matching entry.
    tokenFlags = new int[]{4194336, 4128, 4128, 13009184, 8192, 16384, 32768, 12976416, 65536, 4587808, 393472};
  }

  static {
    // Runs once at class load, so the table exists before any parser can report an error.
    QueryParser.initTokenFlags();
  }

  private Token consumeToken(int kind) throws ParseException {
    Token oldToken = this.currentToken;
    // Reuses a token already fetched by peekKind when one is linked, otherwise fetches one and
    // links it as currentToken.next, so a peeked token is never read twice.
    this.currentToken = this.currentToken.next != null ? this.currentToken.next : (this.currentToken.next = this.tokenManager.getNextToken());
    this.nextKind = -1;
    // On a mismatch currentToken is restored, so the error refers to the last matched token. The
    // default branches pass kind -1, which leaves failedKind adding nothing, so the expected set
    // comes only from errorPositions.
    if (this.currentToken.kind != kind) {
      this.currentToken = oldToken;
      this.failedKind = kind;
      throw this.generateParseError();
    }
    ++this.tokenIndex;
    return this.currentToken;
  }

  // kind of the upcoming token, fetched from the token manager when not yet read
  private int peekKind() {
    // currentToken does not advance here; the fetched token is linked as currentToken.next so the
    // following consumeToken takes it.
    this.nextToken = this.currentToken.next;
    if (this.nextToken == null) {
      return this.nextKind = (this.currentToken.next = this.tokenManager.getNextToken()).kind;
    }
    return this.nextKind = this.nextToken.kind;
  }

  public ParseException generateParseError() {
    this.expectedSequences.clear();
    // One flag per token kind, 0 to 24, so each kind is reported once even when several choice
    // points name it.
    boolean[] expected = new boolean[25];
    if (this.failedKind >= 0) {
      expected[this.failedKind] = true;
      this.failedKind = -1;
    }
    // collect the token kinds expected at every choice point reached at the current position
    for (int i = 0; i < 11; ++i) {
      // If parseAnd finished its loop at tokenIndex 3 and consumeToken(6) then failed at
      // tokenIndex 3, slot 4 matches and its bits join kind 6 in the expected set.
      if (this.errorPositions[i] != this.tokenIndex) continue;
      for (int j = 0; j < 32; ++j) {
        if ((tokenFlags[i] & 1 << j) == 0) continue;
        expected[j] = true;
      }
    }
    // Each expected kind becomes its own one-element sequence, in ascending kind order.
    for (int i = 0; i < 25; ++i) {
      if (!expected[i]) continue;
      this.expectedEntry = new int[1];
      this.expectedEntry[0] = i;
      this.expectedSequences.add(this.expectedEntry);
    }
    int[][] sequences = new int[this.expectedSequences.size()][];
    for (int i = 0; i < this.expectedSequences.size(); ++i) {
      sequences[i] = this.expectedSequences.get(i);
    }
    // currentToken is the last matched token here, and tokenImage comes from one of the
    // implemented interfaces, since this class does not declare it.
    return new ParseException(this.currentToken, sequences, tokenImage);
  }
}
