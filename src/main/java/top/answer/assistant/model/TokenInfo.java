/*
 * Gson model of a token response, mapping the key access_token to accessToken.
 */
package top.answer.assistant.model;

public class TokenInfo {
    @com.google.gson.annotations.SerializedName("access_token")
    public String accessToken;
}
