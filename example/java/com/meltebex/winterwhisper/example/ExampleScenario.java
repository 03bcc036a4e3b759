/*
 * Drives one full run of the compliance flow inside Robolectric. run() turns the example.args
 * property into the args map, starts a ComplianceServer whose clock is an AtomicLong the scenario
 * can move, and publishes the server's address in the tapsdk.compliance.server property before
 * anything talks to it. It then sets up the crash reporter and the launcher service, builds
 * GameActivity (whose onCreate starts the flow), and answers dialogs in playDialogs until a
 * compliance result has arrived or a reminder has to stay open. For minors with time left it moves
 * the server clock and the main looper forward together by 120 s, then optionally pays, queries
 * the engine bridge, reports a custom exception and exits. The args map, the seen set and the
 * activity field are shared by these steps, so args must be filled before arg() is used, and
 * activity must be set before playDialogs, newDialogView or pay run.
 */
package com.meltebex.winterwhisper.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.taptap.sdk.compliance.R;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.bean.CheckPaymentResult;
import com.taptap.sdk.compliance.internal.enginebridge.BridgeComplianceServiceImpl;
import com.taptap.sdk.compliance.server.ComplianceServer;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.launcher.CloudGameLauncherService;
import com.tds.themis.Themis;
import com.tds.themis.ThemisCallBack;
import com.tds.themis.ThemisProvider;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kotlinx.serialization.json.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part, run by ExampleMain under Robolectric: starts the stand-ins from stubs/, starts
 * the game's Activity, plays the player's part in the SDK's dialogs as the arguments say, and prints
 * what the SDK did. Not a test: Surefire does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleScenario {
    /**
     * Parsed key=value arguments; a key given twice keeps its last value.
     */
    private final Map<String, String> args = new HashMap<>();
    /**
     * Dialog fragments already looked at, so newDialogView reports each fragment at most once
     * across playDialogs and pay.
     */
    private final Set<Fragment> seen = new HashSet<>();
    /**
     * Set in run() before playDialogs and pay, which read its fragment manager and started
     * intents.
     */
    private GameActivity activity;

    @Test
    public void run() throws Exception {
        // Splits on single spaces; with no property the only token is an empty string, which has
        // no '=' and is skipped. The value is everything after the first '=', so "name=a=b" stores
        // key "name" with value "a=b".
        for (String arg : System.getProperty("example.args", "").split(" ")) {
            if (arg.contains("=")) args.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        }
        ComplianceServer server = new ComplianceServer();
        // Daily minor allowance in seconds, 3600 by default; a non-numeric value throws
        // NumberFormatException and ends the run.
        server.setMinorDailySeconds(Integer.parseInt(arg("allowance", "3600")));
        // The server reads time from this counter rather than the wall clock, so the scenario can
        // move it forward without waiting.
        AtomicLong clock = new AtomicLong(System.currentTimeMillis());
        server.setClockMillis(clock::get);
        // netApi reads this property at each request, so it must be set before the activity starts
        // the flow.
        System.setProperty("tapsdk.compliance.server", server.start());
        try {
            // Both run before the activity is built, because setup() runs onCreate, which inits
            // the SDK and starts the flow at once.
            startThemis();
            startLauncher(server);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                    .putExtra("user_id", arg("user", "player-1"));
            ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent);
            // setup() drives create, start and resume; onCreate calls TapTapCompliance.startup, so
            // the first requests are already queued here.
            activity = controller.setup().get();
            playDialogs();
            say("remaining time " + TapTapCompliance.getRemainingTime() + " s, age range "
                    + TapTapCompliance.getAgeRange() + ", token '" + TapTapCompliance.getCurrentAccessToken() + "'");
            // Only a minor with time left is timed. The server clock and the looper's clock are
            // advanced by the same 120 s, so the delayed heartbeat messages fire and the server
            // sees the same elapsed time.
            if (TapTapCompliance.getRemainingTime() > 0 && TapTapCompliance.getAgeRange() < 18) {
                clock.addAndGet(120_000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
                settle();
                say("after 120 s of play: remaining time " + TapTapCompliance.getRemainingTime() + " s");
            }
            // Runs only when a "pay" argument is given; its value is an amount in fen.
            if (args.containsKey("pay")) pay(Integer.parseInt(args.get("pay")), server);
            bridge();
            Themis.ReportCustomException("compliance", "example finished", "age range " + TapTapCompliance.getAgeRange(), false);
            // settle afterwards lets the results posted by exit reach the main thread before the
            // server stops.
            TapTapCompliance.exit();
            settle();
        } finally {
            // The server is stopped even when a step throws, so its listener does not outlive the
            // run.
            server.stop();
        }
    }

    private String arg(String key, String fallback) {
        return args.getOrDefault(key, fallback);
    }

    private static void say(String line) {
        System.out.println("[game] " + line);
    }

    /** Runs the main looper until the SDK's requests have come back. */
    private void settle() throws InterruptedException {
        // Thirty rounds of about 20 ms each, roughly 600 ms in total. idle() runs only tasks
        // already due and does not move the looper clock, while the sleep gives IO-thread requests
        // time to answer and post back to the main thread.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Answers each SDK dialog as it appears, until none is left open. */
    @SuppressWarnings("unchecked")
    private void playDialogs() throws Exception {
        // An array so the lambda can write to it; any compliance result, whatever its code, sets
        // it.
        boolean[] result = {false};
        TapTapCompliance.registerComplianceCallback((code, extra) -> result[0] = true);
        // At most 40 rounds; if no result arrives by then, the method returns without reporting
        // it.
        for (int round = 0; round < 40; round++) {
            settle();
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // handled once.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                // What the system does on a device: start the SDK's login activity.
                say("activity started: " + started.getComponent().getShortClassName());
                // setup() runs the started activity's lifecycle as the system would; the cast
                // trusts that the component names an Activity.
                Robolectric.buildActivity((Class<Activity>) Class.forName(started.getComponent().getClassName()), started).setup();
            }
            View dialog = newDialogView();
            if (dialog == null) {
                // The flow is treated as finished only when a result has arrived, no activity was
                // started and no new dialog appeared in this round.
                if (result[0] && started == null) return;
                continue;
            }
            // The authorization dialog is recognised by its agree button. auth=taptap clicks
            // agree; any other value, including the default "manual", clicks the disagree button
            // to enter the name by hand.
            if (dialog.findViewById(R.id.tv_agree_use_button) != null) {
                boolean manual = !"taptap".equals(arg("auth", "manual"));
                say(manual ? "player enters the real name by hand" : "player agrees to TapTap authorization");
                dialog.findViewById(manual ? R.id.tv_disagree_use_button : R.id.tv_agree_use_button).performClick();
            } else if (dialog.findViewById(R.id.et_user_real_name) != null) {
                ((EditText) dialog.findViewById(R.id.et_user_real_name)).setText(arg("name", ""));
                ((EditText) dialog.findViewById(R.id.et_user_identification)).setText(arg("id", ""));
                dialog.findViewById(R.id.tv_function_button).performClick();
                settle();
                String toast = ShadowToast.getTextOfLatestToast();
                say("toast: " + toast);
                // Any toast other than this exact success text counts as a rejected submission, so
                // the dialog is closed.
                if (!"提交成功".equals(toast)) {
                    say("player closes the real-name dialog");
                    dialog.findViewById(R.id.iv_close).performClick();
                }
            } else {
                TextView tips = dialog.findViewById(R.id.tv_limit_tips);
                TextView button = dialog.findViewById(R.id.tv_function_button);
                say("  " + tips.getText() + " [" + button.getText() + "]");
                // A visible switch-account button marks a reminder the player stays on, so the
                // loop ends without clicking.
                if (dialog.findViewById(R.id.tv_switch_account_button).getVisibility() == View.VISIBLE) {
                    return; // the exit or waiting reminder: the player stays on it
                }
                // Every other reminder is passed by its function button.
                button.performClick();
            }
        }
    }

    /** The root view of a dialog shown since the last look, or null. */
    private View newDialogView() {
        // seen.add runs before the loading check, so a loading dialog is marked as seen and never
        // reconsidered. Only fragments that already have a view count.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && fragment.getView() != null && seen.add(fragment)
                    && fragment.getView().findViewById(R.id.iv_toast_loading) == null) {
                TextView title = fragment.getView().findViewById(R.id.tv_title);
                say("dialog shown: " + fragment.getClass().getSimpleName() + " \"" + title.getText() + "\"");
                return fragment.getView();
            }
        }
        return null;
    }

    private void pay(int amount, ComplianceServer server) throws InterruptedException {
        // submitPayment is called only after a check whose status is true; a refused or failed
        // check submits nothing.
        TapTapCompliance.checkPaymentLimit(activity, amount, new TapTapCallback<CheckPaymentResult>() {
            @Override
            public void onSuccess(CheckPaymentResult result) {
                say("payment of " + amount + " fen allowed: " + result.getStatus() + " " + result.getDescription());
                if (result.getStatus()) {
                    TapTapCompliance.submitPayment(amount, new TapTapCallback<JsonElement>() {
                        @Override
                        public void onSuccess(JsonElement ignored) {
                            say("payment submitted");
                        }

                        @Override
                        public void onFail(TapTapException exception) {
                            say("payment submit failed: " + exception.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onFail(TapTapException exception) {
                say("payment check failed: " + exception.getMessage());
            }
        });
        // settle lets the check answer and any refusal dialog appear before newDialogView looks
        // for it.
        settle();
        View dialog = newDialogView();
        if (dialog != null) {
            say("  " + ((TextView) dialog.findViewById(R.id.tv_limit_tips)).getText());
        }
        settle();
        // The month total is read from the server directly, after a second settle, so a submission
        // has had time to land.
        say("month total on the server: " + server.monthTotal(arg("user", "player-1")) + " fen");
    }

    private void bridge() {
        // Each call prints the JSON string its callback receives.
        BridgeComplianceServiceImpl bridge = new BridgeComplianceServiceImpl();
        bridge.getUserAgeRange(json -> say("engine bridge: " + json));
        bridge.getUserRemainTime(json -> say("engine bridge: " + json));
        bridge.getCurrentAccessToken(json -> say("engine bridge: " + json));
    }

    /** The TapTap launcher stand-in, signed in with an account whose real name is on the server. */
    private void startLauncher(ComplianceServer server) {
        // The service is created before the binding is registered, so the binder handed over below
        // already carries kid and mac key.
        CloudGameLauncherService launcher = Robolectric.buildService(CloudGameLauncherService.class).create().get();
        launcher.setKid("kid-" + arg("user", "player-1"));
        launcher.setMacKey("mac-" + arg("user", "player-1"));
        // Only with auth=taptap does the server know this account's real name, which lets the
        // authorization path pass.
        if ("taptap".equals(arg("auth", "manual"))) {
            server.registerTapAccount(launcher.getKid(), arg("name", ""), arg("id", ""));
        }
        // Routes the SDK's bind intent for the launcher package to this service's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.cloud.taptap.gaming.daemon").setPackage("com.cloud.taptap.gaming"),
                new ComponentName("com.cloud.taptap.gaming", CloudGameLauncherService.class.getName()),
                launcher.onBind(null));
    }

    /** The crash reporter, as the game starts it: provider, ABI, native stand-in, callback. */
    private void startThemis() throws Exception {
        // aarch64 hosts get arm64-v8a; every other os.arch gets x86_64.
        RuntimeEnvironment.getApplication().getApplicationInfo().primaryCpuAbi =
                System.getProperty("os.arch").startsWith("aarch64") ? "arm64-v8a" : "x86_64";
        // Attached as the platform attaches an app's own provider: with the Application.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "com.meltebex.winterwhisper.themisprovider";
        // The provider is attached to the Application before initAll runs.
        new ThemisProvider().attachInfo(RuntimeEnvironment.getApplication(), provider);
        File reports = Files.createTempDirectory("themis").toFile();
        // Reports go to a fresh temporary directory on each run.
        Themis.initAll(reports.getPath(), 0, "zh");
        Themis.setCallback(new ThemisCallBack() {
            @Override
            public void onHandleThemisState(int state, String object) {
                say("crash report written: " + object);
            }

            @Override
            public String getExceptionMessage() {
                return "";
            }

            @Override
            public String getExtraMessage() {
                return "user " + arg("user", "player-1");
            }

            @Override
            public String getExtraMessageEx(String params) {
                return "";
            }
        });
    }
}
