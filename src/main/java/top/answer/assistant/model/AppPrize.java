package top.answer.assistant.model;

/**
 * One app's name, icon, prize text and package name, all strings.
 */
public final class AppPrize {
    @com.a.b.a.c_2(a = "name")
    public String name;
    @com.a.b.a.c_2(a = "icon")
    public String icon;
    @com.a.b.a.c_2(a = "prize")
    public String prize;
    @com.a.b.a.c_2(a = "package")
    public String packageName;
}
