/*
 * Feeds a list with one row per AllegatoTicket, showing its icon, file name, type text, formatted
 * size and a cloud icon that depends on whether its local file exists. When the list is null or
 * empty the adapter still reports one row and draws the row_no_result layout there, so the list
 * shows a placeholder instead of going blank. Rows are recycled by tag: a view tagged with another
 * layout's name is replaced, a row_allegato view is reused. updateData swaps in a new list and
 * redraws.
 */
package it.syreren.android.smypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SmyPass.AllegatoTicket;

import java.io.File;
import java.util.ArrayList;

public class AllegatiListAdapter extends BaseAdapter
{
    Context context;
	private LayoutInflater inflater = null;
	private ArrayList<AllegatoTicket> allegati;
	
    public AllegatiListAdapter( Context context, ArrayList<AllegatoTicket> allegati)
	{
		this.context = context;
		this.allegati = allegati;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
    
    public void updateData( ArrayList<AllegatoTicket> allegati )
    {
    	this.allegati = allegati;
    	this.notifyDataSetChanged();
    }

	@Override
	public int getCount() 
	{
        // Reports 1 rather than 0 when there is nothing to show, so getView is called once and
        // draws the placeholder; for example null or an empty list gives 1, three entries give 3.
        int count = (allegati != null) ? allegati.size() : 0;
        
        return (count > 0) ? count : 1;
	}

	@Override
	public Object getItem(int position) 
	{
		return (allegati != null && allegati.size() > 0) ? allegati.get(position) : null;
	}

	@Override
	public long getItemId(int position) 
	{
		// -1 marks the placeholder row, which has no backing AllegatoTicket.
		return (allegati != null && allegati.size() > 0) ? position : -1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
        if( allegati == null || allegati.size() <= 0 )
        {
        	// Always inflated fresh in the empty case so a recycled row_allegato view never
        	// appears with old data; its tag makes the next non-empty pass replace it.
        	view = inflater.inflate(R.layout.row_no_result, null);
        	view.setTag("row_no_result");
        }
        else
        {
            if (view == null || (view.getTag() != null && !view.getTag().equals("row_allegato")))
            {
                view = inflater.inflate(R.layout.row_allegato, null);
            	view.setTag("row_allegato");
            }
            
            // position is in range here because getCount returned the list's own size in this
            // branch.
            AllegatoTicket allegato = allegati.get(position);

            ImageView imageView = view.findViewById(R.id.imgFileType);
            imageView.setBackground(allegato.getIcon(context));

            TextView txtFilename = view.findViewById(R.id.lblFilename);
            TextView txtDescription = view.findViewById(R.id.lblDescription);
            TextView txtFileSize = view.findViewById(R.id.lblFileSize);
            ImageView imgFileStatus = view.findViewById(R.id.imgStatus);

            txtFilename.setText( allegato.realmGet$fileName() );
            txtDescription.setText( allegato.getAllegatoType(context) );
            txtFileSize.setText( allegato.getFormattedSize() );
            // The path comes from getLocalPath; only its presence on this device is checked, not
            // its contents.
            File file = new File(allegato.getLocalPath(context));
            // cloud_ok is chosen only when that file already exists, otherwise the plain cloud
            // icon is shown.
            imgFileStatus.setBackground( context.getDrawable( (file.exists()) ? R.drawable.cloud_ok : R.drawable.cloud) );
        }
        
        return view;
	}	
}
