/*
 * Binds a list of tech-sheet content blocks to rows that show an optional title, thumbnail and
 * formatted description. When the list is null or empty, the adapter reports one row and draws a
 * no-result placeholder in it, and getItem and getItemId return null and -1 for that row.
 * updateData swaps the list reference and triggers a redraw. Each row view carries a string tag,
 * so a recycled placeholder is never reused as a content row.
 */
package it.syreren.android.smypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SmyPass.TechSheetContent;

import java.io.File;
import java.util.ArrayList;

public class TechSheetDetailsListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    Context context;
    private ArrayList<TechSheetContent> contents;

    public TechSheetDetailsListAdapter(Context context, ArrayList<TechSheetContent> contents) {
        this.context = context;
        this.contents = contents;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateData(ArrayList<TechSheetContent> contents) {
        this.contents = contents;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With null or empty contents this returns 1 for the placeholder; with 3 items it returns
        // 3.
        int count = (contents != null ? contents.size() : 0);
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
            // A recycled view is reused only if it has the content-row tag; a placeholder arrives
            // tagged row_no_result and is replaced by a fresh inflation.
            if (convertView == null || (convertView.getTag() != null && !convertView.getTag().equals("row_tech_sheet"))) {
                convertView = inflater.inflate(R.layout.row_tech_sheet, null);
                convertView.setTag("row_tech_sheet");
            }
            TechSheetContent content = contents.get(position);
            TextView lblTitle = convertView.findViewById(R.id.lblTitle);
            if(content.title != null) {
                lblTitle.setText(content.title);
            }
            // Only a null title hides the label; an empty string keeps it visible.
            lblTitle.setVisibility(content.title != null ? View.VISIBLE : View.GONE);

            ImageView imgThumb = convertView.findViewById(R.id.imgThumb);
            if(content.imageUrl != null && content.imageUrl.length() > 0) {
                imgThumb.setVisibility(View.VISIBLE);
                // A value starting with http, https included, loads from the network; any other
                // non-empty value is treated as a local file path.
                if(content.imageUrl.startsWith("http")) {
                    Picasso.get().load(content.imageUrl).into(imgThumb);
                } else {
                    // Exceptions raised while building the file request are caught and ignored, so
                    // the row still renders.
                    try {
                        File imgFile = new File(content.imageUrl);
                        Picasso.get().load(imgFile).into(imgThumb);
                    } catch (Exception ex) {}
                }

            } else {
                imgThumb.setVisibility(View.GONE);
                // Cancelling stops a load still pending from an earlier bind of this recycled row
                // from filling the now hidden thumbnail later.
                Picasso.get().cancelRequest(imgThumb);
            }

            TextView lblDescription = convertView.findViewById(R.id.lblDescription);
            if(content.getFormattedDescription() != null) {
                lblDescription.setText(content.getFormattedDescription());
            }
            lblDescription.setVisibility(content.getFormattedDescription() != null ? View.VISIBLE : View.GONE);

            // The background is set on every bind, so a recycled row never keeps the colour of its
            // previous position.
            convertView.setBackgroundResource(position == 0 ? R.color.lightGray : R.color.white);
        }
        else {
            // The placeholder is inflated fresh each time rather than reusing convertView.
            convertView = inflater.inflate(R.layout.row_no_result, null);
            convertView.setTag("row_no_result");
        }

        return convertView;
    }
}
