/*
 * Checks that the launcher entry starts MainActivity and that the activity registers and
 * unregisters itself as the host BleBridge uses. launch is shared with BleBridgeTest, which needs
 * a running host.
 */
package com.garlalor.divestudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the activity that the manifest's launcher entry names, as Android does. */
    static ActivityController<? extends android.app.Activity> launch() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The class comes from the launcher intent instead of being named directly, so a manifest
        // pointing elsewhere fails the identity check below.
        Class<? extends android.app.Activity> cls = Class.forName(launcher.getComponent().getClassName())
                .asSubclass(android.app.Activity.class);
        return Robolectric.buildActivity(cls, launcher).setup();
    }

    @Test
    public void launcherStartsMainActivityAsTheBridgeHost() throws Exception {
        ActivityController<? extends android.app.Activity> started = launch();
        assertSame(started.get(), MainActivity.getInstance());
        assertEquals("Dive Studio", started.get().getTitle().toString());
        assertEquals("Dive Studio", started.get().getString(R.string.app_name));

        started.destroy();
        assertNull(MainActivity.getInstance());
        // With no host left, the bridge is expected to report Bluetooth off and permissions
        // missing, not to throw.
        assertFalse(BleBridge.isBluetoothOn());
        assertFalse(BleBridge.hasPermissions());
    }
}
