package com.dravetra.dto;

import org.apache.commons.lang3.StringUtils;

/**
 * The OAuth token response (access_token, refresh_token, expires_in in seconds).
 */
public class LoginResponse extends BaseResponse {

    String accessToken;
    String refreshToken;
    long expiresIn;

    /**
     * Success means an access token came back.
     */
    @Override
    public boolean isSuccess() {
        return StringUtils.isNotEmpty(accessToken);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }
}
