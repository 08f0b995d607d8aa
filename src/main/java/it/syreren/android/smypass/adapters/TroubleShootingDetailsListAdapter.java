/*
 * Binds the steps of a troubleshooting procedure to rows that each show one step description, with
 * the first row shaded light gray and the others white. A null or empty list yields one no-result
 * placeholder row, for which getItem returns null and getItemId -1. updateData swaps the list and
 * redraws it.
 */
package it.syreren.android.smypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SmyPass.TroubleShootingContent;

import java.util.ArrayList;

public class TroubleShootingDetailsListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    Context context;
    private ArrayList<TroubleShootingContent> contents;

    public TroubleShootingDetailsListAdapter(Context context, ArrayList<TroubleShootingContent> data) {
        this.context = context;
        this.contents = data;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateData(ArrayList<TroubleShootingContent> data) {
        this.contents = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = (contents != null ? contents.size() : 0);
        // One row is reported even with no data, so the placeholder can be drawn.
        return (count > 0 ? count : 1);
    }

    @Override
    public Object getItem(int position) {
        if(contents != null && contents.size() > 0) {
            return contents.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if(contents != null && contents.size() > 0) {
            return position;
        }
        return -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(contents != null && contents.size() > 0) {
            // The tag check makes a recycled placeholder get replaced instead of being filled in
            // as a step row.
            if (convertView == null || (convertView.getTag() != null && !convertView.getTag().equals("row_trouble_shooting"))) {
                convertView = inflater.inflate(R.layout.row_trouble_shooting, null);
                convertView.setTag("row_trouble_shooting");
            }
            TroubleShootingContent content = contents.get(position);
            TextView lblDescription = convertView.findViewById(R.id.lblDescription);
            lblDescription.setText(content.stepDescription);

            // The background is set on every bind, so a recycled first row turns white when it is
            // reused at another position.
            convertView.setBackgroundResource(position == 0 ? R.color.lightGray : R.color.white);
        }
        else {
            convertView = inflater.inflate(R.layout.row_no_result, null);
            convertView.setTag("row_no_result");
        }

        return convertView;
    }
}
