package com.taptap.sdk.compliance.api

import com.taptap.sdk.servicemanager.ServiceManager

/** The compliance module's service, as registered in ServiceManager. */
interface ComplianceService : ServiceManager.Service
