/*
 * Shows the fields of one Ticket as read-only text. TicketFragment assigns currentTicket and adds
 * this fragment as the details tab; onCreateView binds the labels, and setupFragment then copies
 * each ticket field into its label. Status, priority and request type are stored as ids and turned
 * into display text.
 */
package it.syreren.android.smypass;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privezo.alto.AltoFragment;
import com.privezo.alto.AltoUtil;

import it.syreren.android.smypass.SmyPass.Priority;
import it.syreren.android.smypass.SmyPass.RequestType;
import it.syreren.android.smypass.SmyPass.Ticket;

public class TicketDetailsFragment extends AltoFragment {

    /**
     * Assigned by TicketFragment instead of through arguments, on every setup including restores;
     * it must be set before setupFragment because loadFields reads it without a null check.
     */
    public Ticket currentTicket;
    private View rootView;
    private TextView lblCreationDate;
    private TextView lblStatus;
    private TextView lblCompany;
    private TextView lblName;
    private TextView lblRole;
    private TextView lblPhone;
    private TextView lblMobile;
    private TextView lblEmail;
    private TextView lblPriority;
    private TextView lblRequestType;
    private TextView lblMachineSerial;
    private TextView lblMachineModel;
    private TextView lblNote;

    public TicketDetailsFragment() {

    }

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setHasOptionsMenu( true );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // The cached view keeps the label references bound below, so a later onCreateView reuses
        // them instead of inflating again.
        if ( rootView != null ) {
            return rootView;
        }

        rootView = inflater.inflate( R.layout.fragment_ticket_details, null );

        lblCreationDate = rootView.findViewById( R.id.lblCreationDate );
        lblStatus = rootView.findViewById( R.id.lblStatus );
        lblCompany = rootView.findViewById( R.id.lblCompany );
        lblName = rootView.findViewById( R.id.lblName );
        lblRole = rootView.findViewById( R.id.lblRole );
        lblPhone = rootView.findViewById( R.id.lblPhone );
        lblMobile = rootView.findViewById( R.id.lblMobile );
        lblEmail = rootView.findViewById( R.id.lblEmail );
        lblPriority = rootView.findViewById( R.id.lblPriority );
        lblRequestType = rootView.findViewById( R.id.lblRequestType );
        lblMachineSerial = rootView.findViewById( R.id.lblMachineSerial );
        lblMachineModel = rootView.findViewById( R.id.lblMachineModel );
        lblNote = rootView.findViewById( R.id.lblNote );

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater menuInflater ) {
        super.onCreateOptionsMenu( menu, menuInflater );
        // Removes every item, so this tab shows no menu of its own.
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
    }

    /**
     * This method is called automatically after Fragment.onCreateView()
     *
     * @param savedInstanceState
     */
    @Override
    public void setupFragment( Bundle savedInstanceState ) {
        // The labels are refilled on every setup from whatever ticket the parent assigned last.
        loadFields();
    }

    /**
     * This method will load the values of the Ticket inside the fields
     */
    private void loadFields() {
        // The creation date is formatted as day/month/four-digit year.
        lblCreationDate.setText( AltoUtil.dateToString( currentTicket.realmGet$creationDate(), "dd/MM/yyyy" ) );
        // Status, priority and request type ids go through the model's getDescription and then
        // AltoUtil.getString with this context to get their display text.
        lblStatus.setText( AltoUtil.getString( getContext(), Ticket.getDescription( currentTicket.realmGet$ticketStatusId() ) ) );
        // The remaining fields are shown as stored on the ticket.
        lblCompany.setText( currentTicket.realmGet$smiCompany() );
        lblName.setText( currentTicket.realmGet$customerName() );
        lblRole.setText( currentTicket.realmGet$customerRole() );
        lblPhone.setText( currentTicket.realmGet$customerPhone() );
        lblMobile.setText( currentTicket.realmGet$customerMobile() );
        lblEmail.setText( currentTicket.realmGet$customerEmail() );
        lblPriority.setText( AltoUtil.getString( getContext(), Priority.getDescription( currentTicket.realmGet$priorityId())) );
        lblRequestType.setText( AltoUtil.getString( getContext(), RequestType.getDescription( currentTicket.realmGet$requestTypeId() ) ) );
        lblMachineSerial.setText( currentTicket.realmGet$machineSerial() );
        lblMachineModel.setText( currentTicket.realmGet$machineModel() );
        lblNote.setText( currentTicket.realmGet$note() );
    }
}
