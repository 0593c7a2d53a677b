package org.a.e;

import org.jsoup.nodes.Node;

/**
 * Depth-first node traversor. Use to iterate through all nodes under and including the 
 * 使用以深度为单位的节点遍历器。用于迭代下面的所有节点和包括节点
 * specified root node. 
用到指定的根节点
 * <p>
 * This implementation does not use recursion, so a deep DOM does not risk blowing the stack.
这个实现不使用递归，所以深层的DOM不会有吹起堆栈的风险。
 * </p>
 */
public final class NodeTraversor {
	 /**
	   * Start a depth-first traverse of the root and all of its descendants.
	   * @param visitor Node visitor.
	   * @param root the root node point to traverse.
	   */
	  public static void traverse(NodeVisitor visitor, Node root) {
	    Node node = root;
	    // The root has depth 0, and each step down adds 1.
	    int depth = 0;

	    while (node != null) {
	      visitor.head(node, depth);
	      if (node.childNodeSize() > 0) {
	        // Children are visited before siblings, which makes the walk depth-first.
	        node = node.childNode(0);
	        depth++;
	      } else {
	        // Climb while the node has no next sibling, closing each one with tail. The depth > 0
	        // check stops the climb at the root, so the walk never leaves the subtree.
	        while (node.nextSibling() == null && depth > 0) {
	          visitor.tail(node, depth);
	          node = node.parentNode();
	          depth--;
	        }
			// Here the node either has a next sibling or is the root. A childless root gets head
			// and tail at depth 0, then the walk ends.
			visitor.tail(node, depth);
			// Stop once the root is closed; moving on with nextSibling() would step outside the subtree.
			if (node == root) {
				break;
			}
			// The sibling keeps the same depth, and its head runs on the next loop.
			node = node.nextSibling();
		}
	}
  }
}
