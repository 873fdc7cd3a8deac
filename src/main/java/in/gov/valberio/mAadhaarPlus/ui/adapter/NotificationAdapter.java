package in.gov.valberio.mAadhaarPlus.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import in.gov.valberio.mAadhaarPlus.R;
import in.gov.valberio.mAadhaarPlus.beans.NotificationBean;
import in.gov.valberio.mAadhaarPlus.util.AppUtils;

/**
 * The rows of the notifications screen: for each authentication its result, type and agency, its
 * time, transaction and error code.
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationHolder> {

    private final Activity activity;
    /**
     * Starts empty, so the count is 0 before setNotifications is called.
     */
    private List<NotificationBean> notifications = new ArrayList<>();

    public NotificationAdapter(Activity activity) {
        this.activity = activity;
    }

    public void setNotifications(List<NotificationBean> notifications) {
        // The given list is kept as it is and must not be null, because getItemCount reads its
        // size. Every row is redrawn.
        this.notifications = notifications;
        notifyDataSetChanged();
    }

    @Override
    public NotificationHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NotificationHolder(LayoutInflater.from(activity).inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(NotificationHolder holder, int position) {
        NotificationBean notification = notifications.get(position);
        // Only "Y" shows the yes icon; any other value, null included, shows no.
        holder.result.setImageResource("Y".equals(notification.getRet()) ? R.drawable.ic_yes : R.drawable.ic_no);
        AppUtils.setText(holder.title, notification.getAuthType() + " - " + notification.getAuaName());
        // Two spaces separate the parts. The error code is added only when it is present.
        AppUtils.setText(holder.detail, notification.getTs() + "  " + notification.getTxn()
                + (notification.getErr() == null ? "" : "  " + notification.getErr()));
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    static class NotificationHolder extends RecyclerView.ViewHolder {
        final ImageView result;
        final TextView title, detail;

        NotificationHolder(View view) {
            super(view);
            result = view.findViewById(R.id.notification_item__iv_result);
            title = view.findViewById(R.id.notification_item__tv_title);
            detail = view.findViewById(R.id.notification_item__tv_detail);
        }
    }
}
