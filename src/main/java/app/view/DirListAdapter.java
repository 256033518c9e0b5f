/*
 * List adapter base that adds access to the full item list, a ListDirItem by position, and a
 * reload() hook.
 */
package app.view;

import android.widget.BaseAdapter;

import com.zalratec.textclip.component.ListDirItem;

import java.util.List;

public abstract class DirListAdapter extends BaseAdapter {


    public abstract List getItems();

    public abstract ListDirItem getDirItem(int i);

    public abstract void reload();
}
