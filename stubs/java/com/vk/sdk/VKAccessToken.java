// Stand-in for the VK SDK's VKAccessToken: the token of the stand-in's signed-in VK identity (see VKSdk).
package com.vk.sdk;

public class VKAccessToken {

    public final String accessToken;
    public final String userId;
    public final String email;

    VKAccessToken(String userId, String email) {
        this.userId = userId;
        this.email = email;
        this.accessToken = "standin-vk-token-" + userId;
    }

    public static VKAccessToken currentToken() {
        return VKSdk.currentToken();
    }
}
