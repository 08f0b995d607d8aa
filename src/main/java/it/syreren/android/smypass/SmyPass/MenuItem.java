/*
 * Plain holder for one menu entry: a numeric code, resource ids for its name and icon, an enabled
 * flag, and a selection flag that starts false and is not set by the constructor.
 */
package it.syreren.android.smypass.SmyPass;

public class MenuItem {
    public int itemCode;
    public int itemNameRes;

    public int itemIconRes;
    public boolean isEnabled;

    public boolean isSelected = false;

    public MenuItem(int itemCode, int itemNameRes, int itemIconRes, boolean isEnabled) {
        this.itemCode   = itemCode;
        this.itemNameRes= itemNameRes;
        this.itemIconRes= itemIconRes;
        this.isEnabled  = isEnabled;
    }
}
