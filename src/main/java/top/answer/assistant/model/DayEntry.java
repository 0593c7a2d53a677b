package top.answer.assistant.model;

import java.util.List;

/**
 * A day and a time string, with the app prizes listed under them.
 */
public final class DayEntry {
    @com.a.b.a.c_2(a = "day")
    public String day;
    @com.a.b.a.c_2(a = "time")
    public String time;
    @com.a.b.a.c_2(a = "data")
    public List<AppPrize> data;
}
