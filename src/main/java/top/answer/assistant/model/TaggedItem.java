package top.answer.assistant.model;

/**
 * One text entry with its position tag, both kept as strings.
 */
public final class TaggedItem {
    @com.a.b.a.c_2(a = "item")
    public String item;
    @com.a.b.a.c_2(a = "pos")
    public String position;
}
