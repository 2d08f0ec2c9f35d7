// Stand-in for the VK SDK's VKError: a failed or cancelled VK call.
package com.vk.sdk.api;

public class VKError {
    public VKError() { }
}
