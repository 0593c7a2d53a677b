/*
 * Response model that adds a single text string to the base code.
 */
package top.answer.assistant.model.response;

public final class TextResult extends BaseResult {
    public String text;
}
