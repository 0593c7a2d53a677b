/*
 * Response model that adds a list of saved app configurations to the base code.
 */
package top.answer.assistant.model.response;

import java.util.List;

import top.answer.assistant.app.SavedApp;

public final class ConfigListResult extends BaseResult {
    public List<SavedApp> configs;
}
