package org.a.e;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * 对给定子树执行一次深度优先的按顺序遍历，并选出所有与指定估值器{@link Evaluator}匹配的元素。
 */
public final class Collector {
	/**
	   * 沿着给定<var>root</var>的子树，用<var>evaluator</var>测试每个元素。
@param evaluator Evaluator to test elements against
测试要素的估值器
@param root root of tree to descend
下行的树根
@return list of matching elements; empty if none
匹配元素的列表；没有匹配时为空
	   */
	  public static Elements collect(Evaluator evaluator, Element root) {
	    // Filled in head() in the order NodeTraversor visits nodes, so parents come before their
	    // descendants.
	    Elements elements = new Elements();
	    // The root itself is tested, and matches are collected in document order because NodeTraversor calls
	    // the visitor's head before moving into a node's children.
	    NodeTraversor.traverse(new Accumulator(root, elements, evaluator), root);
	    // The list is empty, never null, when nothing matches.
	    return elements;
	  }
	  
	  /**
	   * Visitor that appends each element passing eval to the caller's list.
	   */
	  static final class Accumulator implements NodeVisitor {
		  // 遍历的根元素
		  private final Element root;
		  // 收集到的匹配元素
		  private final Elements elements;
		  // 用来测试元素的估值器
		  private final Evaluator eval;

	    Accumulator(Element root, Elements collected, Evaluator eval) {
	      this.root = root;
	      this.elements = collected;
	      this.eval = eval;
	    }

	   @Override
public final void head(Node node, int depth) {
			// Only Element nodes are tested; other nodes are skipped, but NodeTraversor still walks their children.
			if (node instanceof Element) {
				Element el = (Element) node;
				// NodeTraversor calls head once per node, so each matching element is added
				// exactly once.
				if (eval.matches(el))elements.add(el);
			}
		}

		@Override
		public final void tail(Node node, int depth) {
		}
	  }
}
