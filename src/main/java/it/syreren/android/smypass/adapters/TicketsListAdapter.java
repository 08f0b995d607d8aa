/*
 * Binds support tickets to list rows that show a title, a priority dot, the creation date, a
 * request-type icon, the customer name and the machine model with its serial. A null or empty list
 * is shown as a single no-result placeholder row, for which getItem returns null and getItemId -1.
 * updateData replaces the list and triggers a redraw. The string tag on each row view decides
 * whether a recycled view can be reused or must be inflated again.
 */
package it.syreren.android.smypass.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.privezo.alto.AltoUtil;

import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SmyPass.Priority;
import it.syreren.android.smypass.SmyPass.RequestType;
import it.syreren.android.smypass.SmyPass.Ticket;

import java.util.ArrayList;

public class TicketsListAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;
    Context context;
    private ArrayList<Ticket> tickets;

    public TicketsListAdapter(Context context, ArrayList<Ticket> data) {
        this.context = context;
        this.tickets = data;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updateData(ArrayList<Ticket> data) {
        this.tickets = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        int count = (tickets != null ? tickets.size() : 0);
        // Returning 1 for an empty list makes room for the placeholder, so position 0 then has no
        // ticket and getItem returns null for it.
        return (count > 0 ? count : 1);
    }

    @Override
    public Object getItem(int position) {
        if(tickets != null && tickets.size() > 0) {
            return tickets.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        if(tickets != null && tickets.size() > 0) {
            return position;
        }
        return -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(tickets != null && tickets.size() > 0) {
            // A view without a tag would be reused as it is; every view this adapter inflates is
            // tagged, so only a former no-result row forces a new inflation.
            if (convertView == null || (convertView.getTag() != null && !convertView.getTag().equals("row_ticket"))) {
                convertView = inflater.inflate(R.layout.row_ticket, null);
                convertView.setTag("row_ticket");
            }
            Ticket ticket = tickets.get(position);
            TextView lblTitle = convertView.findViewById(R.id.lblTitle);
            lblTitle.setText(ticket.getFormattedTitle());

            ImageView imgDot = convertView.findViewById(R.id.imgDot);

            // Priority M shows a yellow dot, A a red one, B a cyan one and any other none. A switch
            // on a String throws NullPointerException if priorityId is null.
            switch(ticket.realmGet$priorityId()) {
                case Priority.PRIORITY_MEDIUM:
                    imgDot.setBackground(context.getDrawable(R.drawable.dot_yellow));
                    break;
                case Priority.PRIORITY_HIGH:
                    imgDot.setBackground(context.getDrawable(R.drawable.dot_red));
                    break;
                case Priority.PRIORITY_LOW:
                    imgDot.setBackground(context.getDrawable(R.drawable.dot_cyan));
                    break;
                default:
                    // Any other priority clears the dot, so a recycled row does not keep its old one.
                    imgDot.setBackground(null);
                    break;
            }

            TextView lblDate = convertView.findViewById(R.id.lblDate);
            // Only the date part is shown, as two-digit day and month and a four-digit year.
            lblDate.setText(AltoUtil.dateToString(ticket.realmGet$creationDate(), "dd/MM/yyyy"));

            ImageView imgIcon = convertView.findViewById(R.id.imgIcon);

            // As with priority, a null requestTypeId makes this String switch throw
            // NullPointerException.
            switch(ticket.realmGet$requestTypeId()) {
                case RequestType.REQUEST_HELP_DESK:
                    imgIcon.setBackground(context.getDrawable(R.drawable.ticket_help_desk));
                    break;
                case RequestType.REQUEST_SPARE_PARTS:
                    imgIcon.setBackground(context.getDrawable(R.drawable.ticket_spare_parts));
                    break;
                case RequestType.REQUEST_TECH_SUPPORT:
                    imgIcon.setBackground(context.getDrawable(R.drawable.ticket_tech_support));
                    break;
                default:
                    // Clearing the icon stops a recycled row from showing the previous ticket's
                    // request type.
                    imgIcon.setBackground(null);
            }

            TextView lblCustomerName = convertView.findViewById(R.id.lblCustomerName);
            lblCustomerName.setText(ticket.realmGet$customerName());

            TextView lblMachineSerial = convertView.findViewById(R.id.lblMachineSerial);
            // The serial goes in parentheses right after the model with no space, so model X and
            // serial 12 give X(12); a null part shows as the text null.
            lblMachineSerial.setText(ticket.realmGet$machineModel() + "(" + ticket.realmGet$machineSerial() + ")");
        }
        else {
            // Inflated anew each time and tagged, so a later content row will not reuse it.
            convertView = inflater.inflate(R.layout.row_no_result, null);
            convertView.setTag("row_no_result");
        }

        return convertView;
    }
}
