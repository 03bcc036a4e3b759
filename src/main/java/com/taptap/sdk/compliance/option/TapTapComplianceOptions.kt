package com.taptap.sdk.compliance.option

import androidx.annotation.Keep
import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable

@Keep
@Serializable
public class TapTapComplianceOptions(
    /**
     * Whether to display the `Switch Account` button
     */
    public val showSwitchAccount: Boolean = false,
    /**
     * Whether to use the age range
     */
    public val useAgeRange: Boolean = true
) : TapTapSdkBaseOptions {
    override fun toString(): String {
        // Renders the options as JSON. Throws IllegalStateException if the encoder yields null.
        return checkNotNull(TapJson.encodeToString(this))
    }
}
