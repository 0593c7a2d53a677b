package top.answer.assistant.remote;

import com.google.gson.JsonObject;

/**
 * The config last fetched from the config host (c.json), or null before the first fetch.
 */
public final class AppConfig {
    public static volatile JsonObject config;

    /**
     * How many pending ids are uploaded in one batch: the config's batch_size, 10 without one.
     */
    public static int batchSize() {
        // Reads the volatile field once, so the check and the read see the same object.
        JsonObject c = config;
        try {
            // A value that isn't a number throws and falls through to 10.
            if (c != null && c.has("batch_size")) return c.get("batch_size").getAsInt();
        } catch (Exception ignored) {
        }
        return 10;
    }
}
