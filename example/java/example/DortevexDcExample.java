/*
 * Installs a package with a launcher activity in Robolectric's package manager and attaches the dc
 * plug-in. It then calls canLaunch for that component and for one never installed, and
 * launchActivity with an auth code. Each redirectUrl carries a package and a class joined by a
 * comma. The intent the plug-in starts is taken from the application's queue of started activities
 * and printed with its component and authCode extra.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import com.dortevex.dortevex_dc.DortevexDcPlugin;
import org.junit.Test;

/** dortevex_dc (canLaunch, launchActivity), attached through the v2 embedding as Flutter attaches it. */
public class DortevexDcExample extends Host {
    public static final ComponentName READER = new ComponentName("com.example.reader", "com.example.reader.AuthActivity");

    /** The host's part: a package installed with a launcher activity. */
    public static void installLauncher(android.content.Context context, ComponentName component) {
        // Both steps are needed: addActivityIfNotPresent registers the activity, and the
        // MAIN/LAUNCHER filter is what lets intent queries for launchers match it.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, launcher);
    }

    @Test
    public void dortevexDc() throws Exception {
        installLauncher(activity, READER);
        attach(new DortevexDcPlugin());
        call("dortevex_dc", "canLaunch", map("redirectUrl", "com.example.reader,com.example.reader.AuthActivity"));
        call("dortevex_dc", "canLaunch", map("redirectUrl", "com.example.absent,com.example.absent.Main"));
        call("dortevex_dc", "launchActivity", map("redirectUrl", "com.example.reader,com.example.reader.AuthActivity", "authCode", "A1B2"));
        // getNextStartedActivity returns the oldest start not yet taken, here the one made by
        // launchActivity, or null if nothing was started.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        System.out.println("   started " + started.getComponent().flattenToString() + " authCode=" + started.getStringExtra("authCode"));
    }
}
