package quasavo.com.babymonitor.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;

/**
 * Base of the app's screens. The attached activity is kept in mContext for the subclasses.
 */
public class BaseFragment extends Fragment {
    protected Context mContext;

    /**
     * onAttach(Activity) runs on every API level; onAttach(Context) only from API 23.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        execAttach(activity);
    }

    public void execAttach(Context context) {
        mContext = context;
    }
}
