/*
 * Shows a right-edge drawer list that lets the user pick a destination folder for the items
 * checked in FileActivity's file list. Each loader rebuilds the shared items list the same way:
 * row 0 is a "move here" row holding the current path, row 1 is an "up" row holding the parent
 * path, and the directory or storage entries follow. The click handler reads those rows back by
 * position. Row 0 starts the move in FileActivity, row 1 goes up, and any other row enters a
 * directory. Context and icon ids must be set by onAttach before any loader runs, and onCreateView
 * must have found the list view.
 */
package com.zalratec.textclip.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;

import app.database.FileItemFactory;
import app.database.FileUtils;
import app.files.IntHolder;

import com.zalratec.textclip.R;
import com.zalratec.textclip.component.FileEntry;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.component.SettingsStore;

import java.io.File;
import java.util.ArrayList;

public class DirectoryFragment extends Fragment
{
    /**
     * currentPath is the directory on screen; the move row, the up-row root check and
     * FileActivity.moveItems all read it. items is the same list object the current adapter wraps,
     * so clearing it also empties the adapter.
     */
    DrawerLayout drawerLayout; private ListView listView;
    Context context; String currentPath; int upIconRes, moveIconRes; DirAdapter adapter;
    ArrayList<ListDirItem> items = new ArrayList<>();

    /**
     * Lists every storage volume instead of a directory's contents, under the same move and up
     * rows. It runs only from the up row, in mode 1, when the current path is a storage root.
     */
    private void loadStorageRoot(int mode, String pathname)
    { // Loading all storage path
        items.clear(); currentPath = pathname;
        ListDirItem moveItem = new ListDirItem();
        moveItem.fileName = getResources().getString(R.string.list_file_move);
        // storage carries the mode (1 or 4, see navigateTo). This holds for
        // all three loaders.
        moveItem.storage = mode; moveItem.path = pathname;
        moveItem.icon = moveIconRes; items.add(moveItem);

        File thisFile = new File(pathname);
        // Here path is the parent path, which is null when pathname has no parent.
        ListDirItem upItem = new ListDirItem(); upItem.fileName = thisFile.getPath(); upItem.storage = mode; upItem.path = thisFile.getParent(); upItem.icon = upIconRes; items.add(upItem);
        // The primary external storage path comes first, followed by whatever
        // FileUtils.getStorageDirs returns.
        String[] stlist = FileUtils.concatArrays(new String[]{Environment.getExternalStorageDirectory().getPath()}, FileUtils.getStorageDirs(context));
        FileItemFactory ifactory = new FileItemFactory();
        for(int i = 0; i < stlist.length; i++)
        {
            File f = new File(stlist[i]);
            // Each volume path becomes a FileEntry and then a row, just as directory entries do in
            // the other loaders.
            FileEntry fentry = ifactory.buildItemFromFile(f);
            ListDirItem listitem = new ListDirItem(context, fentry);
            items.add(listitem);
        }
        adapter = new DirAdapter(context, items.size(), items);
        listView.setAdapter(adapter);
    }

    /**
     * Mode 1 loader. If the path fails checkExecutable, it returns early and leaves the list,
     * currentPath and adapter untouched.
     */
    private void loadDirectory(int mode, String pathname)
    { // Loading All Directory and located in view / adapter.
        if(FileUtils.checkExecutable(context, pathname) == false)
        {
            return;
        }
        SettingsStore appSettings = new SettingsStore(context);
        // The sort order is read from settings on every load, so a changed sort applies the next
        // time a directory is opened.
        IntHolder listSort = new IntHolder(appSettings.getMenuListSort());

        items.clear(); currentPath = pathname;
        ListDirItem moveItem = new ListDirItem();
        moveItem.fileName = getResources().getString(R.string.list_file_move);
        moveItem.storage = mode; moveItem.path = pathname;
        moveItem.icon = moveIconRes; items.add(moveItem);

        File thisFile = new File(pathname);
        ListDirItem upItem = new ListDirItem(); upItem.fileName = thisFile.getPath(); upItem.storage = mode; upItem.path = thisFile.getParent(); upItem.icon = upIconRes; items.add(upItem);

        ArrayList<FileEntry> mlist = new FileItemFactory().listDirectory(listSort, pathname);
        for(int i = 0; i < mlist.size(); i++)
        {
            items.add(new ListDirItem(context, mlist.get(i)));
        }
        adapter = new DirAdapter(context, items.size(), items);
        listView.setAdapter(adapter);
    }

    /**
     * Mode 4 loader. It requires a writable path and takes its entries from listRemoteDirectory,
     * which is given the context.
     */
    private void loadFilteredDirectory(int mode, String pathname)
    { // Loading All Directory and located in view / adapter.
        if(FileUtils.checkWritable(context, pathname) == false)
        { // pathname should be writable.
            return;
        }
        SettingsStore appSettings = new SettingsStore(context);
        IntHolder listSort = new IntHolder(appSettings.getMenuListSort());

        items.clear(); currentPath = pathname;
        ListDirItem moveItem = new ListDirItem();
        moveItem.fileName = getResources().getString(R.string.list_file_move);
        moveItem.storage = mode; moveItem.path = pathname;
        moveItem.icon = moveIconRes; items.add(moveItem);

        File thisFile = new File(pathname);
        ListDirItem upItem = new ListDirItem(); upItem.fileName = thisFile.getPath(); upItem.storage = mode; upItem.path = thisFile.getParent(); upItem.icon = upIconRes; items.add(upItem);

        ArrayList<FileEntry> mlist = new FileItemFactory().listRemoteDirectory(context, listSort, pathname);
        for(int i = 0; i < mlist.size(); i++)
        {
            items.add(new ListDirItem(context, mlist.get(i)));
        }
        adapter = new DirAdapter(context, items.size(), items);
        listView.setAdapter(adapter);
    }

    private void setupDrawer()
    {
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener()
        {
            @Override public void onDrawerStateChanged(int newState) {}
            @Override public void onDrawerSlide(View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(View drawerView)
            {
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                ((FileActivity)context).bottomBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * The value named size is the mode from a row's storage field. A value of 1 selects the
     * executable-checked loader and 4 selects the writable-checked one. Any other value does
     * nothing.
     */
    public void navigateTo(int size, String pathname)
    {
        if(size == 1)
        {
            loadDirectory(size, pathname);
        }
        else if (size == 4)
        {
            loadFilteredDirectory(size, pathname);
        }
    }

    public void closeDrawer()
    {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    public void setupItemClick()
    {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View clickedview, int position, long id) {
                // adapter.items is the fragment's items list, so a position maps straight to the
                // row built by the last loader.
                ListDirItem item = adapter.items.get(position);
                if (position == 0)
                { // start moving file or directory
                    ((FileActivity)context).moveItems(item.storage, currentPath, ((FileActivity)context).fileList.getCheckedItemCount(), ((FileActivity)context).fileList.getCheckedItemPositions());
                }
                else if (position == 1)
                {
                    // At a storage root in mode 1, "up" shows the list of volumes rather than the
                    // parent directory.
                    if(item.storage == 1 && FileUtils.isStorageRoot(currentPath) == true)
                    { // list all root storages
                        loadStorageRoot(item.storage, FileUtils.getRootStorage().getPath());
                    }
                    else
                    {
                        navigateTo(item.storage, item.path);
                    }
                }
                else
                {
                    // Rows flagged isFile are not entered. They only show a toast.
                    if(item.isFile == true)
                    {
                        Toast.makeText(context, R.string.caution_msg2, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        navigateTo(item.storage, item.path);
                    }
                }
            }
        });
    }

    public void loadIconAttrs()
    {
        // Resolves two theme attributes to drawable resource ids. getResourceId returns 0 when an
        // attribute is absent. recycle must follow so the TypedArray is released.
        TypedArray typedArray = context.obtainStyledAttributes(new int[] { R.attr.ic_arrow_up, R.attr.ic_movehere});
        upIconRes = typedArray.getResourceId(0, 0); moveIconRes = typedArray.getResourceId(1, 0);
        typedArray.recycle();
    }

    public Boolean isDrawerOpen()
    {
        return drawerLayout.isDrawerOpen(Gravity.RIGHT);
    }

    public void openDrawer(int gravity)
    {
        // Always opens the right-edge drawer, whatever gravity is passed.
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onAttach(Context xcontext)
    {
        super.onAttach(xcontext);
        context = xcontext; loadIconAttrs();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_dir, container, false);
        drawerLayout = view.findViewById(R.id.frag_dir_drawer_layout);
        // adapter is still null until the first navigateTo, so the list starts empty.
        // CHOICE_MODE_NONE keeps rows from being checkable; a click only navigates or moves.
        listView = view.findViewById(R.id.frag_dir_listview); listView.setAdapter(adapter); listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        setupDrawer(); setupItemClick();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity; loadIconAttrs();
    }

    private class DirAdapter extends ArrayAdapter<ListDirItem>
    {
        ArrayList<ListDirItem> items;
        public DirAdapter(Context context, int textViewResourceId, ArrayList<ListDirItem> items)
        {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            // A row layout is inflated only when no recycled view is offered; otherwise the
            // recycled view is refilled.
            if (view == null)
            {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.item_dir_row, null);

                // On API level 28 only, the icon view of each newly inflated row is switched to
                // software rendering. Recycled rows keep that setting.
                if(Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
                {
                    ImageView iconView = view.findViewById(R.id.slide_item_icon);
                    iconView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }
            ListDirItem so = items.get(position);
            if (so != null)
            {
                ImageView icon = view.findViewById(R.id.slide_item_icon);
                TextView txt = view.findViewById(R.id.slide_item_txt);

                // Both the icon resource and the file name are set on every call, so a recycled
                // row never shows stale data.
                icon.setImageResource(so.icon);
                txt.setText(so.fileName);
            }
            return view;
        }
    }
}
