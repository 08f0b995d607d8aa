/*
 * Shows a paged, searchable list of tickets fetched through the shared web service manager, and
 * opens a detail screen when a ticket is tapped. Submitting a search, closing the search, pulling
 * to refresh and scrolling to the bottom each set queryListIndex and call reloadData. reloadData
 * requests up to ten tickets from that offset, filtered by the search text. didGetTickets accepts
 * only the response to the stored pending action and replaces or extends currentTickets.
 * refreshData then pushes the list into the adapter and re-enables the bottom trigger.
 * setupFragment reads the views built in onCreateView, so it needs them to exist first.
 */
package it.syreren.android.smypass;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoReturnCode;

import it.syreren.android.smypass.SmyPass.Ticket;
import it.syreren.android.smypass.adapters.TicketsListAdapter;
import it.syreren.android.smypass.webservice.WebServiceAction;
import it.syreren.android.smypass.webservice.WebServiceManager;

import java.util.ArrayList;

public class TicketsFragment extends AltoFragment implements WebServiceManager.WebServiceManagerDelegateGetTickets {

    /**
     * Page size sent with every request: the first page covers offsets 0 to 9, and a bottom scroll
     * then asks for the next ten from offset 10.
     */
    private static final int MAX_RESULTS_PER_CALL = 10;

    private View rootView;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private SearchView searchView;

    private TicketsListAdapter ticketsListAdapter;

    /**
     * Holds every page loaded so far. It is created or restored in setupFragment and handed to the
     * adapter in refreshData.
     */
    private ArrayList<Ticket> currentTickets;
    /**
     * Offset of the next request. Zero means a fresh load whose answer replaces the list; any
     * other value is the index where the new page is inserted.
     */
    private int queryListIndex = 0;

    /**
     * Handle of the outstanding request. Callbacks compare against it by identity and it is
     * cleared once answered, so stale or unrelated responses are dropped.
     */
    private WebServiceAction getTicketsAction;
    /**
     * Gate for the scroll trigger. It is off while a request runs, so the repeated onScroll calls
     * do not start duplicate loads. It is turned on again by refreshData or after a failure.
     */
    private boolean isBottomTriggerEnabled = false;

    private WebServiceManager webServiceManager;

    // fragment life cycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootFragment = true;

        webServiceManager = AppDelegate.getInstance().webServiceManager;
        // Registers for ticket callbacks; onDestroy removes it so the manager stops calling a
        // destroyed fragment.
        webServiceManager.addDelegate(this);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // forzatura portrait mode
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // When the view is requested again, the already built layout is returned, keeping the
        // existing list, adapter and listeners instead of inflating a fresh copy.
        if (rootView != null) {
            return rootView;
        }

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tickets, null);

        searchView = rootView.findViewById(R.id.searchView);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the search view expands it, not only the icon.
                searchView.setIconified(false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();
                // A new search starts from offset 0, so its answer replaces the old results
                // instead of being appended to them.
                queryListIndex = 0;
                swipeRefreshLayout.setRefreshing(true);
                reloadData();

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchView.clearFocus();
                // Closing also restarts from the first page, using whatever text the field holds
                // at that point.
                queryListIndex = 0;
                swipeRefreshLayout.setRefreshing(true);
                reloadData();

                return false;
            }
        });

        listView = rootView.findViewById(R.id.listView);
        listView.setClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                Ticket clickedTicket = (Ticket) ticketsListAdapter.getItem(index);
                if (clickedTicket != null) {
                    openTicket(clickedTicket);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (isBottomTriggerEnabled) {
                    // The check fires when the last row is visible on a list taller than the screen.
                    // Example: 10 rows, 6 visible, first visible 4 gives 4 == 10 - 6, so it fires.
                    // queryListIndex then becomes 10 and can't fire again until the list grows
                    // past 10.
                    if (firstVisibleItem == totalItemCount - visibleItemCount && queryListIndex < totalItemCount && totalItemCount > visibleItemCount) {
                        // The next offset is the current count. For example, with 10 tickets
                        // loaded the request starts at 10, and didGetTickets inserts the page at
                        // index 10, which is the end of the list.
                        queryListIndex = currentTickets.size();
                        swipeRefreshLayout.setRefreshing(true);
                        reloadData();
                    }
                }
            }
        });
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh keeps the current search text and reloads from the first page.
                // The layout already shows its own spinner, so setRefreshing is not called here.
                queryListIndex = 0;
                reloadData();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // cambio la label
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView txtTitle = toolbar.findViewById(R.id.lblTitle);
        txtTitle.setText(getString(R.string.menu_tickets));

        // Clearing the menu leaves this screen with no action items.
        menu.clear();
    }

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

        webServiceManager.removeDelegate(this);
    }

    // setup del fragment
    @Override
    public void setupFragment(Bundle savedInstanceState) {
        // On a first start the list is empty and a full load begins. On restore, the saved tickets
        // and filter are shown without a network call.
        if (savedInstanceState == null) {
            // start primario (da menu) non è arrivato nessun dato

            swipeRefreshLayout.setRefreshing(true);
            currentTickets = new ArrayList<>();
            reloadData();
        } else {
            // è stato fatto il restore
            currentTickets = (ArrayList<Ticket>) savedInstanceState.getSerializable("currentTickets");

            String txtSearchFilter = savedInstanceState.getString("txtFilter");
            // Passing false for submit means restoring the text does not fire onQueryTextSubmit
            // and start a reload.
            searchView.setQuery(txtSearchFilter, false);
            searchView.setIconified(false);

            refreshData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Every loaded page is saved, so a restore shows the same rows.
        outState.putSerializable("currentTickets", currentTickets);

        String txtFilter = searchView.getQuery().toString();
        outState.putString("txtFilter", txtFilter);
    }

    private void reloadData() {
        isBottomTriggerEnabled = false;
        // getTickets returns the action that the callbacks match against. Storing a new one
        // replaces the old, so the answer to an earlier request is then ignored.
        getTicketsAction = webServiceManager.getTickets(queryListIndex, MAX_RESULTS_PER_CALL, searchView.getQuery().toString());
    }

    // datasource delegate
    @Override
    public void didGetTickets(WebServiceAction action, ArrayList<Ticket> tickets) {
        if (action != getTicketsAction) {
            return;
        }

        getTicketsAction = null;
        swipeRefreshLayout.setRefreshing(false);
        // At offset 0 the list is replaced; for example, a search with 3 results leaves exactly
        // those 3. Otherwise the page is inserted at queryListIndex. An empty page at a nonzero
        // offset leaves the list unchanged, with queryListIndex equal to its size, so the scroll
        // check stays false until the list grows.
        if (queryListIndex == 0) {
            currentTickets.clear();
            currentTickets.addAll(tickets);
        } else {
            currentTickets.addAll(queryListIndex, tickets);
        }

        refreshData();
    }

    @Override
    public void didFailGetTickets(WebServiceAction action, AltoReturnCode altoReturnCode) {
        if (action != getTicketsAction) {
            return;
        }

        getTicketsAction = null;
        swipeRefreshLayout.setRefreshing(false);

        WebServiceManager.manageWebServiceFail(getActivity(), altoReturnCode, getString(R.string.error_retrieving_data), null);

        // Re-enables the scroll gate after the failed attempt, the same as after a successful
        // refresh.
        isBottomTriggerEnabled = true;
    }

    private void refreshData() {
        // The first call creates the adapter; later calls update the existing one.
        if (listView.getAdapter() != null) {
            ticketsListAdapter.updateData(currentTickets);
            ticketsListAdapter.notifyDataSetChanged();
        } else {
            ticketsListAdapter = new TicketsListAdapter(getContext(), currentTickets);
            listView.setAdapter(ticketsListAdapter);
            ticketsListAdapter.notifyDataSetChanged();
        }

        swipeRefreshLayout.setRefreshing(false);
        isBottomTriggerEnabled = true;
    }

    private void openTicket(Ticket clickedTicket) {
        TicketFragment ticketFragment = new TicketFragment();
        Bundle args = new Bundle();
        // The tapped ticket goes to the detail screen in its arguments bundle under the key
        // currentTicket.
        args.putSerializable("currentTicket", clickedTicket);
        ticketFragment.setArguments(args);

        pushFragment(ticketFragment, "ticketFragment", true);
    }

    @Override
    public void didProgress(WebServiceAction action, float progress) {

    }
}
