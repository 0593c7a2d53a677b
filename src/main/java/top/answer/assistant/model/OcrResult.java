/*
 * Gson model of an OCR response: the recognized word entries and their count, plus an error code
 * and message. toString and toSummary each flatten it into one line for display or logging.
 */
package top.answer.assistant.model;

import android.support.annotation.NonNull;

import java.util.ArrayList;

/**
 * 百度ocr识别结果
 */

public final class OcrResult {
    @com.google.gson.annotations.SerializedName("words_result_num")
    public int wordsResultNum;
    @com.google.gson.annotations.SerializedName("words_result")
    public ArrayList<WordEntry> wordsResult;

    @com.google.gson.annotations.SerializedName("error_code")
    public int errorCode;
    @com.google.gson.annotations.SerializedName("error_msg")
    public String errorMsg;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BaiduOcrResult{");
        sb.append("wordsResultNum=");
        sb.append(wordsResultNum);
        if (wordsResult != null && !wordsResult.isEmpty()) {
            sb.append(", wordsResult=");
            for (WordEntry e : wordsResult) {
                // Each entry is followed by "| ", the last one included. The error part is added
                // only when errorCode is nonzero.
                sb.append(e.words).append("| ");
            }
        }

        if (errorCode != 0) {
            sb.append("errorCode=");
            sb.append(errorCode);
            sb.append(" errorMsg=");
            sb.append(errorMsg);
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * 把识别结果压缩成一行信息，错误会显示
     */
    @NonNull
    public final String toSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("识别结果为：");
        sb.append(wordsResultNum).append(" ");

        if (wordsResult != null && !wordsResult.isEmpty()) {
            sb.append("[");
            for (WordEntry e : wordsResult) {
                sb.append(e.words).append("||");
            }
            // Replaces the trailing || with the closing bracket, e.g. words A and B give [A||B||
            // and then [A||B]. This runs only after at least one entry was appended, so the last
            // two characters are always the separator.
            sb.replace(sb.length() - 2, sb.length(), "]");
        }

        // Unlike toString, the error fields are always appended here, even when errorCode is 0.
        sb.append(" ").append("errorCode=").append(errorCode)
                .append(" errorMsg=").append(errorMsg);

        return sb.toString();
    }
}
