/*
 * Shows a list of Genericable items in row_spinner rows, alternating light gray and white
 * backgrounds and marking the selected item with a tick at the end of its text. The selection is
 * one Genericable, set in the constructor or by selectItemByDescription or selectItemByValue, each
 * of which redraws the list. Descriptions of items whose isTranslatable is true are passed through
 * AltoUtil.getString before display. When items is null or empty getCount returns 0.
 */
package it.syreren.android.smypass.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.privezo.alto.AltoUtil;

import it.syreren.android.smypass.R;

import java.util.ArrayList;

public class GenericListAdapter extends BaseAdapter
{
    Context context;
    private Drawable tickDrawable;
	private LayoutInflater inflater = null;
    private ArrayList<? extends Genericable> items;
    /**
     * Compared by identity in getView, so it marks a row only when it is the same object as that
     * row's item.
     */
    private Genericable selectedItem;
    private String noSelectionString;

    /**
     * Contract for entries shown here and in AutocompleteTextViewGenericListAdapter: a value used
     * by selectItemByValue, a description for display and matching, and whether that description
     * goes through AltoUtil.getString here.
     */
    public interface Genericable
	{
        boolean isTranslatable();
		String getItemValue();
		String getItemDescription();
	}

    public GenericListAdapter(Context context, ArrayList<? extends Genericable> items, Genericable selected)
    {
        this.context = context;
        this.items = items;
        this.selectedItem = selected;

        tickDrawable = context.getDrawable(R.drawable.ic_tick_24dp);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	public void selectItemByDescription(String itemDescription)
	{
		// Cleared first, so a null or unmatched description leaves nothing ticked. Matching
		// ignores case, and when several items match the last one wins because the loop does not
		// stop early.
		selectedItem = null;
		if( itemDescription != null )
		{
			for( Genericable genericItem : this.items )
			{
				if( genericItem.getItemDescription().equalsIgnoreCase(itemDescription) )
				{
					selectedItem = genericItem;
				}
			}
		}

		this.notifyDataSetChanged();
	}

	public void selectItemByValue(String itemValue)
    {
        // Same rules as selectItemByDescription, compared on getItemValue instead.
        selectedItem = null;
        if( itemValue != null )
        {
            for( Genericable genericItem : this.items )
            {
                if( genericItem.getItemValue().equalsIgnoreCase(itemValue) )
                {
                    selectedItem = genericItem;
                }
            }
        }

        this.notifyDataSetChanged();
    }

    public void updateData( ArrayList<? extends Genericable> items)
    {
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() 
    {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) 
    {
        return (items != null && items.size() > 0) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) 
    {
        return (items != null && items.size() > 0) ? position : -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) 
    {
        if( items != null && items.size() > 0 )
        {
            if (view == null)
            {
            	view = inflater.inflate(R.layout.row_spinner, null);
            }

            Genericable item = items.get(position);
			String itemDescription = item.getItemDescription();

            TextView txtItem = view.findViewById(R.id.lblItem);
            txtItem.setText( (item.isTranslatable()) ? AltoUtil.getString(context, itemDescription) : itemDescription );
			// After updateData the tick shows only if the new list holds the very same selected
			// instance, until a select method runs again.
			if( item == selectedItem )
			{
				txtItem.setCompoundDrawablesWithIntrinsicBounds( null, null, tickDrawable, null);
			}
			else
			{
				// Cleared explicitly because the row view may be recycled from the selected item.
				txtItem.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
			}

            // Even positions get lightGray: positions 0 and 2 are gray, 1 and 3 white.
            view.setBackgroundResource( ((position % 2) == 0) ? R.color.lightGray : R.color.white );
        }
        else
        {
        	view = inflater.inflate(R.layout.row_spinner, null);
            TextView txtItem = view.findViewById(R.id.lblItem);
            txtItem.setText( noSelectionString );
			txtItem.setCompoundDrawablesWithIntrinsicBounds( null, null, null, null);
        }
        
        return view; 	
    }	
}
