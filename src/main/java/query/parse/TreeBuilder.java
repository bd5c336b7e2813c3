package query.parse;

import java.util.ArrayList;
import java.util.List;

/**
 * Node stack of the parser. A rule opens a scope for its node; closing the scope makes every node
 * pushed since the opening a child of that node, then pushes the node itself.
 */
public class TreeBuilder {

  private final List<Node> nodes = new ArrayList<Node>();
  // stack sizes at each open scope, the innermost last
  private final List<Integer> marks = new ArrayList<Integer>();
  private int mark;

  public void openNodeScope(Node node) {
    marks.add(mark);
    mark = nodes.size();
  }

  public void closeNodeScope(Node node, boolean condition) {
    if (!condition) {
      mark = marks.remove(marks.size() - 1);
      return;
    }
    int arity = nodes.size() - mark;
    mark = marks.remove(marks.size() - 1);
    while (arity-- > 0) {
      Node child = popNode();
      child.setParent(node);
      node.addChild(child, arity);
    }
    nodes.add(node);
  }

  /** Drops the nodes pushed since the scope of node was opened, and closes that scope. */
  public void clearNodeScope(Node node) {
    while (nodes.size() > mark) {
      popNode();
    }
    mark = marks.remove(marks.size() - 1);
  }

  public Node popNode() {
    if (nodes.size() - 1 < mark) {
      mark = marks.remove(marks.size() - 1);
    }
    return nodes.remove(nodes.size() - 1);
  }
}
