/*
 * Backs an AutoCompleteTextView whose suggestions are ListItems grouped under header items by
 * categoryId. The full list in items is never shown directly: the Filter from getFilter computes a
 * result off the UI thread, and publishResults copies it into currentItems, which getCount,
 * getItem and getView all read. getView picks a header or item layout from each ListItem's
 * itemType and recycles views by tag. Header rows give null from getItem, so they cannot be picked
 * as a value.
 */
package it.syreren.android.smypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import it.syreren.android.smypass.ListItem;
import it.syreren.android.smypass.R;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteTextViewCategorisedListAdapter extends ArrayAdapter<Object>
{
	/**
	 * Source list in order; the filter treats its first element, and each element whose categoryId
	 * differs from the header before it, as the header of a new group.
	 */
	private ArrayList<ListItem> items;
	private ArrayList<ListItem> suggestions;
	/**
	 * What the dropdown shows; empty until the first filter pass publishes.
	 */
	private ArrayList<ListItem> currentItems;
	private int viewResourceId;
	
	public AutocompleteTextViewCategorisedListAdapter(Context context, int viewResourceId, ArrayList<ListItem> listItems )
	{
		super(context, viewResourceId);
		this.items = listItems;
		this.viewResourceId = viewResourceId;
		suggestions = new ArrayList<>();
		currentItems = new ArrayList<>();
	}
	
	@Override 
	public int getCount()
	{
		// Counts only published results, so before any filtering the dropdown has no rows.
		return currentItems.size();
	}
	
	@Override
	public ListItem getItem(int position)
	{
		// itemType 1 = header, not selectable
		return (currentItems != null && currentItems.size() > 0 && currentItems.get(position).itemType != ListItem.kItemType_Header) ? currentItems.get(position) : null;
	}
	
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
        ListItem item = currentItems.get(position);
        if( item.itemType == ListItem.kItemType_Header )
        {
            // A recycled item row carries the tag row_item, so it is replaced by a fresh header
            // layout rather than reused.
            if( view == null || (view.getTag() != null && !view.getTag().equals("row_header")))
            {
                view = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_autocomplete_textview_header, null);
                view.setTag("row_header");
            }

            TextView txtView = view.findViewById(R.id.lblItem);
            txtView.setText( item.itemDescription );
        }
        else if( item.itemType == ListItem.kItemType_Item )
        {
            if( view == null || (view.getTag() != null && !view.getTag().equals("row_item")))
            {
                // Item rows use the layout id given to the constructor, while header rows always
                // use row_autocomplete_textview_header.
                view = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(viewResourceId, null);
                view.setTag("row_item");
            }

            TextView txtView = view.findViewById(R.id.lblItem);
            txtView.setText( item.itemDescription );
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
            	ListItem listItem = (ListItem)resultValue;
                // This text is written into the field when the user picks a suggestion.
                return (listItem != null) ? listItem.itemDescription : null;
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
            		ArrayList<ListItem> groupedItems = new ArrayList<>();
            		
            		// Walks items once, collecting the current header and its matching items in
            		// groupedItems. Example with constraint "ro": header Roma followed by A and B
            		// keeps all three, because a matching header keeps its whole group; header
            		// Milano followed by Rovigo and Pavia keeps Milano and Rovigo only.
            		int currentIndex = 0;
            		ListItem header = items.get(currentIndex);
            		groupedItems.add(header);
            		
            		for( int i = 1; i < items.size(); i++ )
            		{
            			ListItem item = items.get(i);
            			// Membership is decided by categoryId alone; the first element with a
            			// different categoryId closes the group and becomes the next header.
            			if( item.categoryId.equals(header.categoryId) )
            			{
            				if( header.itemDescription.toLowerCase().startsWith(constraint.toString().toLowerCase()) || item.itemDescription.toLowerCase().startsWith(constraint.toString().toLowerCase()) )
            				{
            					groupedItems.add(item);
            				}
            			}
            			else
            			{
            				// A group holding only its header had no match, so it is dropped
            				// rather than showing an empty heading.
            				if( groupedItems.size() > 1 )
            				{
            					suggestions.addAll(groupedItems);
            				}
            				
            				groupedItems.clear();
            				groupedItems.add(item);
            				
            				header = item;
            			}
            		}

            		// Flushes the last group, which the loop never closes because no later header
            		// follows it.
            		if( groupedItems.size() > 1 )
            		{
            			suggestions.addAll(groupedItems);
            		}
                	
            		FilterResults filterResults = new FilterResults();
                	filterResults.values = suggestions;
                	filterResults.count = suggestions.size();
                	
                	return filterResults;
            	}
            	else
            	{
            		FilterResults filterResults = new FilterResults();
                	// With no text typed every item, headers included, is offered as a copy of
                	// items.
                	filterResults.values = new ArrayList<ListItem>(items);
                	filterResults.count = items.size();
                	
                	return filterResults;
            	}
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults)
            {
            	ArrayList<ListItem> filteredList = new ArrayList<>();
            	if( filterResults != null )
            	{
            		// A count of zero leaves currentItems empty, so the dropdown gets no rows.
            		if( filterResults.count > 0 )
            		{
            			// The unchecked cast holds because both branches of performFiltering store
            			// an ArrayList of ListItem.
            			filteredList.addAll((List<ListItem>) filterResults.values);
            		}
            	}
            	
            	currentItems = filteredList;
                notifyDataSetChanged();
            }
        };	
	}	
}
