package top.answer.assistant.model;

/**
 * Holds a single access token string and nothing else.
 */
public class TokenInfo {
    @com.a.b.a.c_2(a = "access_token")
    public String accessToken;
}
