/*
 * Shows the parent's settings screen. Each spinner starts at the stored position and reports
 * changes to onItemSelected. That method writes the chosen position into SharedMemory and saves it
 * through SharedPreferencesWrapper, so the position itself is the stored value. The long-mode and
 * change-child buttons pop this screen and pass an action string to the target fragment through
 * onActivityResult. The close button only pops the screen.
 */
package quasavo.com.babymonitor.parent;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import quasavo.com.babymonitor.R;
import quasavo.com.babymonitor.util.BaseFragment;
import quasavo.com.babymonitor.util.SharedMemory;
import quasavo.com.babymonitor.util.SharedPreferencesWrapper;

/**
 * Detect level, detect time and alarm type, each the position of its choice; long monitoring mode
 * and the change of the child's phone go back to the target fragment.
 */
public class ParentSettingFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parent_setting, container, false);
        final SharedMemory memory = SharedMemory.getInstance();

        // Each value is a spinner position, so the order of items in each spinner's entries
        // decides what a stored number means.
        initialSpinner(view, R.id.spinnerDetectLevel, memory.getDetectLevel());
        initialSpinner(view, R.id.spinnerDetectTime, memory.getDetectTime());
        initialSpinner(view, R.id.spinnerAlarmType, memory.getAlarmType());

        view.findViewById(R.id.buttonLongMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set in SharedMemory before the target is told, so the target can
                // read it when the "ChangeLongMode" result arrives.
                memory.setIsLongTimeMode(true);
                closeWithResult("ChangeLongMode");
            }
        });
        view.findViewById(R.id.buttonChangeChild).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeWithResult("NextWiFiDirectList");
            }
        });
        view.findViewById(R.id.buttonSettingClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    private void initialSpinner(View view, int id, int position) {
        Spinner spinner = (Spinner) view.findViewById(id);
        spinner.setSelection(position);
        spinner.setOnItemSelectedListener(this);
    }

    /**
     * Keeps the choice in SharedMemory and saves it.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        SharedPreferencesWrapper preferences = SharedPreferencesWrapper.getInstance();
        // All three spinners share this listener, so the id of the reporting spinner selects the
        // setting. A spinner with another id changes nothing.
        switch (parent.getId()) {
            case R.id.spinnerDetectLevel:
                SharedMemory.getInstance().setDetectLevel(position);
                preferences.saveDetectLevel(position);
                break;
            case R.id.spinnerDetectTime:
                SharedMemory.getInstance().setDetectTime(position);
                preferences.saveDetectTime(position);
                break;
            case R.id.spinnerAlarmType:
                SharedMemory.getInstance().setAlarmType(position);
                preferences.saveAlarmType(position);
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * The list opened for "NextWiFiDirectList" goes on the back stack after this screen leaves it.
     */
    private void closeWithResult(String action) {
        getFragmentManager().popBackStack();
        // The opener must have set a target fragment; getTargetFragment returns null otherwise.
        // The result comes straight through a call, with RESULT_OK and the action held in the
        // intent.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, new Intent(action));
    }
}
