/*
 * Tests WindowScreenAwakeController on a real Robolectric window. It must set FLAG_KEEP_SCREEN_ON
 * while told to stay awake and clear the flag when told otherwise. After close it must leave the
 * window alone. The awake values come from ScreenAwakeStateMachine.isRunning, so the test also
 * ties two state names to the flag.
 */
package com.talnotia.skazka.android.awake.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.talnotia.skazka.android.awake.ScreenAwakeState;
import com.talnotia.skazka.android.awake.ScreenAwakeStateMachine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WindowScreenAwakeControllerTest {
    @Test
    public void keepsTheScreenOnOnlyWhileAwakeAndNotAfterClose() {
        Window window = Robolectric.buildActivity(Activity.class).setup().get().getWindow();
        WindowScreenAwakeController controller = new WindowScreenAwakeController(window);

        // ON_INFINITE counts as running, so the flag must be set; masking with the flag compares
        // just that one bit.
        controller.setAwake(ScreenAwakeStateMachine.isRunning(ScreenAwakeState.ON_INFINITE));
        assertEquals(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // READY is not running, so the flag must be cleared again.
        controller.setAwake(ScreenAwakeStateMachine.isRunning(ScreenAwakeState.READY));
        assertFalse(keptOn(window));
        controller.setAwake(true);
        // close must clear a flag set just before it, and a later setAwake(true) must leave the
        // flag off.
        controller.close();
        assertFalse(keptOn(window));
        controller.setAwake(true);
        assertFalse(keptOn(window));
        // Checks the state machine again, so ON_INFINITE still counts as running after the
        // controller closed.
        assertTrue(ScreenAwakeStateMachine.isRunning(ScreenAwakeState.ON_INFINITE));
    }

    private static boolean keptOn(Window window) {
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}
