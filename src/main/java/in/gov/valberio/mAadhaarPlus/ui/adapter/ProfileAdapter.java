package in.gov.valberio.mAadhaarPlus.ui.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.mAadhaarPlus.controller.ActivityController;
import in.gov.valberio.mAadhaarPlus.ui.activity.ProfileDetailsActivity;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;

/**
 * The rows of the home screen: each profile's photo, name and formatted uid, and the time left of
 * a temporary biometric unlock. A tap opens the profile's details.
 */
public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileHolder> {

    private final Activity activity;
    private final List<ResidentProfile> profiles;
    /**
     * Times are kept by uid, so a row that is bound again, or recycled, shows the time of its own
     * profile.
     */
    private final Map<String, Long> countDowns = new HashMap<>();
    private RecyclerView recyclerView;

    public ProfileAdapter(Activity activity, List<ResidentProfile> profiles) {
        this.activity = activity;
        this.profiles = profiles;
    }

    public void attachRecyclerView(RecyclerView recyclerView) {
        // Must be called before updateCountDown, which looks up the rows through it.
        this.recyclerView = recyclerView;
    }

    /**
     * Shows the time left on the profile's row; -1 hides it.
     */
    public void updateCountDown(String uid, long remaining) {
        // Only -1 removes the entry; any other value, 0 included, is shown.
        if (remaining == -1) {
            countDowns.remove(uid);
        } else {
            countDowns.put(uid, remaining);
        }
        // Only rows on screen are updated here. Other rows read countDowns when they are bound.
        for (int i = 0; i < profiles.size(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(i);
            if (profiles.get(i).getUid().equals(uid) && holder != null) {
                showCountDown((ProfileHolder) holder, uid);
            }
        }
    }

    private void showCountDown(ProfileHolder holder, String uid) {
        Long millis = countDowns.get(uid);
        // A row without an entry is hidden, so a recycled row does not keep another profile's
        // time.
        holder.countDown.setVisibility(millis == null ? View.GONE : View.VISIBLE);
        if (millis != null) {
            // Minutes do not wrap at the hour. For example, 125000 ms shows "02:05" and 3720000 ms
            // shows "62:00".
            holder.countDown.setText(activity.getString(R.string.profile__lbl__biometrics_lock_in,
                    String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(millis),
                            TimeUnit.MILLISECONDS.toSeconds(millis) % 60)));
        }
    }

    @Override
    public ProfileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProfileHolder(LayoutInflater.from(activity).inflate(R.layout.item_profile, parent, false));
    }

    @Override
    public void onBindViewHolder(ProfileHolder holder, int position) {
        final ResidentProfile profile = profiles.get(position);
        Bitmap photo = profile.getPhotoAsImage();
        // The placeholder is set explicitly so a recycled row does not keep another profile's
        // photo.
        if (photo != null) {
            holder.photo.setImageBitmap(photo);
        } else {
            holder.photo.setImageResource(R.drawable.ic_profile_placeholder);
        }
        AppUtils.setText(holder.name, profile.getName());
        AppUtils.setText(holder.uid, AppUtils.formatUid(profile.getUid(), false));
        showCountDown(holder, profile.getUid());
        // The listener is replaced on each bind, so it opens the profile of this row's current
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle extras = new Bundle();
                // The whole profile is passed as a Serializable.
                extras.putSerializable("bundle_key_resident_data", profile);
                ActivityController.INSTANCE.launchActivity(activity, extras, ProfileDetailsActivity.class);
            }
        });
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    static class ProfileHolder extends RecyclerView.ViewHolder {
        final ImageView photo;
        final TextView name, uid, countDown;

        ProfileHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.profile_item__iv_photo);
            name = view.findViewById(R.id.profile_item__tv_name);
            uid = view.findViewById(R.id.profile_item__tv_uid);
            countDown = view.findViewById(R.id.profile_item__tv_count_down);
        }
    }
}
