/*
 * Response model that adds one app prize and a label string to the base code.
 */
package top.answer.assistant.model.response;

import top.answer.assistant.model.AppPrize;

public final class PrizeResult extends BaseResult {
    public AppPrize prize;
    public String label;
}
