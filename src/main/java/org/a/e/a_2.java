package org.a.e;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;

/**
 * 对给定子树执行一次深度优先的按顺序遍历，并选出所有与指定估值器{@link c_2}匹配的元素。
 */
public final class a_2 {
	/**
	   * 沿着给定<var>root</var>的子树，用<var>evaluator</var>测试每个元素。
@param evaluator Evaluator to test elements against
测试要素的估值器
@param root root of tree to descend
下行的树根
@return list of matching elements; empty if none
匹配元素的列表；没有匹配时为空
	   */
	  public static b_2 a(c_2 evaluator, Element root) {
	    b_2 elements = new b_2();
	    // The root itself is tested, and matches are collected in document order because d calls
	    // the visitor's a before moving into a node's children.
	    d.a(new a_3(root, elements, evaluator), root);
	    return elements;
	  }
	  
	  static final class a_3 implements e {
		  // 遍历的根元素
		  private final Element a;
		  // 收集到的匹配元素
		  private final b_2 b;
		  // 用来测试元素的估值器
		  private final c_2 c;

	    a_3(Element root, b_2 collected, c_2 eval) {
	      this.a = root;
	      this.b = collected;
	      this.c = eval;
	    }

	   @Override
public final void a(Node node, int depth) {
			// Only Element nodes are tested; other nodes are skipped, but d still walks their children.
			if (node instanceof Element) {
				Element el = (Element) node;
				if (c.a(el))b.add(el);
			}
		}

		@Override
		public final void b(Node node, int depth) {
		}
	  }
}
