/*
 * Gson model of one day's entry: its day and time strings, plus the list of app prizes under the
 * data key.
 */
package top.answer.assistant.model;

import java.util.List;

public final class DayEntry {
    @com.google.gson.annotations.SerializedName("day")
    public String day;
    @com.google.gson.annotations.SerializedName("time")
    public String time;
    @com.google.gson.annotations.SerializedName("data")
    public List<AppPrize> data;
}
