/*
 * Feeds scanned barcodes to a RecyclerView. items holds one BarcodeModel per row, built from
 * Cursor rows or taken from a caller's list, and onBindViewHolder copies each model into an
 * item_barcode row with an icon chosen by content type. Row selection is kept apart in
 * selectedItems, keyed by adapter position, and shown through each row's activated state. Taps and
 * long presses go to one OnClickListener set by the host, with the bound item and the row's
 * current position.
 */
package com.fenletec.qrbarscanner;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenletec.qrbarscanner.lib.BarcodeModel;

import java.util.ArrayList;
import java.util.List;

public class BarcodeAdapter extends RecyclerView.Adapter<BarcodeAdapter.BarcodeViewHolder> {
    /**
     * While null, taps do nothing and long presses are not consumed.
     */
    private OnClickListener onClickListener = null;
    /**
     * Unselected positions are deleted rather than stored as false, so size() equals the number of
     * selected rows.
     */
    private SparseBooleanArray selectedItems = new SparseBooleanArray();
    private final List<BarcodeModel> items;
    /**
     * Icon resources indexed by the ordinal of a model's content type.
     */
    private TypedArray imageContentTypes;

    /**
     * Reads each remaining row by column name, starting after the cursor's current position; a
     * fresh cursor at position -1 yields every row. The cursor is not closed here.
     */
    public BarcodeAdapter(Cursor cursor, Context context) {
        super();
        items = new ArrayList<BarcodeModel>();
        while(cursor.moveToNext()) {
            BarcodeModel model = new BarcodeModel(
                    cursor.getInt(cursor.getColumnIndex("ID")),
                    cursor.getString(cursor.getColumnIndex("OCCUR_DTIME")),
                    cursor.getString(cursor.getColumnIndex("DATA_TYPE")),
                    cursor.getString(cursor.getColumnIndex("BASKET_ID")),
                    cursor.getString(cursor.getColumnIndex("BARCODE_FORMAT")),
                    cursor.getString(cursor.getColumnIndex("BARCODE_TEXT")),
                    cursor.getBlob(cursor.getColumnIndex("RAW_DATA")),
                    cursor.getLong(cursor.getColumnIndex("TIMESTAMP")),
                    cursor.getString(cursor.getColumnIndex("ERROR_CORRECTION_LEVEL")),
                    cursor.getString(cursor.getColumnIndex("METADATA")));
            items.add(model);
        }
        imageContentTypes = context.getResources().obtainTypedArray(R.array.barcode_icons);
    }

    public BarcodeAdapter(List<BarcodeModel> items, Context context) {
        // Keeps the given list itself, not a copy, so removeItem and removeAll also change the
        // caller's list.
        this.items = items;
        imageContentTypes = context.getResources().obtainTypedArray(R.array.barcode_icons);
    }

    @Override
    public BarcodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_barcode, parent, false);
        return new BarcodeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BarcodeViewHolder holder, final int position) {
        final BarcodeModel item = items.get(position);
        holder.barcodeFormat.setText(item.barcodeFormat.toString());
        holder.barcodeText.setText(item.barcodeText);
        holder.occurDtime.setText(item.occurDtime);
        holder.basketId.setText(item.basketId);
        // getResourceId returns 0 when the array has no resource at that ordinal.
        holder.image.setImageResource(imageContentTypes.getResourceId(item.getContentType().ordinal(), 0));
        // Rows are recycled, so activated is set on every bind, clearing state left by a
        // previously bound item.
        holder.view.setActivated(selectedItems.get(position, false));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder's current position, not the one captured when the row was bound: rows
                // above may have been removed since. It is NO_POSITION while the row is removed.
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                if (onClickListener != null) {
                    onClickListener.onItemClick(view, item, position);
                }
            }
        });
        // Returns true only when a listener received the press, consuming it; otherwise the press
        // stays unhandled.
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return false;
                }
                if (onClickListener != null) {
                    onClickListener.onItemLongClick(view, item, position);
                    return true;
                }
                return false;
            }
        });
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<BarcodeModel> getItems() {
        return items;
    }

    public BarcodeModel getItem(int position) {
        return items.get(position);
    }

    /**
     * Calls no notify method and leaves selectedItems alone; the RecyclerView sees the removal
     * only when the caller notifies it, and selections at later positions keep their old keys.
     */
    public void removeItem(int position) {
        items.remove(position);
    }

    /**
     * Clears data and selections together and redraws, so no selection key outlives its row.
     */
    public void removeAll() {
        items.clear();
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Toggling one position twice leaves no entry: put(3, true), then delete(3), gives size 0.
     * Only that row is rebound to update its activated state.
     */
    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public void clearSelections() {
        selectedItems.clear();
        // Any row may have been activated, so every row is rebound.
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * keyAt walks keys in ascending order, so rows selected at 5 then 2 come back as the items at
     * 2 then 5.
     */
    public List<BarcodeModel> getSelectedItems() {
        List<BarcodeModel> selectedBarcodes = new ArrayList<BarcodeModel>(selectedItems.size());
        for (int i = 0;i < selectedItems.size();i++) {
            selectedBarcodes.add(items.get(selectedItems.keyAt(i)));
        }
        return selectedBarcodes;
    }

    /**
     * Uses the same ascending key order as getSelectedItems, so the two lists line up index for
     * index.
     */
    public List<Integer> getSelectedItemIndices() {
        List<Integer> selectedBarcodeIndices = new ArrayList<Integer>(selectedItems.size());
        for (int i = 0;i < selectedItems.size();i++) {
            selectedBarcodeIndices.add(selectedItems.keyAt(i));
        }
        return selectedBarcodeIndices;
    }

    /**
     * ViewHolder
     */
    public class BarcodeViewHolder extends RecyclerView.ViewHolder {

        public final View view;
        public final ImageView image;
        public final TextView barcodeFormat;
        public final TextView barcodeText;
        public final TextView occurDtime;
        public final TextView basketId;

        /**
         * Looks up the child views once per holder, so each bind only sets values on them.
         */
        public BarcodeViewHolder(View view) {
            super(view);
            this.image = view.findViewById(R.id.image_content_type);
            this.barcodeFormat = view.findViewById(R.id.barcode_format);
            this.barcodeText = view.findViewById(R.id.barcode_text);
            this.occurDtime = view.findViewById(R.id.occur_dtime);
            this.basketId = view.findViewById(R.id.basket_id);
            this.view = view;
        }
    }

    /**
     * interface
     */
    public interface OnClickListener {
        /**
         * position is read when the tap happens and can differ from the position at bind time.
         */
        void onItemClick(View view, BarcodeModel item, int position);
        void onItemLongClick(View view, BarcodeModel item, int position);
    }
}
