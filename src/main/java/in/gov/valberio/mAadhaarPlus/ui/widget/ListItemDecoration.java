package in.gov.valberio.mAadhaarPlus.ui.widget;

import android.app.Activity;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * A divider between the rows of a list, in the theme's list divider.
 */
public class ListItemDecoration extends DividerItemDecoration {

    public ListItemDecoration(Activity activity, int orientation) {
        // DividerItemDecoration takes the divider from the theme's list divider attribute.
        super(activity, orientation);
    }
}
