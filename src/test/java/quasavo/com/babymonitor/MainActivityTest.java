/*
 * Starts MainActivity under Robolectric once per role. After each pick it checks which fragment
 * holds the container and that a view from that screen exists.
 */
package quasavo.com.babymonitor;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import quasavo.com.babymonitor.child.ChildFragment;
import quasavo.com.babymonitor.parent.ParentFragment;
import quasavo.com.babymonitor.parent.ParentWiFiDirectListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachRoleOpensItsScreen() {
        MainActivity parent = Robolectric.setupActivity(MainActivity.class);
        parent.findViewById(R.id.buttonRoleParent).performClick();
        // The fragment transaction is committed but not run until the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The screen found is the Wi-Fi Direct list, together with the parent's monitor toggle,
        // not the ParentFragment object that the activity added.
        assertTrue(parent.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ParentWiFiDirectListFragment);
        assertNotNull(parent.findViewById(R.id.toggleButtonParentMonitorStartStop));

        // Each activity hides its choice after one pick, so a second activity is built for the
        // child. Its controller is kept so the lifecycle can be driven to destroy.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity child = controller.get();
        child.findViewById(R.id.buttonRoleChild).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(child.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChildFragment);
        assertNotNull(child.findViewById(R.id.textClientStatus));
        // the child's screen stops its microphone as it goes
        controller.pause().stop().destroy();
    }
}
