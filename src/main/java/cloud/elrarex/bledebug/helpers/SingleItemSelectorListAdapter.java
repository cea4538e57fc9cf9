/*
 * Backs a RecyclerView of titled rows where at most one position is selected at a time. The titles
 * array sets the row count. Optional parallel image and description arrays fill a row only at the
 * positions they cover. A tap calls setSelectedItem, which redraws the old and new rows and tells
 * the listener. setItemIcon chooses between a fixed icon on every row and a radio mode, where the
 * icon's selected state marks the chosen row.
 */
package cloud.elrarex.bledebug.helpers;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.bledebug.R;

public class SingleItemSelectorListAdapter extends RecyclerView.Adapter<SingleItemSelectorListAdapter.ItemHolder> {
    private final Activity mActivity;
    private final String[] titles;
    /**
     * -1 means nothing is selected.
     */
    private int selectedItem = -1;
    /**
     * Drawn on every row while not in radio mode.
     */
    private int itemIcon = R.drawable.power_button_icon;
    private boolean radioMode = false;
    private int[] imageList;
    private String[] descriptionList;
    private OnSingleListItemSelected onSingleListItemSelected;


    public SingleItemSelectorListAdapter(Activity activity, String[] titles) {
        mActivity = activity;
        this.titles = titles;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.single_item_selector_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.mTitle.setText(titles[position]);
        // The divider is hidden on every row.
        holder.divider.setVisibility(View.GONE);

        boolean itemSelected = getSelectedItem() == position;

        if (!radioMode) { // draw icons
            holder.mIcon.setVisibility(View.VISIBLE);
            holder.mIcon.setImageResource(getItemIcon());

        } else {  // radio button mode
            // In radio mode the icon's visibility is left as it is; only its selected state
            // follows the selection.
            holder.mIcon.setSelected(itemSelected);
        }

        // A shorter array hides the image from that position on: with two images, row 2 gets none.
        if (imageList != null && imageList.length > position) {
            holder.mImage.setVisibility(View.VISIBLE);
            holder.mImage.setImageResource(imageList[position]);
            holder.mImage.setClipToOutline(true);
        } else {
            holder.mImage.setVisibility(View.GONE);
        }

        if (descriptionList != null && descriptionList.length > position) {
            holder.mDescription.setVisibility(View.VISIBLE);
            holder.mDescription.setText(descriptionList[position]);
        } else {
            holder.mDescription.setVisibility(View.GONE);
        }

        // The position is captured at bind time.
        holder.mView.setOnClickListener(view -> {
            setSelectedItem(position);
        });
    }


    public static class ItemHolder extends RecyclerView.ViewHolder {
        View mView;
        TextView mTitle, mDescription;
        ImageView mIcon, mImage;
        View divider;

        public ItemHolder(View view) {
            super(view);
            mView = view;
            mIcon = mView.findViewById(R.id.wifiIcon);
            mImage = mView.findViewById(R.id.wifiImage);
            mTitle = mView.findViewById(R.id.wifiName);
            mDescription = mView.findViewById(R.id.wifiDescription);
            divider = mView.findViewById(R.id.divider);
        }
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    /**
     * Both the old and the new rows are redrawn so the previous row loses its selected look.
     * Choosing the same item again does nothing and does not call the listener.
     */
    public void setSelectedItem(int item) {
        boolean changed = selectedItem != item;
        if (changed) {
            int previousSelectedPosition = selectedItem;
            selectedItem = item;
            notifyItemChanged(previousSelectedPosition);
            notifyItemChanged(selectedItem);

            if (onSingleListItemSelected != null) {
                onSingleListItemSelected.itemSelected(item);
            }
        }
    }

    public int getItemIcon() {
        return itemIcon;
    }

    /**
     * Zero or a negative value switches to radio mode. A positive resource id switches back to
     * icon mode.
     */
    public void setItemIcon(int icon) {
        this.itemIcon = icon;
        this.radioMode = icon <= 0;
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public SingleItemSelectorListAdapter setOnSingleListItemSelected(OnSingleListItemSelected onSingleListItemSelected) {
        this.onSingleListItemSelected = onSingleListItemSelected;
        return this;
    }

    public interface OnSingleListItemSelected {
        void itemSelected(int position);
    }

    public void setImageList(int[] images) {
        imageList = images;
    }

    public int[] getImageList() {
        return imageList;
    }

    public String[] getDescriptionList() {
        return descriptionList;
    }

    public void setDescriptionList(String[] descriptions) {
        descriptionList = descriptions;
    }
}
