/*
 * Adapts a RealmResults of LocalContent to a list, one row_local_content row per entry showing its
 * icon and title. A null or empty result is reported as a single row drawn with row_no_result, and
 * rows are recycled only when their tag shows the matching layout. updateData swaps in new results
 * and redraws.
 */
package it.syreren.android.smypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.realm.RealmResults;

import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SmyPass.LocalContent;

public class LocalContentsListAdapter extends BaseAdapter
{
    Context context;
	private LayoutInflater inflater = null;
	private RealmResults<LocalContent> localContents;
	
    public LocalContentsListAdapter(Context context, RealmResults<LocalContent> localContents)
	{
		this.context = context;
		this.localContents = localContents;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
    
    public void updateData( RealmResults<LocalContent> localContents )
    {
    	this.localContents = localContents;
    	this.notifyDataSetChanged();
    }

	@Override
	public int getCount() 
	{
        int count = (localContents != null) ? localContents.size() : 0;
        
        // 1 instead of 0 when empty, so the placeholder row gets drawn; three results give 3.
        return (count > 0) ? count : 1;
	}

	@Override
	public Object getItem(int position) 
	{
		return (localContents != null && localContents.size() > 0) ? localContents.get(position) : null;
	}

	@Override
	public long getItemId(int position) 
	{
		// -1 marks the placeholder row, which has no LocalContent.
		return (localContents != null && localContents.size() > 0) ? position : -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
        if( localContents == null || localContents.size() <= 0 )
        {
        	// Always inflated fresh; its tag lets a later non-empty pass replace it with
        	// row_local_content.
        	view = inflater.inflate(R.layout.row_no_result, null);
        	view.setTag("row_no_result");
        }
        else
        {
            if (view == null || (view.getTag() != null && !view.getTag().equals("row_local_content")))
            {
                view = inflater.inflate(R.layout.row_local_content, null);
            	view.setTag("row_local_content");
            }
            
            // position is in range here because getCount returned the results' own size in this
            // branch.
            LocalContent localContent = localContents.get(position);

            ImageView imageView = view.findViewById(R.id.imgFileType);
            imageView.setBackground(localContent.getIcon(context));

            TextView txtTitle = view.findViewById(R.id.lblTitle);
            txtTitle.setText( localContent.realmGet$title() );
        }
        
        return view;
	}	
}
