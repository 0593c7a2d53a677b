/*
 * Gson model of a list of tagged items, with a filter that returns the text of each item whose
 * position tag is not excluded.
 */
package top.answer.assistant.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemContainer {
    @com.google.gson.annotations.SerializedName("items")
    public List<TaggedItem> items;

    /**
     * 找出所有有效的条目：文本非空，且位置标记不是 c、u、r、xc、p、w
     */
    public final List<String> getValidItems() {
        List<String> list = new ArrayList<>();
        // Returns an empty, non-null list when items is null or empty.
        if (items == null || items.isEmpty()) {
            return list;
        }
        for (TaggedItem item : items) {
            // Keeps an item only if its text is non-empty and its position is none of the six
            // excluded tags; a null position passes. E.g. (x,q), (y,c), (empty,q) yields [x].
            if (!TextUtils.isEmpty(item.item)
                    && !"c".equals(item.position)
                    && !"u".equals(item.position)
                    && !"r".equals(item.position)
                    && !"xc".equals(item.position)
                    && !"p".equals(item.position)
                    && !"w".equals(item.position)) {
                list.add(item.item);
            }
        }

        return list;
    }
}
