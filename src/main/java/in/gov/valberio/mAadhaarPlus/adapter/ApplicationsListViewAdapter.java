package in.gov.valberio.maadhaarplus.adapter;

import android.content.Context;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.maadhaarplus.activities.WebViewActivity;
import in.gov.valberio.mAadhaarPlus.beans.ApplicationBean;
import in.gov.valberio.maadhaarplus.util.Utils;

import java.io.UnsupportedEncodingException;

/**
 * 
 * This class instantiates and binds the relevant views for links to various
 * applications. It is a custom Recycler adapter.
 * 
 */
public class ApplicationsListViewAdapter extends
        RecyclerView.Adapter<ApplicationsListViewAdapter.ApplicationsViewHolder> {
    /**
     * The array is static, so every instance of this adapter shares it and constructing a new
     * adapter replaces the data seen by any existing one.
     */
    private static ApplicationBean [] applications;
    /**
     * Holds only the holder bound most recently; it is shared across instances and is overwritten
     * on every bind.
     */
    private static ApplicationsViewHolder viewHolder;
    private RecyclerView recycler_view;

    public ApplicationsListViewAdapter(ApplicationBean [] appList) {
        applications = appList;
    }

    /**
     * Removes item at specified position in list view.
     * 
     * @param position
     *            - position of item in list
     */
    public void removeAt(int position) {
        // The item is not removed from the array here; this only tells the view to redraw from
        // whatever data the array now holds.
        notifyDataSetChanged();
        notifyItemRangeChanged(position, applications.length);        
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return applications.length;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ApplicationsViewHolder holder, int position) {
        // Every field read below goes through this shared reference, which at this point is the
        // same holder as the parameter.
        viewHolder = holder;
        ApplicationBean application = applications[position];
        
        try {
            // If the logo string cannot be decoded because its encoding is unsupported, the catch
            // shows the default applications icon instead.
            viewHolder.appLogo.setImageBitmap(Utils.getImageAsBitmapFromBase64EncodedFormat(application.getAppLogo()));
        }
        catch(UnsupportedEncodingException e)
        {
            // Default icon if the application icon cannot be decoded
            viewHolder.appLogo.setImageDrawable(viewHolder.ctx_view_holder.getResources().getDrawable(R.drawable.ic_applications_60));            
        }
        
        viewHolder.appName.setText(application.getAppName());
        viewHolder.appHeadline.setText("["+application.getAppHeadline()+"]");
        viewHolder.appProvider.setText(application.getAppProvider());
        viewHolder.appVersion.setText("Version: "+application.getAppVersion());
        // The invoke method and target are kept on the holder because onClick reads them later,
        // not the bean, so a recycled holder always acts for the item bound last.
        viewHolder.appInvokeMethod = application.getAppInvokeMethod();
        viewHolder.appInvokeTarget = application.getAppInvokeTarget();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ApplicationsViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.applications_card_layout, parent, false);
        ApplicationsViewHolder holder = new ApplicationsViewHolder(
                itemView);
        return holder;
    }

    
    /**
     * Refreshes the contents of the list view (basically calls
     * notifyDataSetChanged).
     */
    public void refreshList(){
        notifyDataSetChanged();
    }
    
    /**
     * Sets the recycler view instance.
     * 
     * @param mRecyclerView
     *            - An instance of the RecyclerView.
     */
    public void setRecyclerView(RecyclerView mRecyclerView) {
        recycler_view = mRecyclerView;
    }

    /**
     * Custom view holder, that binds data from the application structure to
     * views in the list view.
     *
     */
    public class ApplicationsViewHolder extends RecyclerView.ViewHolder
                                implements View.OnClickListener, View.OnLongClickListener{

        protected ImageView appLogo;
        protected TextView appName;
        protected TextView appProvider;
        protected TextView appVersion;
        protected TextView appHeadline;
        
        protected String appInvokeMethod;
        protected String appInvokeTarget;
        private  Context ctx_view_holder;
        
        public ApplicationsViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            this.ctx_view_holder = itemView.getContext();
            appLogo = (ImageView) itemView.findViewById(R.id.app_logo);
            appName = (TextView) itemView.findViewById(R.id.app_name);
            appHeadline = (TextView) itemView.findViewById(R.id.app_headline);
            appProvider = (TextView) itemView.findViewById(R.id.app_provider);
            appVersion = (TextView) itemView.findViewById(R.id.app_version);
        }

        @Override
        public boolean onLongClick(View v) {
            // Long clicks are consumed without any action.
            return true;
        }

        @Override
        public void onClick(View v) {

            // Only web applications can be opened; they are shown in a WebView.
            if(this.appInvokeMethod.equalsIgnoreCase("WEB")){
                Intent i = new Intent(ctx_view_holder, WebViewActivity.class);
                // WebViewActivity reads the target from the "URL" extra.
                i.putExtra("URL", this.appInvokeTarget);
                ctx_view_holder.startActivity(i);               
            }
        }
    }
}
