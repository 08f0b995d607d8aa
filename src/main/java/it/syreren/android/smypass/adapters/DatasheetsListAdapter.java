/*
 * Lists Datasheet entries, each with its title, a document-type icon and two horizontal strips of
 * tappable chips, one per SerieTag and one per Keyword. Tapping a chip forwards that tag or
 * keyword to the DatasheetsListAdapterListener, which is held through a WeakReference so the
 * adapter alone does not keep it reachable. A null or empty list is reported as one row drawn with
 * row_no_result. updateData replaces the list and redraws.
 */
package it.syreren.android.smypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privezo.alto.AltoUtil;

import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SmyPass.Datasheet;
import it.syreren.android.smypass.SmyPass.Keyword;
import it.syreren.android.smypass.SmyPass.SerieTag;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DatasheetsListAdapter extends BaseAdapter
{
    /**
     * Receives the SerieTag or Keyword whose chip the user tapped in a row.
     */
    public interface DatasheetsListAdapterListener
    {
        void onSelectSerieTag( SerieTag serieTag );
        void onSelectKeyword( Keyword keyword );
    }

    Context context;
    /**
     * Held weakly; get() returns the listener only while something else still references it.
     */
    private WeakReference<DatasheetsListAdapterListener> weakListener;
    private LayoutInflater inflater = null;
    private ArrayList<Datasheet> datasheets;
    
    public DatasheetsListAdapter(Context context, ArrayList<Datasheet> datasheets, DatasheetsListAdapterListener listener)
    {
        this.context = context;
        this.datasheets = datasheets;
        this.weakListener = new WeakReference<>(listener);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void updateData( ArrayList<Datasheet> datasheets )
    {
    	this.datasheets = datasheets;
    	this.notifyDataSetChanged();
    }

    @Override
    public int getCount() 
    {
        int count = (datasheets != null) ? datasheets.size() : 0;
        
        // Returns 1 when empty so getView can draw the placeholder row; three datasheets give 3.
        return (count > 0) ? count : 1;
    }

    @Override
    public Object getItem(int position) 
    {
        return (datasheets != null && datasheets.size() > 0) ? datasheets.get(position) : null;
    }

    @Override
    public long getItemId(int position) 
    {
        // -1 marks the placeholder row, which has no Datasheet.
        return (datasheets != null && datasheets.size() > 0) ? position : -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) 
    {
        if( datasheets == null || datasheets.size() <= 0 )
        {
        	// Inflated fresh each time; its tag makes the next non-empty pass discard it instead
        	// of reusing it.
        	view = inflater.inflate(R.layout.row_no_result, null);
        	view.setTag("row_no_result");
        }
        else
        {
            if (view == null || (view.getTag() != null && !view.getTag().equals("row_datasheet")))
            {
                view = inflater.inflate(R.layout.row_datasheet, null);
            	view.setTag("row_datasheet");
            }
            
            Datasheet datasheet = datasheets.get(position);
            TextView txtTitle = view.findViewById(R.id.lblTitle);
            txtTitle.setText(datasheet.title);

            ImageView imgDocumentType = view.findViewById(R.id.imgDocumentType);
            // The icon is looked up through AltoUtil.getDrawable from whatever getDocumentIcon
            // returns for this datasheet.
            imgDocumentType.setImageDrawable( AltoUtil.getDrawable(context, datasheet.getDocumentIcon()) );

            TextView lblSerie = view.findViewById(R.id.lblSerie);
            HorizontalScrollView seriesScrollView = view.findViewById(R.id.seriesScrollView);
            LinearLayout seriesContentView = view.findViewById(R.id.seriesContentView);

            // A recycled row still holds the chips of the datasheet it showed before, so they are
            // removed before new ones are added.
            seriesContentView.removeAllViews();
            // With no serie tags the label and strip are set to GONE, so they take no space in the
            // row.
            if( datasheet.serieTags.size() > 0 )
            {
                lblSerie.setVisibility(View.VISIBLE);
                seriesScrollView.setVisibility(View.VISIBLE);

                // One chip per SerieTag in list order; each click listener captures its own final
                // serieTag.
                for( final SerieTag serieTag : datasheet.serieTags )
                {
                    TextView txtTag = new TextView(context);
                    txtTag.setText(serieTag.serieCode);
                    txtTag.setTextColor(context.getResources().getColor(R.color.darkBlue));
                    // Size 13 is in scaled pixels, while the padding of 8 and 3 and the end margin
                    // of 8 are raw pixels.
                    txtTag.setTextSize(13);
                    txtTag.setPadding(8, 3, 8, 3);
                    txtTag.setBackground(context.getDrawable(R.drawable.field_grey));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMarginEnd(8);
                    txtTag.setLayoutParams(params);
                    txtTag.setOnClickListener(null);
                    txtTag.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            weakListener.get().onSelectSerieTag(serieTag);
                        }
                    });

                    seriesContentView.addView(txtTag);
                }
            }
            else
            {
                lblSerie.setVisibility(View.GONE);
                seriesScrollView.setVisibility(View.GONE);
            }

            TextView lblKeyword = view.findViewById(R.id.lblKeyword);
            HorizontalScrollView keywordsScrollView = view.findViewById(R.id.keywordsScrollView);
            LinearLayout keywordsContentView = view.findViewById(R.id.keywordsContentView);

            // Cleared for the same reason as the series strip, then filled with one chip per
            // Keyword.
            keywordsContentView.removeAllViews();
            if( datasheet.keywords.size() > 0 )
            {
                lblKeyword.setVisibility(View.VISIBLE);
                keywordsScrollView.setVisibility(View.VISIBLE);

                for( final Keyword keyword : datasheet.keywords )
                {
                    TextView txtTag = new TextView(context);
                    txtTag.setText(keyword.keyword);
                    txtTag.setTextColor(context.getResources().getColor(R.color.darkBlue));
                    txtTag.setTextSize(13);
                    txtTag.setPadding(8, 3, 8, 3);
                    txtTag.setBackground(context.getDrawable(R.drawable.field_grey));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    params.setMarginEnd(8);
                    txtTag.setLayoutParams(params);
                    txtTag.setOnClickListener(null);
                    txtTag.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            weakListener.get().onSelectKeyword(keyword);
                        }
                    });

                    keywordsContentView.addView(txtTag);
                }
            }
            else
            {
                // Hidden the same way when the datasheet has no keywords.
                lblKeyword.setVisibility(View.GONE);
                keywordsScrollView.setVisibility(View.GONE);
            }
        }
        
        return view;
    }	
}
