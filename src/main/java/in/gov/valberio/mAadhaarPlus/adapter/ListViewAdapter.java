package in.gov.valberio.maadhaarplus.adapter;

import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import in.gov.valberio.maadhaarplus.R;
import in.gov.valberio.mAadhaarPlus.beans.ResidentProfile;
import in.gov.valberio.maadhaarplus.util.ImageHelper;
import in.gov.valberio.maadhaarplus.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class instantiates and binds the relevant views for storing and retrieving data to and from 
 * profiles that have been saved by the user. 
 * 
 *
 */
public class ListViewAdapter extends
        RecyclerView.Adapter<UsersListViewHolder> {
    /**
     * Each entry is one resident profile serialised as JSON; Gson parses it again on every bind.
     */
    private String[] residents;
    private RecyclerView recycler_view;

    public ListViewAdapter(String[] residentList) {
        residents = residentList;
    }

    /**
     * Returns the dataset.
     * 
     * @return residents - The dataset.
     */
    public String[] getDataset() {
        return residents;
    }

    /**
     * Sets the recycler view
     * 
     * @param view
     *            - The recycler view to be set.
     */
    public void setRecyclerView(RecyclerView view) {
        recycler_view = view;
    }

    /**
     * Returns the recycler view.
     * 
     * @return recycler_view - The recycler view.
     */
    public RecyclerView getRecyclerView() {
        return recycler_view;
    }

    /**
     * Sets the dataset to a different list of residents. This does not update
     * the view.
     * 
     * @param residentList
     *            - The residents as JSON strings.
     */
    public void setDataset(String[] residentList) {
        // The view is not refreshed here, so a notify call must follow before the new entries are
        // shown or counted.
        residents = residentList;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return residents.length;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(UsersListViewHolder viewholder, int position) {
        ResidentProfile resident;
        // Get element from your dataset at this position
        // replace the contents of the view with that element
        String residentDataAsJson = residents[position];
        Gson gson = new Gson();
        // A new Gson is created per bind; if the string is not valid JSON for ResidentProfile,
        // Gson throws and the bind fails.
        resident = gson.fromJson(residentDataAsJson, ResidentProfile.class);
        
        // The holder gets the adapter, its own JSON and the whole array so it can act on the item
        // without coming back to this adapter.
        viewholder.setListViewAdapter(this);
        viewholder.setResidentDataAsJson(residentDataAsJson);
        viewholder.setDataset(residents);
        viewholder.userName.setText(resident.getName());
        viewholder.userUID
                .setText(Utils.formatAadhaarNumber(resident.getUid(), true));
        viewholder.userCareOf.setText(resident.getCareof());

        viewholder.userImage.setImageBitmap(ImageHelper.getRoundedCornerBitmap(
                resident.getPhotoAsImage(), 30)); // Set image with rounded
                                                  // corners, radius 30.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // The creation timestamp is treated as epoch milliseconds and shown as day/month/year in
        // the default locale, e.g. 0 gives "[Last updated 01/01/1970]" in a UTC zone.
        viewholder.lastUpdateDate.setText("[Last updated "+ sdf.format(new Date(resident.getCreate_timestamp())) + "]");
    }

    // Create new views (invoked by the layout manager)
    @Override
    public UsersListViewHolder onCreateViewHolder(ViewGroup parent,
            int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.cardview, parent, false);

        UsersListViewHolder userViewHolder = new UsersListViewHolder(itemView);
        return userViewHolder;
    }
}
