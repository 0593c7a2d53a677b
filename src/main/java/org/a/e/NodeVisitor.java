package org.a.e;

import org.jsoup.nodes.Node;

/**
 * Node visitor interface. Provide an implementing class to {@link NodeTraversor} to iterate 
 * through nodes. 
 *节点访问者接口。提供实现类给{@link NodeTraversor}来迭代节点。
 * <p>
 * This interface provides two methods, {@code head} and {@code tail}. {@code head} is called 
 * 这个接口提供了两种方法，{@code head}和{@code tail}。{@code head}在
 * when the node is <b>first</b> seen, and {@code tail} when all of the node's children have 
 节点<b>第一次</b>被看见时调用，{@code tail}在节点的所有子节点都
 * been visited.
 已被访问后调用。
 * </p>
 */
public interface NodeVisitor {
	/**
	   * Callback for when a node is first visited. 在第一次访问节点时回调。
	   * 
	   * @param node the node being visited.
	   * @param depth the depth of the node, relative to the root node. E.g., the root node has depth 0, 
	   * and a child node of that will have depth 1.
	   * 节点被访问的节点。
	   *节点相对于根节点的深度。 例如，根节点的深度为0，其子节点的深度为1。
	   */
	  void head(Node node, int depth);

	  /**
	   * Callback for when a node is last visited, after all of its descendants have been visited.
	   * @param node the node being visited.
	   * @param depth the depth of the node, relative to the root node. E.g., the root node has depth 0, 
	   * and a child node of that will have depth 1.
	   * 在访问节点的所有子节点之后，访问节点的最后一个机会。
	   */
	  void tail(Node node, int depth);
}
