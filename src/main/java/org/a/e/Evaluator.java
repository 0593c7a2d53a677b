/*
 * Defines an abstract test on a jsoup Element with one matches method, and two final
 * implementations: one compares the element's id with a stored string, the other asks the element
 * whether it carries a stored class name.
 */
package org.a.e;

import org.jsoup.nodes.Element;

/**
 * 用于选择元素的估值类。
 */
public abstract class Evaluator{
	protected Evaluator() {
	}
	/**
	  * 测试给定元素是否与该估值器相符。
@param element tested element
测试的元素
@return 如果元素与估值器相符则为true
	  */
	  public abstract boolean matches(Element element);
	  /**
	  * 通过ID选取元素的估值器。
     */
    public final static class Id extends Evaluator {
      // 要匹配的id
    	private String id;
      public Id(String id) {
        this.id = id;
      }
      @Override
      public final boolean matches(Element element) {
        // Equals is called on the stored id, so the id given to the constructor must not be null.
        return id.equals(element.id());
      }

      @Override
      public final String toString() {
        // Renders the selector form, so an id of main prints as #main.
        return String.format("#%s", id);
      }
    }
    
    /**
     * 通过类选择元素的估值器。
     */
    public final static class Class extends Evaluator {
    	// 要匹配的类名
    	private String className;
    	public Class(String className) {this.className = className;}
		@Override
		public final boolean matches(Element element) {
			return element.hasClass(className);
		}
		   @Override public final String toString() {
		      return String.format(".%s", className);
		    }
    }
}
