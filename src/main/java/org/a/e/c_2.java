package org.a.e;

import org.jsoup.nodes.Element;

/**
 * 用于选择元素的估值类。
 */
public abstract class c_2{
	protected c_2() {
	}
	/**
	  * 测试给定元素是否与该估值器相符。
@param element tested element
测试的元素
@return 如果元素与估值器相符则为true
	  */
	  public abstract boolean a(Element element);
	  /**
	  * 通过ID选取元素的估值器。
     */
    public final static class b_2 extends c_2 {
      // 要匹配的id
    	private String a;
      public b_2(String id) {
        this.a = id;
      }
      @Override
      public final boolean a(Element element) {
        // Calling equals on the stored id lets an element with a null id simply not match; a null
        // id given to the constructor throws here.
        return a.equals(element.id());
      }

      @Override
      public final String toString() {
        // Renders as an id selector, e.g. "main" gives "#main".
        return String.format("#%s", a);
      }
    }
    
    /**
     * 通过类选择元素的估值器。
     */
    public final static class a_2 extends c_2 {
    	// 要匹配的类名
    	private String a;
    	public a_2(String className) {this.a = className;}
		@Override
		public final boolean a(Element element) {
			return element.hasClass(a);
		}
		   @Override public final String toString() {
		      return String.format(".%s", a);
		    }
    }
}
