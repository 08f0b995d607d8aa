/*
 * Builds the fixed list of main-menu rows and renders each one as an icon plus a label, dimmed
 * when disabled and shaded when selected. The constructor fills the list once and reads the
 * app-wide offline flag, so in offline mode every entry except local content and logout is marked
 * disabled. selectMenuItem marks at most one row by its code and asks the list to redraw, and
 * getView reads that flag again each time it binds a recycled row.
 */
package it.syreren.android.smypass.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.syreren.android.smypass.AppDelegate;
import it.syreren.android.smypass.R;
import it.syreren.android.smypass.SmyPass.MenuItem;

import java.util.ArrayList;

public class MainMenuListAdapter extends BaseAdapter {

    /**
     * Item codes identify entries for selectMenuItem and are not list positions: local content
     * (code 4) is added after troubleshooting (code 5), so code 5 sits at position 3 and code 4 at
     * position 4.
     */
    public static final int kMainMenu_NewTicket = 1;
    public static final int kMainMenu_Tickets = 2;
    public static final int kMainMenu_TechSheets = 3;
    public static final int kMainMenu_LocalContent = 4;
    public static final int kMainMenu_TroubleShootings = 5;
    public static final int kMainMenu_Chat = 6;
    public static final int kMainMenu_NewPassword = 7;
    public static final int kMainMenu_Logout = 8;

    private LayoutInflater inflater = null;
    Context context;
    private ArrayList<MenuItem> menuItems;

    public MainMenuListAdapter(Context context, boolean visibleLogout) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The flag is read only here, so a later change of offline mode has no effect until a new
        // adapter is built.
        boolean enabled = !AppDelegate.getInstance().isOfflineMode;

        this.menuItems = new ArrayList<>();

        this.menuItems.add(new MenuItem(kMainMenu_NewTicket, R.string.menu_new_ticket, R.drawable.ic_new_ticket_24dp, enabled));
        this.menuItems.add(new MenuItem(kMainMenu_Tickets, R.string.menu_tickets, R.drawable.ic_tickets_24dp, enabled));
        this.menuItems.add(new MenuItem(kMainMenu_TechSheets, R.string.menu_tech_sheets, R.drawable.ic_tech_sheets_24dp, enabled));
        this.menuItems.add(new MenuItem(kMainMenu_TroubleShootings, R.string.menu_trouble_shootings, R.drawable.ic_trouble_shooting_24dp, enabled));
        this.menuItems.add(new MenuItem(kMainMenu_LocalContent, R.string.menu_local_content, R.drawable.ic_downloaded_24dp, true));
        this.menuItems.add(new MenuItem(kMainMenu_Chat, R.string.menu_chat, R.drawable.ic_chat_24dp, enabled));
        this.menuItems.add(new MenuItem(kMainMenu_NewPassword, R.string.menu_new_password, R.drawable.ic_new_password_24dp, enabled));
        // Without logout the list has seven rows instead of eight.
        if(visibleLogout) this.menuItems.add(new MenuItem(kMainMenu_Logout, R.string.menu_logout, R.drawable.ic_logout_24dp, true));
    }

    /**
     * Sets the flag on the matching item and clears it on all others, so at most one row is
     * shaded; a code with no match leaves nothing selected.
     */
    public void selectMenuItem(int itemCode) {
        for(MenuItem item : this.menuItems) {
            if(item.itemCode == itemCode) {
                item.isSelected = true;
            } else {
                item.isSelected = false;
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return this.menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the item code; to get the code, read it from the item
        // returned by getItem.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.row_main_menu, null);
        }

        MenuItem item = this.menuItems.get(position);

        View imgIcon = convertView.findViewById(R.id.icon);
        imgIcon.setBackground(context.getDrawable(item.itemIconRes));
        TextView lblItem = convertView.findViewById(R.id.lblItem);
        lblItem.setText(context.getString(item.itemNameRes));

        // Disabled items are only drawn at half opacity; this adapter does not override isEnabled,
        // so the list still treats them as clickable.
        lblItem.setAlpha(item.isEnabled ? 1.0f : 0.5f);
        imgIcon.setAlpha(item.isEnabled ? 1.0f : 0.5f);
        // The selected row is shaded.
        convertView.setBackgroundColor(item.isSelected ? ContextCompat.getColor(context, R.color.lightGray) : Color.TRANSPARENT);

        return convertView;
    }
}
