/*
 * Runs the role choice that starts the app. Settings saved earlier are first loaded into the
 * shared in-memory state. Each of the two buttons then builds its role's fragment and passes it to
 * showRole, which hides the choice and adds the fragment to the container. Only the parent's
 * fragment gets arguments, which hold an AdController. onResume and onPause keep the foreground
 * flag in SharedMemory in step with this activity.
 */
package quasavo.com.babymonitor;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import quasavo.com.babymonitor.child.ChildFragment;
import quasavo.com.babymonitor.parent.ParentFragment;
import quasavo.com.babymonitor.util.AdController;
import quasavo.com.babymonitor.util.SharedMemory;
import quasavo.com.babymonitor.util.SharedPreferencesWrapper;

/**
 * The start: the user picks this phone's role, the parent's or the child's.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // factory gets the application context before getInstance is called on the next line. The
        // three settings are then copied into SharedMemory before either role can be picked,
        // because both role screens read them from there.
        SharedPreferencesWrapper.factory(getApplicationContext());
        SharedPreferencesWrapper preferences = SharedPreferencesWrapper.getInstance();
        SharedMemory.getInstance().setDetectLevel(preferences.loadDetectLevel());
        SharedMemory.getInstance().setDetectTime(preferences.loadDetectTime());
        SharedMemory.getInstance().setAlarmType(preferences.loadAlarmType());

        findViewById(R.id.buttonRoleParent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new ParentFragment();
                Bundle args = new Bundle();
                // The controller travels as a Serializable fragment argument under
                // ParentFragment's own key, so the fragment reads it back under the same key.
                args.putSerializable(ParentFragment.ARG_AD_OBJECT, new AdController());
                fragment.setArguments(args);
                showRole(fragment);
            }
        });
        findViewById(R.id.buttonRoleChild).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRole(new ChildFragment());
            }
        });
    }

    private void showRole(Fragment fragment) {
        // The choice layout is hidden before the add and nothing here shows it again, so one role
        // is picked per activity. The transaction is not added to the back stack.
        findViewById(R.id.layoutRoleChoice).setVisibility(View.GONE);
        getFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedMemory.getInstance().setIsForeground(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedMemory.getInstance().setIsForeground(false);
    }
}
