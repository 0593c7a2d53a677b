/*
 * Base response model holding the numeric code shared by the result subclasses.
 */
package top.answer.assistant.model.response;

public class BaseResult {
    public int code;
}
