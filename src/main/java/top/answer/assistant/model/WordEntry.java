package top.answer.assistant.model;

/**
 * A single recognized text line. OcrResult prints its words field.
 */
public final class WordEntry {
    @com.a.b.a.c_2(a = "words")
    public String words;
}
