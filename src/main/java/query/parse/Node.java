package query.parse;

/**
 * A node of the tree that TreeBuilder assembles.
 */
public interface Node {

  void setParent(Node parent);

  /** Puts child at position index, growing the child list as needed. */
  void addChild(Node child, int index);
}
