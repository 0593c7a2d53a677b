/*
 * Gson model of one OCR recognition line, holding its text under the words key.
 */
package top.answer.assistant.model;

public final class WordEntry {
    @com.google.gson.annotations.SerializedName("words")
    public String words;
}
