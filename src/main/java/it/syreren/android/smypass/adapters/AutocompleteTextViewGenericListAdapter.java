/*
 * Backs an AutoCompleteTextView with any list of Genericable items, suggesting those whose
 * description starts with the typed text, ignoring case. The Filter from getFilter builds the
 * matches off the UI thread and publishResults copies them into currentItems, which getCount,
 * getItem and getView read; items itself is never displayed. Before the first filter pass
 * currentItems is empty and the dropdown has no rows.
 */
package it.syreren.android.smypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import it.syreren.android.smypass.R;
import it.syreren.android.smypass.adapters.GenericListAdapter.Genericable;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteTextViewGenericListAdapter extends ArrayAdapter<Object>
{
	private Context context;
	private ArrayList<? extends Genericable> items;
	/**
	 * Matches of the latest filter pass; a new list is made at the start of each pass.
	 */
	private ArrayList<Object> suggestions;
	/**
	 * The list actually shown, replaced by publishResults on each pass.
	 */
	private ArrayList<? extends Genericable> currentItems;
	private int viewResourceId;
	
	public AutocompleteTextViewGenericListAdapter(Context context, int viewResourceId, ArrayList<? extends Genericable> items )
    {
		super(context, viewResourceId);

		this.context = context;
		this.items = items;
        this.viewResourceId = viewResourceId;
		suggestions = new ArrayList<>();
		currentItems = new ArrayList<>();
	}

	@Override
	public int getCount()
	{
        return currentItems.size();
	}

	@Override
	public Genericable getItem(int position)
	{
		return (currentItems != null && currentItems.size() > 0) ? currentItems.get(position) : null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		// Any passed-in view is reused as is, since every row uses the same layout.
		if( view == null )
		{
			view = ((LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(viewResourceId, null);
		}

        Genericable item = currentItems.get(position);
		if( item != null )
		{
			TextView txtView = view.findViewById(R.id.lblItem);
			txtView.setText( item.getItemDescription() );
		}
		
        return view;
	}

	public Filter getFilter()
	{
		return new Filter()
		{
            @Override
            public String convertResultToString(Object resultValue)
            {
            	Genericable item = (Genericable)resultValue;
                // This text is written into the field when the user picks a suggestion.
                return (item != null) ? item.getItemDescription() : null;
            }			

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
            	// Each pass fills a new suggestions list, so a pass never changes the list of an
            	// earlier pass while publishResults copies it on the UI thread.
            	suggestions = new ArrayList<>();

            	if( constraint != null && constraint.length() > 0 )
            	{
            		// Filtro gli elementi che contengono il constraint come sottostringa iniziale
            		for( Genericable item : items )
            		{
            			// Prefix match on lowercased strings: with constraint "Ca", "cavo" and
            			// "CAPO" match but "ancora" does not.
            			if( item.getItemDescription().toLowerCase().startsWith(constraint.toString().toLowerCase()) )
            				suggestions.add(item);
            		}
                	
            		FilterResults filterResults = new FilterResults();
                	filterResults.values = suggestions;
                	filterResults.count = suggestions.size();
                	
                	return filterResults;
            	}
            	else
            	{
            		FilterResults filterResults = new FilterResults();
                	// With no text typed every item is offered, as a copy of items.
                	filterResults.values = new ArrayList<Genericable>(items);
                	filterResults.count = items.size();
                	
                	return filterResults;
            	}
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults)
            {
            	ArrayList<Genericable> filteredList = new ArrayList<>();
            	if( filterResults != null )
            	{
            		if( filterResults.count > 0 )
            		{
            			// The unchecked cast holds because both branches of performFiltering store
            			// an ArrayList of Genericable.
            			filteredList.addAll((List<Genericable>) filterResults.values);
            		}
            	}
            	
            	currentItems = filteredList;
                notifyDataSetChanged();
            }
        };	
	}	
}
