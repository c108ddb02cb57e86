/*
 * The start command's launcher (README "Start"): it does the host's part under Robolectric and no
 * more. Robolectric creates NexusApplication from the manifest; the launcher starts the manifest's
 * launcher activity, or the activity named on the command line with its extras, runs the main
 * looper and the services the app starts, and writes a PNG of the window, drawn with Robolectric's
 * native graphics, to the path it prints. With --sign-in it first types the given account,
 * password and guard code into the home screen's fields and presses its buttons.
 * Arguments: [--sign-in ACCOUNT PASSWORD CODE] [ACTIVITY [KEY=VALUE ...]]; a value is an int, a
 * long with an L suffix, true or false, or else a string. -Dstart.png and -Dstart.seconds set the
 * picture's path and how long the looper runs.
 */
package com.talnotia.skazkanexus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public final class Start {
    private static final Map<String, ServiceController<? extends Service>> SERVICES = new HashMap<>();
    private static int startId;

    public static void main(String[] args) {
        // The test below runs in Robolectric's class loader: the arguments go over as a property.
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(System.getProperty("start.args", "").split("\n")));
        args.removeIf(String::isEmpty);
        // Native graphics load here, on the main thread, before a worker of the app's can be first.
        new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)).drawColor(0);
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(activityClass(launcher.getComponent().getClassName()), launcher)
                .setup().get();
        if (!args.isEmpty() && args.get(0).equals("--sign-in")) {
            signIn((NexusHomeActivity) activity, args.get(1), args.get(2), args.get(3));
            args = args.subList(4, args.size());
        }
        if (!args.isEmpty()) {
            String name = args.get(0).contains(".") ? args.get(0) : app.getPackageName() + "." + args.get(0);
            Intent intent = new Intent(app, activityClass(name));
            for (String extra : args.subList(1, args.size())) putExtra(intent, extra);
            activity = Robolectric.buildActivity(activityClass(name), intent).setup().get();
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 5);
        until(() -> System.currentTimeMillis() > end);
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        Path png = Paths.get(System.getProperty("start.png", "target/start.png")).toAbsolutePath();
        Files.createDirectories(png.getParent());
        try (OutputStream out = new FileOutputStream(png.toFile())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window of " + activity.getLocalClassName() + " written to " + png);
    }

    /**
     * Signs in through the home screen's own fields and buttons, as a person would. When the
     * sign-in asks for approval in the Steam app instead of a code, it presses the button that
     * opens the app and waits for the approval, which a run gives through the stand-in's route.
     */
    public static void signIn(NexusHomeActivity home, String account, String password, String code) {
        until(() -> home.findViewById(R.id.homeStartSteamLogin).isEnabled());
        ((EditText) home.findViewById(R.id.homeSteamAccountName)).setText(account);
        ((EditText) home.findViewById(R.id.homeSteamPassword)).setText(password);
        home.findViewById(R.id.homeStartSteamLogin).performClick();
        View approve = home.findViewById(R.id.homeOpenSteamConfirmation);
        until(() -> home.findViewById(R.id.homeSubmitSteamGuardCode).getVisibility() == View.VISIBLE || approve.isEnabled());
        if (approve.isEnabled()) {
            approve.performClick();
        } else {
            ((EditText) home.findViewById(R.id.homeSteamGuardCode)).setText(code);
            home.findViewById(R.id.homeSubmitSteamGuardCode).performClick();
        }
        until(() -> home.findViewById(R.id.homeAuthPanel).getVisibility() == View.GONE);
    }

    /**
     * Runs the main looper, its clock moved on by the real time that passed as on a device, and the
     * services the app starts (a service that stopped itself is destroyed) until the condition
     * holds; fails after 30 seconds.
     */
    public static void until(BooleanSupplier condition) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + 30_000L;
        long last = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            SERVICES.values().removeIf(running -> shadowOf(running.get()).isStoppedBySelf() && running.destroy() != null);
            for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
                startService(service);
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached in 30 s");
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Delivers the intent to the running service of its class, created first when none runs. */
    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> running = SERVICES.get(name);
        if (running == null) {
            try {
                running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            SERVICES.put(name, running);
        }
        running.withIntent(intent).startCommand(0, ++startId);
    }

    /** Stops the services started so far, as the host does when the app's process ends. */
    public static void stopServices() {
        for (ServiceController<? extends Service> running : SERVICES.values()) running.destroy();
        SERVICES.clear();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(String name) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(name);
    }

    private static void putExtra(Intent intent, String extra) {
        String key = extra.substring(0, extra.indexOf('='));
        String value = extra.substring(extra.indexOf('=') + 1);
        if (value.matches("-?\\d{1,9}")) intent.putExtra(key, Integer.parseInt(value));
        else if (value.matches("-?\\d+L")) intent.putExtra(key, Long.parseLong(value.substring(0, value.length() - 1)));
        else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
        else intent.putExtra(key, value);
    }
}
