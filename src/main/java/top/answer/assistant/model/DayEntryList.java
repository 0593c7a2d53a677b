/*
 * Named list type of day entries, giving Gson a concrete class to deserialize a JSON array into.
 */
package top.answer.assistant.model;

import java.util.ArrayList;

public final class DayEntryList extends ArrayList<DayEntry> {
}
