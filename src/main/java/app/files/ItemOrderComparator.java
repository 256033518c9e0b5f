package app.files;

import com.zalratec.textclip.component.ListItem;

import java.util.Comparator;

public class ItemOrderComparator implements Comparator<ListItem> {

    @Override
    public int compare(ListItem item1, ListItem item2) {
        // Orders items by ascending getType value; items of equal type compare as equal.
        return item1.getType() - item2.getType();
    }
}
