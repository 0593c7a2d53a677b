package top.answer.assistant.net;

import java.nio.ByteBuffer;

import top.answer.assistant.response.Result;

/**
 * Reads the own API's plain answer (a Result table, see src/main/fbs/answer.fbs).
 */
public final class ResponseParser {
    public static Result parse(ByteBuffer buffer) {
        // Reads the table from the buffer's current position, so the buffer must hold the whole
        // answer.
        return Result.getRootAsResult(buffer);
    }
}
