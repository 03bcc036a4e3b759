package com.meltebex.winterwhisper.example;

import android.app.Activity;
import android.os.Bundle;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.initializer.api.model.RegionType;
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions;
import com.tds.themis.PreEngineered;

import java.util.List;

/**
 * The host game's Activity, doing what the game does at start: it chooses its engine command line,
 * then inits the SDK with the compliance options, registers a callback that prints each result,
 * and starts the anti-addiction flow for its player.
 */
public class GameActivity extends Activity {
    public static final String CLIENT_ID = "winterwhisper-client";
    public static final String ENGINE_COMMAND_LINE = "-screen-fullscreen 1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("[game] engine command line: " + new PreEngineered(this).ChooseEngine(ENGINE_COMMAND_LINE));
        TapTapSdk.init(this, new TapTapSdkOptions(CLIENT_ID, "", RegionType.CN,
                List.of(new TapTapComplianceOptions(true, true))));
        TapTapCompliance.registerComplianceCallback((code, extra) ->
                System.out.println("[callback] code=" + code + " extra=" + extra));
        TapTapCompliance.startup(this, getIntent().getStringExtra("user_id"));
    }
}
