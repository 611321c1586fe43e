/*
 * An ArrayAdapter whose view for position 0 shows the first item as hint text over an empty text,
 * so that entry reads as a prompt rather than a value.
 */
package com.fenletec.qrbarscanner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class HintArrayAdapter<T>  extends ArrayAdapter<T> {
    public HintArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The resource must inflate a TextView and item 0 must be a String, or these casts fail.
        // Only getView is overridden, so drop-down rows are unchanged.
        if (position == 0) {
            ((TextView)view).setText("");
            ((TextView)view).setHint((String)getItem(0));
        }
        return view;
    }
}
