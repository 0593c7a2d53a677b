/*
 * Gson model of one text item and its position tag, read from the keys item and pos.
 */
package top.answer.assistant.model;

public final class TaggedItem {
    @com.google.gson.annotations.SerializedName("item")
    public String item;
    @com.google.gson.annotations.SerializedName("pos")
    public String position;
}
