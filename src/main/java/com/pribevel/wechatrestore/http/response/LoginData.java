package com.pribevel.wechatrestore.http.response;

/**
 * What a login answer carries: the user and the session token the server issued.
 */
public class LoginData {
    private final String username;
    private final String token;

    public LoginData(String username, String token) {
        this.username = username;
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public String getToken() {
        return token;
    }
}
