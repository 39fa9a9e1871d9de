/*
 * Inflates the all-entries layout and, only while lock-up is off, links itself to the hosting
 * MainActivity and sets up the group selection. onCreate caches the host as MainActivity, and
 * onCreateView relies on that reference: it registers the fragment as the activity's
 * allPasswordsFragment, calls initActionHandlers, then takes the activity's GroupSelector. The
 * selected group id is written to the saved-state bundle in onSaveInstanceState and read back on
 * recreation, with group 0 on a fresh start. onPause closes any open selector dialog. The host
 * must implement OnFragmentInteractionListener, or attaching fails.
 */
package mm.mobile.passkeeper;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import mm.mobile.passkeeper.group.GroupSelector;
import mm.mobile.passkeeper.lockUp.LockUpManager;

public class AllFragment extends Fragment {
    /**
     * Bundle key under which the selected group id is saved and restored across recreation.
     */
    private final String groupIdKey = "GROUP_ID_KEY";

    private String param1;
    private String param2;
    private AllFragment.OnFragmentInteractionListener listener;

    public boolean overlayVisible;
    /**
     * Bound from all_mainSpawnView in onCreateView; stays null when that method returns early
     * under lock-up.
     */
    public LinearLayout spawnView;
    private NestedScrollView scrollView;

    private MainActivity mainActivity;
    private GroupSelector groupPresenter;

    public AllFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all, container, false);
        // Under lock-up the bare layout is returned with nothing bound, so spawnView, scrollView
        // and groupPresenter stay null; onSaveInstanceState and onPause check groupPresenter for
        // null because of this path.
        if (LockUpManager.getInstance().isLockUpEnabled()) {
            return view;
        }

        spawnView = view.findViewById(R.id.all_mainSpawnView);
        scrollView = view.findViewById(R.id.all_fragment);

        // mainActivity is assigned in onCreate(), which also returns early when locked; this path
        // runs only when not locked.
        mainActivity.allPasswordsFragment = this;
        mainActivity.initActionHandlers();

        groupPresenter = mainActivity.groupSelector;
        // Recreation reapplies the id stored by onSaveInstanceState, while a first start selects
        // group 0; Bundle.getLong also yields 0 if the key is absent.
        if (savedInstanceState != null) {
            groupPresenter.setGroupId(savedInstanceState.getLong(groupIdKey));
        } else {
            groupPresenter.setGroupId(0L);
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener interface makes attaching throw a
        // RuntimeException naming that context.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (LockUpManager.getInstance().isLockUpEnabled()) {
            return;
        }

        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        mainActivity = (MainActivity)getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface OnFragmentInteractionListener {

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Nothing is saved when the fragment was created under lock-up, since no presenter was
        // taken then.
        if (groupPresenter != null) {
            bundle.putLong(groupIdKey, groupPresenter.getGroupId());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both the presenter and its dialog may be null, so the dialog is closed only when one
        // exists.
        if (groupPresenter != null && groupPresenter.dialog != null) {
            groupPresenter.dialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
