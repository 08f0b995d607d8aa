/*
 * Offers a datasheet search form with three autocomplete fields: machine series grouped under
 * division headers, machine serial numbers, and keywords, all taken from the current user's
 * smyPassData. Choices are written into one DatasheetSearchFilter. A series and a machine exclude
 * each other, and any selection resets synopticId to -1. Selected keywords appear as removable
 * chips. The search button copies the keyword field's free text into searchString and hands the
 * filter to a listener held through a weak reference. The filter survives recreation through the
 * saved bundle, and reloadDataWithFilter lets a caller swap in a filter and run the search.
 */
package it.syreren.android.smypass;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;

import it.syreren.android.smypass.SmyPass.DatasheetSearchFilter;
import it.syreren.android.smypass.SmyPass.Keyword;
import it.syreren.android.smypass.SmyPass.Machine;
import it.syreren.android.smypass.SmyPass.MachineSerie;
import it.syreren.android.smypass.adapters.AutocompleteTextViewCategorisedListAdapter;
import it.syreren.android.smypass.adapters.AutocompleteTextViewGenericListAdapter;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SearchDatasheetFragment extends AltoFragment {

    // Delegate

    public interface SearchDatasheetFragmentListener {
        /**
         * Receives the fragment's own currentFilter instance, not a copy, so the listener sees
         * later edits to it.
         */
        public void searchDatasheetFragmentBtnSearch(DatasheetSearchFilter datasheetSearchFilter);
    }

    // Views

    private View                    rootView;

    private AutoCompleteTextView    txtMachineSerie;
    private AutoCompleteTextView    txtMachineSerial;
    private AutoCompleteTextView    txtKeywords;
    private LinearLayout            keywordsContentView;
    private Button                  btnSearch;

    // Adapters

    private ArrayList<ListItem>             listItems;
    /**
     * Built over listItems, so its rows are the headers and series produced by
     * createDataStructure.
     */
    private AutocompleteTextViewCategorisedListAdapter machineSerieAdapter;
    private AutocompleteTextViewGenericListAdapter machineAdapter;
    private AutocompleteTextViewGenericListAdapter keywordsAdapter;

    // Variables

    private DatasheetSearchFilter       currentFilter;

    // Delegate

    private WeakReference<SearchDatasheetFragmentListener> weakListener;

    // Webservices

    private WebServiceManager webServiceManager;



    // LIFECYCLE -------------------------------------------------------------------------------------------------------|

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        webServiceManager = AppDelegate.getInstance().webServiceManager;

        // createDataStructure runs here, before onCreateView, because the series adapter is built
        // from listItems.
        createDataStructure();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated once and reused, so the fields and their listeners are not created
        // again when the view is recreated.
        if (rootView != null) return rootView;

        rootView = inflater.inflate(R.layout.fragment_search_datasheet, null);

        // Machine Serie field

        machineSerieAdapter = new AutocompleteTextViewCategorisedListAdapter(getContext(), R.layout.row_autocomplete_textview, listItems);
        txtMachineSerie = rootView.findViewById(R.id.txtMachineSerie);
        txtMachineSerie.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // On focus loss show the selected MachineSerie again, on focus clear the field
                if (!hasFocus) {
                    refreshFields();
                } else {
                    txtMachineSerie.setText(null);
                }
            }
        });

        txtMachineSerie.setAdapter(machineSerieAdapter);
        txtMachineSerie.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListItem item = machineSerieAdapter.getItem(position);

                // Type 1 is a section header and cannot be selected
                if (item.itemType != ListItem.kItemType_Header) {
                    // A series and a machine exclude each other: picking a series drops the
                    // machine. synopticId is reset to -1 on every change of filter.
                    currentFilter.machineSerie = (MachineSerie) item.itemObject;
                    currentFilter.synopticId = -1;
                    currentFilter.machine = null;

                    // Clearing focus fires the focus listener above, which also calls
                    // refreshFields, so the field shows the chosen series' full description rather
                    // than the typed text.
                    txtMachineSerie.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(txtMachineSerie.getWindowToken(), 0);

                    refreshFields();
                }
            }
        });

        // Machine Serial field

        machineAdapter = new AutocompleteTextViewGenericListAdapter(getContext(), R.layout.row_autocomplete_textview, webServiceManager.currentUser.smyPassData.machines);
        txtMachineSerial = rootView.findViewById(R.id.txtMachineSerial);
        txtMachineSerial.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // On focus loss clear the selected Machine if the field is empty, then show the selection again
                if (!hasFocus) {
                    // Only an empty field clears the machine. Text matching no item keeps the
                    // previous machine, and refreshFields then replaces the typed text with that
                    // machine's serial number.
                    if (txtMachineSerial.getText().toString().equals("")) currentFilter.machine = null;
                    refreshFields();
                }
            }
        });

        txtMachineSerial.setAdapter(machineAdapter);
        txtMachineSerial.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Mirrors the series case: picking a machine drops any selected series and resets
                // synopticId.
                currentFilter.machine = (Machine) machineAdapter.getItem(position);
                currentFilter.synopticId = -1;
                currentFilter.machineSerie = null;

                txtMachineSerial.clearFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtMachineSerial.getWindowToken(), 0);

                refreshFields();
            }
        });

        // Keywords field

        keywordsContentView = rootView.findViewById(R.id.keywordsContentView);
        keywordsAdapter = new AutocompleteTextViewGenericListAdapter(getContext(), R.layout.row_autocomplete_textview, webServiceManager.currentUser.smyPassData.keywords);
        txtKeywords = rootView.findViewById(R.id.txtKeywords);
        txtKeywords.setAdapter(keywordsAdapter);
        txtKeywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The item is read before the field is emptied, since emptying it filters the
                // list again.
                Keyword selectedKeyword = (Keyword) keywordsAdapter.getItem(position);

                txtKeywords.setText(null);
                currentFilter.synopticId = -1;

                // The list is created on first use. contains relies on Keyword equality, so
                // picking a keyword already in the filter adds nothing and leaves the chips
                // unchanged.
                if (currentFilter.keywords == null) currentFilter.keywords = new ArrayList<>();
                if (!currentFilter.keywords.contains(selectedKeyword)) {
                    currentFilter.keywords.add(selectedKeyword);
                    reloadKeywords();
                }
            }
        });

        // Button

        btnSearch = rootView.findViewById(R.id.btnSearch);

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The weak reference keeps the listener from being held alive by this fragment; if
                // it was never added or has been collected, tapping does nothing.
                if (weakListener != null && weakListener.get() != null) {

                    // The text still in the keyword field is sent as searchString alongside the
                    // selected keyword chips.
                    currentFilter.searchString = txtKeywords.getText().toString();
                    weakListener.get().searchDatasheetFragmentBtnSearch(currentFilter);
                }
            }
        });

        return rootView;
    }



    // ADD LISTENER ----------------------------------------------------------------------------------------------------|

    public void addListener(SearchDatasheetFragmentListener listener) {
        // Each call replaces the previous listener; only one is kept.
        weakListener = new WeakReference<>(listener);
    }



    // LIFECYCLE -------------------------------------------------------------------------------------------------------|

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // Shifts the root view up by its own height, so it starts displaced above its laid-out
        // position.
        rootView.setTranslationY(-rootView.getHeight());

        if (savedInstanceState == null) {
            currentFilter = new DatasheetSearchFilter();
        } else {
            // Only a restored filter can hold selections, so the fields and chips are redrawn only
            // in this branch.
            currentFilter = (DatasheetSearchFilter) savedInstanceState.getSerializable("currentFilter");
            refreshFields();
            reloadKeywords();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("currentFilter", currentFilter);
    }



    // LOAD DATA -------------------------------------------------------------------------------------------------------|

    private void refreshFields() {

        // A null selection sets the text to null, which empties the field.
        txtMachineSerie.setText(currentFilter.machineSerie != null ? currentFilter.machineSerie.getFullDescription() : null);
        txtMachineSerial.setText(currentFilter.machine != null ? currentFilter.machine.serialNumber : null);
    }

    private void reloadKeywords() {

        // The chip row is rebuilt from scratch: one grey TextView per keyword, in list order, each
        // with a margin of 8 on its end side.
        keywordsContentView.removeAllViews();

        if (currentFilter.keywords != null) {
            for (Keyword keyword: currentFilter.keywords) {

                final TextView txtKeyword = new TextView(getContext());
                txtKeyword.setText(keyword.keyword);
                txtKeyword.setTextColor(getResources().getColor(R.color.darkBlue));
                txtKeyword.setTextSize(15);
                // setPadding takes pixels, while setTextSize(15) is in sp.
                txtKeyword.setPadding(8,3,8,3);
                txtKeyword.setBackground(getContext().getDrawable(R.drawable.field_grey));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layoutParams.setMarginEnd(8);
                txtKeyword.setLayoutParams(layoutParams);

                // A final copy is needed because the anonymous click listener captures it.
                final Keyword finalKeyword = keyword;

                txtKeyword.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a chip removes its keyword from the filter and its own view,
                        // without rebuilding the row.
                        currentFilter.keywords.remove(finalKeyword);
                        keywordsContentView.removeView(txtKeyword);
                    }
                });

                keywordsContentView.addView(txtKeyword);
            }
        }
    }

    private void createDataStructure() {

        // The result is a flat list for the grouped adapter, in which a header row comes before
        // each run of series from one division.
        listItems = new ArrayList<>();

        ArrayList<MachineSerie> machineSeries = webServiceManager.currentUser.smyPassData.machineSeries;

        // Sorts the shared machineSeries list in place by serieOrder. Headers depend on this
        // order: one is added whenever the division code differs from the previous listed series,
        // so division codes A, A, B, A yield headers A, B, A.
        Collections.sort(machineSeries, new Comparator<MachineSerie>() {
            @Override
            public int compare(MachineSerie o1, MachineSerie o2) {
                return o1.serieOrder.compareTo(o2.serieOrder);
            }
        });

        String lastDivisionCode = "";

        // Type 1 marks a division header, type 2 a selectable serie
        for (MachineSerie machineSerie: machineSeries) {

            // Series without SmyCall documents are skipped. Because the header is added inside
            // this check, a division with no listed series gets no header.
            if (machineSerie.hasSmyCallDocuments) {

                if (!machineSerie.divisionCode.equals(lastDivisionCode)) {
                    listItems.add(new ListItem(ListItem.kItemType_Header, machineSerie.divisionCode, machineSerie.divisionDesc, null));
                    lastDivisionCode = machineSerie.divisionCode;
                }
                listItems.add(new ListItem(ListItem.kItemType_Item, machineSerie.divisionCode, machineSerie.serieCode, machineSerie));
            }
        }
    }



    /**
     * Replaces the filter, redraws the fields and chips, then runs a search as the button does.
     * The passed filter's searchString is overwritten with the keyword field's current text.
     */
    public void reloadDataWithFilter(DatasheetSearchFilter datasheetSearchFilter) {

        currentFilter = datasheetSearchFilter;

        refreshFields();
        reloadKeywords();

        currentFilter.searchString = txtKeywords.getText().toString();
        weakListener.get().searchDatasheetFragmentBtnSearch(currentFilter);
    }
}
