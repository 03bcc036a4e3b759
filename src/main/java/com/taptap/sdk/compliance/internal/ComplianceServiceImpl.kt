package com.taptap.sdk.compliance.internal

import com.taptap.sdk.compliance.api.ComplianceService

/** Registered by Sdk_tap_compliance_ServiceFactory; ServiceManager creates it on first use. */
class ComplianceServiceImpl : ComplianceService
