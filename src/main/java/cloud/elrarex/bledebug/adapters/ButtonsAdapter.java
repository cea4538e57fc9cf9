/*
 * Builds a RecyclerView list of clickable text buttons, each described by a ButtonsItem. An item
 * has either a fixed label, or a label built from a JSON value descriptor and raw device bytes
 * decoded through BTHomeConverter. Items are added through addItem and removed all at once through
 * clear. Each bind copies the item's label, danger styling, enabled state and click listener onto
 * a reused TextView holder.
 */
package cloud.elrarex.bledebug.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cloud.elrarex.bledebug.R;
import cloud.elrarex.bledebug.Utils;
import cloud.elrarex.bledebug.helpers.JsonHelper;

import com.weldalia.rpcgatt.BTHomeConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class ButtonsAdapter extends RecyclerView.Adapter<ButtonsAdapter.ButtonsItemViewHolder> {

    /**
     * Wraps an item view that must be a TextView, since the constructor casts it and throws
     * ClassCastException for any other view.
     */
    public static class ButtonsItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView mView;

        public ButtonsItemViewHolder(View view) {
            super(view);
            mView = (TextView) view;
        }

        public void setDangerous(boolean value) {
            mView.setBackgroundResource(value ? R.drawable.native_button_red : R.drawable.native_button);
        }

        public void setLabel(String text) {
            mView.setText(text);
        }

        public void setEnabled(boolean value) {
            mView.setEnabled(value);
        }

        public void setOnClickListener(View.OnClickListener listener) {
            mView.setOnClickListener(listener);
        }
    }

    public static class ButtonsItem {
        String name;
        JSONObject data = new JSONObject();
        View.OnClickListener listener;
        byte[] byteValue;
        boolean dangerous = false;
        boolean enabled = true;
        String rawName;

        public ButtonsItem(String name, View.OnClickListener listener) {
            this.name = name;
            this.listener = listener;
        }

        /**
         * Builds the label from the descriptor's name, defaultLabel, type, signed and divideBy
         * keys and its value map, then formats the decoded bytes into it; with null or empty bytes
         * the label gets "N/A" and zeros.
         */
        public ButtonsItem(Context context, JSONObject data, View.OnClickListener listener, byte[] byteValue) {
            this.listener = listener;
            this.byteValue = byteValue;

            // A positive resource id means a string named device_value_<name> exists and wins over
            // defaultLabel; an empty result falls back to the bare name.
            int customLabelResId = Utils.getResId("device_value_" + data.optString("name"), R.string.class);
            name = customLabelResId > 0 ? context.getString(customLabelResId) : data.optString("defaultLabel");
            name = name.isEmpty() ? data.optString("name") : name;
            // rawName keeps the unformatted pattern, while name is replaced by the formatted text
            // at the end.
            rawName = name;
            String tmpValue = "N/A";
            double tmpDoubleValue = 0;
            long tmpIntValue = 0;
            if (byteValue != null && byteValue.length > 0) {
                switch (data.optString("type")) {
                    case "enum":
                        // The value map is keyed by the hex form of the bytes, and a key that
                        // isn't there gives an empty string.
                        tmpValue = JsonHelper.nonNullJsonObject(data.optJSONObject("value")).optString(Utils.bytesToHex(byteValue));
                        // enum items also get the numeric values, like range items
                    case "range":
                        double dValue = data.optBoolean("signed") ?
                                BTHomeConverter.bytesToSignedInt(this.byteValue) :
                                BTHomeConverter.bytesToUnsignedInt(this.byteValue);
                        // divideBy applies only above 1, so 0 or a missing key leaves the raw
                        // value; unsigned bytes {0xE8, 0x03} read 1000, and with divideBy 10 they
                        // give 100.0 and an integer value of 100.
                        tmpDoubleValue = (data.optInt("divideBy") > 1) ?
                                dValue / data.optInt("divideBy", 1) :
                                dValue;
                        tmpIntValue = (int) tmpDoubleValue;
                        break;
                    case "boolean":
                        // optBoolean gives false for a missing hex key, so bytes that aren't in
                        // the map read OFF.
                        tmpValue = JsonHelper.nonNullJsonObject(data.optJSONObject("value")).optBoolean(Utils.bytesToHex(byteValue)) ? "ON" : "OFF";
                        break;
                }
            }
            // The pattern gets the text value, the integer and the double as arguments 1 to 3 and
            // picks one by position, such as %1$s or %3$.1f. Locale.ENGLISH keeps a dot as the
            // decimal separator.
            this.name = String.format(Locale.ENGLISH, rawName, tmpValue, tmpIntValue, tmpDoubleValue);
        }

        public boolean isDangerous() {
            return dangerous;
        }

        public ButtonsItem setDangerous(boolean dangerous) {
            this.dangerous = dangerous;
            return this;
        }

        /**
         * Stores the new bytes only; the label built in the constructor is not rebuilt.
         */
        public ButtonsItem setByteValue(byte[] byteValue) {
            this.byteValue = byteValue;
            return this;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public ButtonsItem setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }
    }

    private final List<ButtonsItem> mItems = new ArrayList<>();

    @Override
    public ButtonsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ButtonsItemViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_button, parent, false));
    }

    /**
     * Every field, the listener too, is set on each bind because holders are reused across
     * positions; a null item leaves the holder showing its previous binding.
     */
    @Override
    public void onBindViewHolder(ButtonsItemViewHolder holder, int position) {
        ButtonsItem item = mItems.get(position);
        if (item != null) {
            holder.setLabel(item.name);
            holder.setDangerous(item.dangerous);
            holder.setEnabled(item.enabled);

            holder.setOnClickListener(item.listener);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void clear() {
        // The count is taken before clearing so that the removal notice covers every old row.
        int size = mItems.size();
        mItems.clear();
        notifyItemRangeRemoved(0, size);
    }

    public void addItem(ButtonsItem item) {
        mItems.add(item);
        try {
            // Any exception from the notify call is dropped, and the item stays in the list.
            notifyItemInserted(mItems.size() - 1);
        } catch (Exception ex) {
            // ignore
        }
    }
}
