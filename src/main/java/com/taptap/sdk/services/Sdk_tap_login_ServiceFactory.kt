package com.taptap.sdk.services

import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.login.internal.LoginServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager

public class Sdk_tap_login_ServiceFactory {
    /** A new map on every call: the login service and its one implementation. */
    public fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
        val result = LinkedHashMap<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>>()
        result.put(LoginService::class.java, (result.getOrPut(LoginService::class.java) { emptySet() } + LoginServiceImpl::class.java))
        return result
    }
}
