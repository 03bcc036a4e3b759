/*
 * Builds a fresh table that maps the ComplianceService interface class to a set of implementation
 * classes, typed against ServiceManager.Service.
 */
package com.taptap.sdk.services

import com.taptap.sdk.compliance.api.ComplianceService
import com.taptap.sdk.compliance.internal.ComplianceServiceImpl
import com.taptap.sdk.servicemanager.ServiceManager

public class Sdk_tap_compliance_ServiceFactory {
    public fun provide(): Map<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>> {
        // Starts empty on each call, so the getOrPut below finds no entry and yields an empty set,
        // leaving ComplianceServiceImpl as the set's only member.
        val result = LinkedHashMap<Class<out ServiceManager.Service>, Set<Class<out ServiceManager.Service>>>()
        // Maps the service interface to its registered implementations
        result.put(ComplianceService::class.java, (result.getOrPut(ComplianceService::class.java) { emptySet() } + ComplianceServiceImpl::class.java))
        return result
    }
}
