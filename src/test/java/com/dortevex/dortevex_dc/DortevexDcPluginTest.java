/*
 * Checks the dortevex_dc channel, where redirectUrl is a package and an activity class joined by a
 * comma. canLaunch answers whether that package has a launch intent, through both attach and
 * registerWith, and launchActivity starts the component with authCode as an extra.
 */
package com.dortevex.dortevex_dc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import example.DortevexDcExample;
import example.Host;
import org.junit.Test;

public class DortevexDcPluginTest extends Host {
    static final String READER = "com.example.reader,com.example.reader.AuthActivity";

    @Test
    public void canLaunchThroughTheEngineAndTheRegistrar() {
        DortevexDcExample.installLauncher(activity, DortevexDcExample.READER);
        attach(new DortevexDcPlugin());
        assertEquals(true, call("dortevex_dc", "canLaunch", map("redirectUrl", READER)).value);
        DortevexDcPlugin.registerWith(registrar());
        assertEquals(true, call("dortevex_dc", "canLaunch", map("redirectUrl", READER)).value);
    }

    @Test
    public void packageWithoutLaunchIntentCannotLaunch() {
        attach(new DortevexDcPlugin());
        // With no launcher installed for the package, the answer is false.
        assertEquals(false, call("dortevex_dc", "canLaunch", map("redirectUrl", READER)).value);
    }

    @Test
    public void launchActivityStartsTheComponentWithTheAuthCode() {
        attach(new DortevexDcPlugin());
        // Starting the component needs no installed launcher here.
        assertEquals(true, call("dortevex_dc", "launchActivity", map("redirectUrl", READER, "authCode", "A1B2")).value);
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(DortevexDcExample.READER, started.getComponent());
        assertEquals("A1B2", started.getStringExtra("authCode"));
    }
}
