/*
 * Gson model of one prize entry; the JSON key package maps to packageName because package is a
 * Java keyword.
 */
package top.answer.assistant.model;

public final class AppPrize {
    @com.google.gson.annotations.SerializedName("name")
    public String name;
    @com.google.gson.annotations.SerializedName("icon")
    public String icon;
    @com.google.gson.annotations.SerializedName("prize")
    public String prize;
    @com.google.gson.annotations.SerializedName("package")
    public String packageName;
}
