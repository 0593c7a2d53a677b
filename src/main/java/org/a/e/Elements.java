package org.a.e;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

/**
 * A list of {@link Element}s.
列表{@link Element}。
@see Collector
@see Element
 */
public final class Elements extends ArrayList<Element> {
	/**
	   * Creates a new, empty collection.
创建一个新的空集合。
	   */
	  public Elements() {
	  }

	  /**
	   * Creates a new, empty collection, with the specified initial capacity.
使用指定的初始容量创建一个新的空集合。
	   * @param initialCapacity initial capacity of the list
列表的初始容量
	   */
	  private Elements(int initialCapacity) {
	    // Only clone() uses this, to preset the copy's capacity to the source's size.
	    super(initialCapacity);
	  }

	  /**
	   * Creates a new collection containing the elements of the specified list.
创建包含指定列表中元素的新集合。
	   * @param elements the list whose elements are placed into this collection
要放入此集合的元素列表
	   */
	  public Elements(List<Element> elements) {
	    // ArrayList copies the entries here, so later adds or removes on either list don't reach
	    // the other.
	    super(elements);
	  }
	  
  
  /**
   * Get the first element in this collection.
获取此集合中的第一个元素。
   * @return the first element, or {@code null}.
第一个元素，或{@code null}。
   */
  public final Element first() {
    // An empty list returns null here instead of letting get(0) throw.
    return isEmpty() ? null : get(0);
  }

  /**
   * Built with a constructor rather than super.clone(), so the result is always a new Elements
   * whose entries are new objects.
   */
  @Override
  public final Object clone() {
    // The clone holds what clone() returns for each entry, in the same order, with capacity preset to
    // the current size.
    Elements clone = new Elements(size());
    for (Element e : this)
      clone.add(e.clone());
    return clone;
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder();
    for (Element el : this) {
    	// A newline is placed only between entries, so an empty list gives "" and there is never a
    	// trailing newline.
    	if (sb.length() != 0) sb.append("\n");
    	// Each entry is rendered with its own tags, e.g. two paragraphs give "<p>a</p>\n<p>b</p>".
    	sb.append(el.outerHtml());
    }
    return sb.toString();
  }
}
