/*
 * Holds one list row, either a header or an item according to itemType, with a category id,
 * display text and an attached object of any type.
 */
package it.syreren.android.smypass;

public class ListItem {

    public static final int kItemType_Header = 1;
    public static final int kItemType_Item = 2;

    public int itemType;
    public String categoryId;
    public String itemDescription;
    public Object itemObject;

    public ListItem(int itemType, String categoryId, String itemDescription, Object itemObject)
    {
        this.itemType = itemType;
        this.categoryId = categoryId;
        this.itemDescription = itemDescription;
        this.itemObject = itemObject;
    }
}
