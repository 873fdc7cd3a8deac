/*
 * Shows the stored resident profiles in a vertical RecyclerView and keeps that list current while
 * the fragment is in the foreground. onViewCreated reads the profile count and sets up the
 * RecyclerView. onResume registers a local broadcast receiver for countdown ticks and profile
 * updates, routes the hardware back key to HomeActivity, and reloads the list; onPause unregisters
 * the receiver. Each reload builds a new ProfileAdapter over the list from ProfileStore, and
 * countdown ticks that arrive between reloads go to the current adapter through updateCountDown.
 */
package in.gov.valberio.mAadhaarPlus.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.ui.activity.HomeActivity;
import in.gov.valberio.mAadhaarPlus.ui.adapter.ProfileAdapter;
import in.gov.valberio.mAadhaarPlus.util.ProfileStore;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "HomeFragment";

    // Instance Variables
    private int profileCount;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Starts as a private empty list, but refreshProfiles may point it at the list returned by
     * ProfileStore. After that, clear() empties whatever list object the field holds.
     */
    private List<ResidentProfile> profiles = new ArrayList<ResidentProfile>();
    private ProfileAdapter adapter;

    /**
     * Handles two actions. A countdown tick with a value other than -1 only updates that row. A
     * tick of -1, meaning the timer finished or the extra was missing, and any profile update both
     * reload the list from ProfileStore.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equalsIgnoreCase("broad_cast_action_count_down_timer")) {
                    String uid = intent.getStringExtra("bundle_key_uid");
                    // The default stays -1 if reading the extra throws. A failed read therefore
                    // goes down the same path as a finished timer and causes a full reload.
                    long millis = -1;
                    try {
                        millis = intent.getLongExtra("bundle_key_count_down_timer", -1);
                    } catch (Exception exception) {
                    }
                    // The tick goes to the adapter built by the most recent refreshProfiles call;
                    // the uid is passed through as read, including null when the extra is absent.
                    adapter.updateCountDown(uid, millis);
                    if (millis != -1)
                        return;
                } else if (!intent.getAction().equalsIgnoreCase("broad_cast_action_update_profile")) {
                    // Actions other than the two in the filter end here without a reload.
                    return;
                }
                refreshProfiles();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_profile, container, false);
        // A clickable root consumes touches on its empty areas, so they do not fall through to
        // views underneath this fragment.
        view.setClickable(true);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read once each time the view is created; the broadcasts below do not update it.
        profileCount = Integer.valueOf(ProfileStore.getInstance().getProfileCount());
        initViews(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so broadcasts arrive only while the fragment
        // is resumed. Changes made in the meantime are picked up by the refreshProfiles call at
        // the end of onResume.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter("broad_cast_action_count_down_timer");
        intentFilter.addAction("broad_cast_action_update_profile");
        LocalBroadcastManager.getInstance(activity).registerReceiver(updateReceiver, intentFilter);
        /**
         * Hand the hardware back key over to the home activity.
         */
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-up of BACK is consumed; key-down returns false. The cast requires the
                // host to be a HomeActivity.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    ((HomeActivity) activity).onBackKeyPressed();
                    return true;
                }
                return false;
            }
        });
        // Reloading on every resume makes the list reflect changes made while the fragment was
        // paused, at the cost of resetting the adapter's countdown state.
        refreshProfiles();
    }

    /**
     * A non-empty list from ProfileStore replaces the field by reference. An empty or null result
     * clears the current list instead. A new adapter is built each time, so any adapter state such
     * as countdowns is reset.
     */
    private void refreshProfiles() {
        List<ResidentProfile> profilesList = ProfileStore.getInstance().getResidentProfiles();
        if (profilesList != null && profilesList.size() > 0) {
            profiles = profilesList;
        } else {
            profiles.clear();
        }
        setupAdapter(profiles);
    }

    private void initViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Declares that content changes do not change the RecyclerView's own size, so item updates
        // do not force it to be measured again.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void setupAdapter(List<ResidentProfile> profiles) {
        adapter = new ProfileAdapter(activity, profiles);
        // The new adapter is given the RecyclerView before it is set on it, so it holds a
        // reference to the view it is displayed in.
        adapter.attachRecyclerView(recyclerView);
        recyclerView.setAdapter(adapter);
    }
}
