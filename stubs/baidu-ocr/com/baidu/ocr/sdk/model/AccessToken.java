// Stand-in for Baidu's Android OCR SDK (see com.baidu.ocr.sdk.OCR): the sign-in's token.
package com.baidu.ocr.sdk.model;

public class AccessToken {
    private final String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
