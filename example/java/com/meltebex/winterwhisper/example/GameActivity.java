package com.meltebex.winterwhisper.example;

import android.app.Activity;
import android.os.Bundle;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.initializer.api.model.RegionType;
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions;

import java.util.List;

/**
 * The host game's Activity, doing what the game does with the SDK: init with the compliance
 * options, a callback that prints each result, and the anti-addiction startup for its player.
 */
public class GameActivity extends Activity {
    public static final String CLIENT_ID = "winterwhisper-client";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TapTapSdk.init(this, new TapTapSdkOptions(CLIENT_ID, "", RegionType.CN,
                List.of(new TapTapComplianceOptions(true, true))));
        TapTapCompliance.registerComplianceCallback((code, extra) ->
                System.out.println("[callback] code=" + code + " extra=" + extra));
        TapTapCompliance.startup(this, getIntent().getStringExtra("user_id"));
    }
}
