/*
 * Runs a file browser whose ViewPager has four tabs: storage shortcuts, a folder listing, reading
 * history and bookmarks. It lists local folders through java.io.File and SAF folders through
 * DocumentFile, runs name search, content search and thumbnail creation in AsyncTasks, and opens
 * books in BookActivity. The reader reports progress back through a Messenger into
 * SaveUpdateHandler. The parts share mutable fields: storageType and the current* path fields,
 * fileItems, currentAdapter, searchState and three sequence counters. Every task copies its
 * counter when it starts and stops once the counter has moved on. Tab views are built by
 * TabPagerAdapter, so view fields such as fileList or histGrid stay null until their page is
 * instantiated.
 */
package com.zalratec.textclip.activity;

import android.Manifest;
import android.app.AlarmManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.database.DbConnection;
import app.database.DialogHelper;
import app.database.DisplayUtils;
import app.database.DocumentFileHelper;
import app.database.FileDao;
import app.database.FileItemFactory;
import app.database.FileUtils;
import app.database.HistoryDao;
import app.database.HostDao;
import app.database.MemoDao;
import app.database.PageCacheHelper;
import app.database.ReaderSettings;
import app.database.TextHelper;
import app.files.DirectoryFilter;
import app.files.FileNameFilter;
import app.files.FileQueryComparator;
import app.files.FileSortComparator;
import app.files.FolderFilter;
import app.files.IntHolder;
import app.files.ItemQueryComparator;
import app.files.ItemSortComparator;
import app.files.NameSearchFilter;
import app.files.SupportedFolderFilter;
import app.files.SupportedFileFilter;
import app.imaging.FadeInImageListener;
import app.view.DirListAdapter;
import app.view.ProgressHandler;
import app.view.SearchResultSource;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.zalratec.textclip.R;
import com.zalratec.textclip.FileType.EpubFile;
import com.zalratec.textclip.FileType.PdfUtil;
import com.zalratec.textclip.component.BaseDataStore;
import com.zalratec.textclip.component.FileEntry;
import com.zalratec.textclip.component.ListDirItem;
import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.SavedState;
import com.zalratec.textclip.etc.HostItem;
import com.zalratec.textclip.etc.RefCountedGroup;
import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.etc.StorageFile;
import com.zalratec.textclip.init.AppContext;
import com.zalratec.textclip.init.AppPaths;
import com.zalratec.textclip.init.AppStorage;
import com.zalratec.textclip.span.SelectionSpan;
import com.zalratec.textclip.widget.BookSearchView;
import com.zalratec.textclip.widget.BookmarkDialog;
import com.zalratec.textclip.widget.ClearHistoryDialog;
import com.zalratec.textclip.widget.DeleteDialog;
import com.zalratec.textclip.widget.HostShortcutDialog;
import com.zalratec.textclip.widget.ImageFAButton;
import com.zalratec.textclip.widget.PrevMarkDialog;
import com.zalratec.textclip.widget.UnzipNameDialog;
import com.zalratec.textclip.widget.UpdateInfoDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

/**
 * Dialog handlers, Handler callbacks and AsyncTask pre/progress/post callbacks all run on the main
 * looper and change these fields directly, so most methods below assume main-thread use. The
 * doInBackground loops run on a pool thread and read the sequence counters there.
 */
public class FileActivity extends AppCompatActivity {
    // region Constants
    private static final int REQ_VIEWER = 102;
    /**
     * Request code for the ACTION_OPEN_DOCUMENT_TREE picker launched by ensureAccess and
     * ensureSafAccess; onActivityResult persists the granted tree under the key held in treeUuid.
     */
    private static final int REQ_FOLDER_PICK = 201;
    /**
     * Passed to FileUtils.requestStoragePermission from loadLocalDir and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQ_PERMISSIONS = 101;

    /**
     * The two media message codes are posted to MediaReceiver's own handler; they are told apart
     * by Message.what, and each is debounced separately with hasMessages.
     */
    private static final int MSG_MEDIA_MOUNTED = 0;
    private static final int MSG_MEDIA_EJECTED = 1;
    /**
     * Shares the value 0 with MSG_MEDIA_MOUNTED but is only ever sent to the search
     * ProgressHandler built in setupSearchMenu, so the two never meet on the same queue.
     */
    private static final int MSG_FILE_SEARCH = 0;
    /**
     * View types for ContentResultAdapter and BookmarkAdapter; both adapters report
     * getViewTypeCount() of 2, so these values must stay 0 and 1.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * Negative results from FileUtils.countPasteItems that moveItems turns into toasts; any other
     * result goes on to the move dialog, where a non-zero value is printed next to the
     * dialog_file_same text.
     */
    private static final int ERR_MOVE_EXISTS = -1;
    private static final int ERR_MOVE_SUBDIR = -2;
    // endregion

    // region Tab models
    private final FileItemFactory fileScanner = new FileItemFactory();
    /**
     * hostItems row 0 is the Recent entry and row 1 the Device entry, because loadHosts always
     * adds them first; editHost, HostListAdapter and updateHostPath depend on index 0 being
     * Recent. HostListAdapter holds this same list instance.
     */
    ArrayList<HostItem> hostItems = new ArrayList<HostItem>();
    /**
     * DirectoryAdapter wraps this list by reference, so loadLocalDir and loadSafDir clear and
     * refill it in place. The search tasks' finishResults and applySearchState replace the
     * reference with a clone. Rename, delete, move and select-all index it with ListView
     * positions, so it has to be in the same order as the rows on screen.
     */
    ArrayList<ListDirItem> fileItems = new ArrayList<ListDirItem>();
    /**
     * Backs HistoryGridAdapter; loadHistory and refreshHistory refill it with at most 80 rows from
     * HistoryDao.
     */
    ArrayList<ListDirItem> histItems = new ArrayList<ListDirItem>();
    /**
     * Bookmark rows with a synthetic header row (format 100) put before each new title by
     * loadMemos and refreshMemos; the headers are disabled rows in BookmarkAdapter.
     */
    ArrayList<SavedState> memoItems = new ArrayList<SavedState>();
    // endregion

    // region Toolbar
    private Toolbar toolbar;
    /**
     * Indeterminate spinner that MediaReceiver shows as soon as a mount or USB broadcast arrives
     * and hides when its delayed reload message runs.
     */
    private ProgressBar toolbarProgress;
    // endregion

    // region Tabs
    ViewPager pager;
    /**
     * Shown by the search tasks in onPreExecute and hidden in onPostExecute or onCancelled.
     */
    ProgressBar itemProgress;
    /**
     * Mirrors the pager page (0 storage, 1 folder list, 2 history, 3 bookmarks) through
     * onPageSelected; it picks the options menu, the target of refreshTab and the tab captured by
     * SelectionCallback.
     */
    int currentTab;
    // endregion

    // region Host tab
    AbsListView hostList;
    /**
     * Replaced by a new HostListAdapter on every loadHosts call.
     */
    HostListAdapter hostAdapter;
    ImageFAButton fab;
    // endregion

    // region List tab
    LinearLayout listLayout;
    /**
     * setStateText shows this only when the list is empty and hides it otherwise.
     */
    TextView listStateText;
    /**
     * Normally holds currentPath; while a search runs, onProgressUpdate writes each scanned folder
     * here and onPostExecute puts currentPath back.
     */
    TextView pathText;
    ListView fileList;
    /**
     * Holds a DirectoryAdapter, NameResultAdapter or ContentResultAdapter; click handlers,
     * openBook, updateHistoryPos and onSaveInstanceState branch on its runtime class to tell a
     * plain listing from search results.
     */
    DirListAdapter currentAdapter;
    /**
     * normalBar and selectBar are swapped by toggleSelectMode with fadeOutSlideIn and
     * slideOutFadeIn.
     */
    FrameLayout normalBar;
    FrameLayout selectBar;
    ImageButton editBtn;
    ImageButton createBtn;
    ImageButton shortcutBtn;
    ImageButton sortBtn;
    ImageButton undoBtn;
    ImageButton moveBtn;
    ImageButton deleteBtn;
    ImageButton renameBtn;
    // endregion

    // region History tab
    AbsListView histGrid;
    /**
     * Null until the history page is built; onActivityResult, MediaReceiver and refreshHistory
     * check it before use.
     */
    HistoryGridAdapter histAdapter;
    TextView histStateText;
    // endregion

    // region Memo tab
    ListView memoList;
    /**
     * Set only by loadMemos; refreshMemos calls notifyDataSetChanged on it directly, so it needs
     * the bookmark page to have been built first.
     */
    BookmarkAdapter memoAdapter;
    TextView memoStateText;
    // endregion

    // region Directory navigation config
    int sortOrder = 0;
    /**
     * 1 after loadLocalDir and 4 after loadSafDir; the create-folder, rename, move and search code
     * pick their FileUtils or DocumentFile branch from this value.
     */
    int storageType;
    /**
     * Read by showFileMenu for rows with a saved offset: 0 asks through PrevMarkDialog, 1 resumes,
     * 2 starts from the top; any other value opens nothing.
     */
    int resumeMode;
    /**
     * Primary external storage path; the listing falls back to it when a folder disappears,
     * history is cleared or a card is removed.
     */
    String rootPath;
    /**
     * Parent of the listed folder; handleBack passes it to refreshTab to go up. applySearchState
     * sets it from the search group's title.
     */
    String currentDir;
    /**
     * The folder being listed; onResume checks that it still exists, and the create, rename, move
     * and delete handlers reload it afterwards.
     */
    public String currentPath;
    String currentName;
    // endregion

    // region Preferences
    SettingsStore prefs;
    /**
     * When true, the Recent host row shows the recent file name after its folder, and tapping it
     * selects that file once the folder has loaded.
     */
    boolean showRecentPath = false;
    // endregion

    // region Search config
    private boolean autoEncoding;
    /**
     * autoEncoding and encoding are only passed on to TextHelper.loadText when content search
     * reads .txt files.
     */
    private String encoding;
    /**
     * Chooses name search (false) or content search (true); toggled by the switch in the search
     * view and stored through prefs.
     */
    boolean searchContent = false;
    /**
     * Generation counters. A task copies its counter in onPreExecute, and any later increment
     * makes it stop at its next check. Example: a name search starts with nameSearchSeq 3; a new
     * keystroke search bumps it to 4; the old task's next folder sees 3 < 4 and cancels itself.
     */
    int thumbSeq = 0;
    int nameSearchSeq = 0;
    int contentSearchSeq = 0;
    /**
     * Non-null while search results are active. It holds the keyword, the parent folder, the
     * folder searched and the live result list, and its ref count follows how many folders deep
     * the user has gone from the results (see navigateOrSearch).
     */
    RefCountedGroup searchState;
    /**
     * First visible positions pushed when a folder is opened from the list; restoreScroll pops one
     * on each step back, and clearSearch empties the stack.
     */
    Stack scrollPositions = new Stack();
    /**
     * Installed only for the length of collapseSearch, so that collapsing the search view from
     * code does not run searchExpandListener.
     */
    MenuItem.OnActionExpandListener searchCollapseListener;
    MenuItem.OnActionExpandListener searchExpandListener;
    // endregion

    // region Restore state
    String restoreUrl;
    /**
     * restoreUrl and restorePosition come from saved state in onCreate; the folder-list page uses
     * them once and then resets them.
     */
    int restorePosition;
    // endregion

    // region Action mode
    ActionMode actionMode;
    /**
     * Created once by startActionMode and reused; its tab field is set again each time an action
     * mode is created.
     */
    SelectionCallback selectionCallback;
    /**
     * True between toggleSelectMode(true) and toggleSelectMode(false); while set, row clicks only
     * refresh the checked-count title and do not open anything.
     */
    boolean selectMode = false;
    // endregion

    // region Images
    ImageLoader imageLoader;
    /**
     * Shared by the list, search and history adapters and by ThumbnailTask; set up by
     * initImageLoader before any adapter binds.
     */
    DisplayImageOptions imageOptions;
    FadeInImageListener fadeInListener = new FadeInImageListener();
    /**
     * Theme-dependent icon resource ids filled by readTabStyle; TypedArray.getResourceId returns 0
     * when the current theme lacks the attribute.
     */
    int recentIconRes;
    int deviceIconRes;
    int sdIconRes;
    int moveIconRes;
    // endregion

    // region Save handler + dialog
    SaveUpdateHandler saveHandler = new SaveUpdateHandler();
    /**
     * One helper serves every dialog the activity shows; its callbacks arrive either as Handler
     * messages or as SelectListener calls.
     */
    DialogHelper dialogs = new DialogHelper();
    // endregion

    // region Fragment
    DirectoryFragment bottomFragment;
    /**
     * The move target container (file_layout2); onCreate keeps it invisible and in front until the
     * Move button opens the fragment's drawer.
     */
    LinearLayout bottomBar;
    // endregion

    // region Misc state
    private String treeUuid;
    /**
     * Registered from a posted runnable in onCreate and unregistered in onDestroy.
     */
    private MediaReceiver mediaReceiver;
    private Menu optionsMenu;
    /**
     * Counts denials where the system will no longer show the permission prompt; the dialog
     * leading to app settings appears from the second such denial on.
     */
    private int permissionDenied = 0;
    /**
     * Limits crash reports of a failing thumbnail bind in DirectoryAdapter to the first one per
     * activity instance.
     */
    private boolean npeReported = false;
    private FirebaseAnalytics analytics;
    private AppStorage appState;
    /**
     * Remote switches read once in onCreate from BaseDataStore; loadAd uses them to decide whether
     * and how the banner loads.
     */
    private boolean adsEnabled;
    private boolean adsPrevented;
    /**
     * An ad closed less than this many seconds after it opened counts as an invalid click in
     * setupAdCloseTracking.
     */
    private int adDelaySec;
    /**
     * Picks the branch in buildAdSize: 0 fixed, 1 full width, 2 to 5 adaptive with a height cap,
     * anything else adaptive without a cap.
     */
    private int adSizeMode;
    private AdView adView;
    // endregion

    private void fadeOutSlideIn(FrameLayout hide, FrameLayout show) {
        //フェードアウトアニメーション
        Animation fadeOut = new AlphaAnimation(1, 0);
        // Swaps the folder list's normal bar for the selection bar when action mode starts; the
        // hidden bar fades out over 900 ms while the shown bar slides up from one of its own
        // heights below over 200 ms.
        fadeOut.setDuration(900);

        //スライドインアニメーション
        Animation slideIn
                = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0
        );
        slideIn.setDuration(200);

        // Visibility changes right after both animations start, so the layout switches at once and
        // does not wait for the animations to end.
        hide.startAnimation(fadeOut);
        show.startAnimation(slideIn);

        hide.setVisibility(View.GONE);
        show.setVisibility(View.VISIBLE);
    }

    /**
     * Back and the toolbar home button both come here. The history and bookmark tabs step one tab
     * to the left, the folder tab goes up one folder or back to the storage tab, and the storage
     * tab finishes the activity.
     */
    private void handleBack() {
        if (currentTab == 3) {
            pager.setCurrentItem(2);
        } else if (currentTab == 2) {
            pager.setCurrentItem(1);
        } else if (currentTab == 1) {
            // Go up one folder while the parent is reachable, else return to the storage tab
            boolean canNavigateUp = currentDir != null && !currentDir.isEmpty()
                    && (storageType != 1 || (!currentDir.equals("/") && new File(currentDir).canRead()))
                    && (storageType != 4 || !FileUtils.mapHasKey(appState.getEntries(), currentPath));
            // For local storage, going up is refused at "/" and when the parent folder can't be
            // read. For SAF storage it is refused when FileUtils.mapHasKey finds currentPath among
            // appState's entries, which loadHosts fills with the storage paths it lists. A null or
            // empty parent is also refused; in each refused case Back shows the storage tab.
            if (!canNavigateUp) {
                pager.setCurrentItem(0);
            } else {
                // reset true rebuilds the adapter, and isMove true makes loadLocalDir or
                // loadSafDir pop the scroll position pushed when this folder was entered; while a
                // search is active the same flag releases one level in navigateOrSearch.
                refreshTab(currentTab, currentDir, true, false, true);
            }
        } else {
            finish();
        }
    }

    /**
     * Starts BookActivity with the item and a Messenger on saveHandler, through which the reader
     * sends SaveItem progress back. With resume false the saved offset, page and percent are
     * zeroed first so the reader starts at the top. openItem is the only caller, and openItem is
     * only reached through openItemCopy, so these writes go to a clone and not to a list row.
     */
    private final void openBook(ListDirItem i, int pos, boolean resume, boolean fromSearch) {
        // Start from the beginning unless resuming
        if (!resume) {
            i.prevOffset = 0;
            i.prevPage = 0;
            i.prevPercent = 0f;
        }

        Intent intent = new Intent(this, BookActivity.class);
        intent.putExtra("ListDirItem", i);
        intent.putExtra("ListHandler", new Messenger(saveHandler));
        intent.putExtra("callActivity", 0);
        // Pass the hit positions of a content search
        if (fromSearch && currentAdapter instanceof ContentResultAdapter) {
            ContentResultAdapter adapter = (ContentResultAdapter) currentAdapter;
            String keyword = adapter.getKeyword();
            ArrayList<Integer> searchList = adapter.collectOffsets(i);
            int searchIndex = adapter.indexOfItem(pos, i, pos - searchList.size());
            intent.putExtra("searchWord", keyword);
            intent.putExtra("searchList", searchList);
            intent.putExtra("searchIndex", searchIndex);
            intent.putExtra("ListDirItem", i);
        }
        Log.d("debug path", i.path);
        Log.d("debug fileSize", String.valueOf(i.fileSize));
        Log.d("debug prevOffSet", String.valueOf(i.prevOffset));
        Log.d("debug doctype", String.valueOf(i.fileType));
        // The result code only comes back when the reader closes; reading progress arrives
        // separately through the Messenger. After the launch, prefs stores the file as the recent
        // entry that loadHosts and the floating button read.
        startActivityForResult(intent, REQ_VIEWER);

        // Save recent information
        prefs.saveRecentFile(i.storage, i.fileName, i.path, i.parentPath, i.contentUri, i.fileSize);
    }

    /**
     * Check before listing a SAF folder. It finds the registered storage key covering path, checks
     * that the stored tree uri belongs to that volume, that a persisted grant exists, and that the
     * folder exists and is writable. Each failed check throws a SecurityException that is caught
     * below to ask for a new tree grant; a missing key or missing folder only shows a toast. It
     * returns true only when every check passes.
     */
    private boolean ensureAccess(String path) {
        HashMap<String, String> map = appState.getEntries();
        String key = FileUtils.findMatchingKey(map, path);
        // No storage registered by loadHosts contains path, so there is no volume to ask
        // permission for.
        if (key == null) {
            Toast.makeText(this, R.string.error_msg16, Toast.LENGTH_SHORT).show();
            return false;
        }
        String name = new File(key).getName();
        try {
            String uuid = map.get(key);
            if (uuid == null) {
                throw new SecurityException();
            }
            // Authority recognition name match
            if (name.contains("-")) {
                // For volume folder names that contain a dash, that name must appear inside the
                // stored uri string; other names are matched through
                // DocumentFileHelper.isTreeNameMatch instead.
                if (!uuid.contains(name)) {
                    throw new SecurityException();
                }
            } else if (!DocumentFileHelper.isTreeNameMatch(this, key, uuid)) {
                throw new SecurityException();
            }
            // Authority matching check
            if (DocumentFileHelper.hasPersistedPermission(this, uuid)) {
                // The grant only counts if the document for this exact path exists and reports
                // canWrite.
                DocumentFile docFile = DocumentFileHelper.getDocumentFileForPath(this, new File(path));
                if (!docFile.exists()) {
                    Toast.makeText(this, R.string.error_msg16, Toast.LENGTH_SHORT).show();
                    return false;
                }
                // Check writable
                if (docFile.canWrite()) {
                    return true;
                } else {
                    throw new SecurityException();
                }

            } else {
                throw new SecurityException();
            }

        } catch (SecurityException e) {
            // Authorization request
            e.printStackTrace();
            // Keeps the storage key (a path) so that onActivityResult can store the granted tree
            // uri under it; onSaveInstanceState saves it in case the activity is recreated while
            // the picker is open.
            treeUuid = key;
            // The last path segment names the volume; for example a key ending in /card gives the
            // document id "card:", which is the root document of that volume on the external
            // storage provider.
            final String dirName = key.substring(key.lastIndexOf("/") + 1);

            dialogs.showExtSdPermissionDialog(this, new DialogHelper.SelectListener() {
                @Override
                public void onSelect(int index) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // EXTRA_INITIAL_URI asks the picker to open at that volume root, where the
                    // platform supports it.
                    Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", dirName + ":");
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                    startActivityForResult(intent, REQ_FOLDER_PICK);
                }
            });
            // Always false on this path. The grant is stored later in onActivityResult, and
            // nothing re-runs the caller, so the user has to repeat the action.
            return false;
        }
    }

    /**
     * Gate before write actions (edit mode, long press in a listing, move). It returns true
     * without checking for a null path, for paths in app storage, for paths without the FileUtils
     * filter keyword and below Lollipop. Otherwise it checks like ensureAccess, but tests
     * writability through StorageFile and skips the persisted-grant and existence checks.
     */
    private boolean ensureSafAccess(String path) {
        if (path == null) {
            return true;
        }
        if (FileUtils.isInAppStorage(this, path)) {
            return true;
        }
        if (!FileUtils.containsFilterKeyword(path)) {
            return true;
        }
        // Tree grants need ACTION_OPEN_DOCUMENT_TREE, which Android offers from API 21, so older
        // devices skip this check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        HashMap<String, String> map = appState.getEntries();
        String key = FileUtils.findMatchingKey(map, path);
        if (key == null) {
            Toast.makeText(this, R.string.error_msg16, Toast.LENGTH_SHORT).show();
            return false;
        }
        String name = new File(key).getName();
        try {
            String uuid = map.get(key);
            if (uuid == null) {
                throw new SecurityException();
            }
            // Authority recognition name match
            if (name.contains("-")) {
                if (!uuid.contains(name)) {
                    throw new SecurityException();
                }
            } else if (!DocumentFileHelper.isTreeNameMatch(this, key, uuid)) {
                throw new SecurityException();
            }
            // Check writable
            StorageFile file = new StorageFile(this, path);
            if (file.canWrite()) {
                return true;
            } else {
                throw new SecurityException();
            }
        } catch (SecurityException e) {
            // Authorization request
            e.printStackTrace();
            // Same recovery as ensureAccess: remember the key, offer the tree picker at the volume
            // root and report false.
            treeUuid = key;
            final String dirName = key.substring(key.lastIndexOf("/") + 1);
            dialogs.showExtSdPermissionDialog(this, new DialogHelper.SelectListener() {
                @Override
                public void onSelect(int index) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", dirName + ":");
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                    startActivityForResult(intent, REQ_FOLDER_PICK);
                }
            });
            return false;
        }
    }

    /**
     * Last checks before opening a row. The row must have progress data, and the file must still
     * exist (java.io.File for storage 1; an existing, readable DocumentFile from contentUri for
     * storage 4). A fileType 0 row must fit FileUtils.hasEnoughMemory for its fileSize, and
     * fileType 20 rows go through PdfUtil's password check. Every failure shows a toast and
     * returns without opening.
     */
    private void openItem(final ListDirItem i, final int pos, final boolean resume, final boolean fromSearch) {
        if (!i.hasProgress) {
            Toast.makeText(this, R.string.list_read_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        int storage = i.storage;
        if (storage == 1) {
            if (!new File(i.path).exists()) {
                Toast.makeText(this, R.string.error_msg16, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (storage == 4) {
            DocumentFile f = DocumentFileHelper.getDocumentFile(this, Uri.parse(i.contentUri));
            Log.d("debug chkFileItem", "file exists: " + f.exists());
            Log.d("debug chkFileItem", "file canRead: " + f.canRead());
            if (!f.exists() || !f.canRead()) {
                Toast.makeText(this, R.string.error_msg16, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Text needs enough free memory
        if (i.fileType == 0 && !FileUtils.hasEnoughMemory(this, i.fileSize)) {
            Toast.makeText(this, R.string.error_msg19, Toast.LENGTH_SHORT).show();
            return;
        }

        // PDF password show
        if (i.fileType == 20) {
            // Shared by both paths: when no password is needed it runs at once, otherwise it runs
            // from the password dialog's callback; it opens only if PdfUtil.unlockWithPassword
            // succeeds with i.password.
            final Runnable openRunnable = new Runnable() {
                @Override
                public void run() {
                    if (PdfUtil.unlockWithPassword(FileActivity.this, i.storage, i.path, i.contentUri, i.password)) {
                        openBook(i, pos, resume, fromSearch);
                    } else {
                        Toast.makeText(FileActivity.this, R.string.error_msg14, Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // needsPassword can raise an IOException, a NullPointerException or an
            // UnsatisfiedLinkError (a native method that could not be linked); each gets its own
            // toast and nothing opens.
            try {
                if (PdfUtil.needsPassword(this, i.storage, i.path, i.contentUri)) {
                    DialogHelper.SelectListener callback = new DialogHelper.SelectListener() {
                        @Override
                        public void onSelect(int index) {
                            openRunnable.run();
                        }
                    };
                    new DialogHelper().showPasswordDialog(this, i, callback);
                } else {
                    openRunnable.run();
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_msg21, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_msg14, Toast.LENGTH_SHORT).show();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.error_msg18, Toast.LENGTH_SHORT).show();
            }
        } else {
            openBook(i, pos, resume, fromSearch);
        }
    }

    /**
     * Clones the row before opening so that openBook's reset of prevOffset, prevPage and
     * prevPercent does not change the object held by the list or history adapters. If clone throws
     * CloneNotSupportedException, the original row is used.
     */
    private void openItemCopy(ListDirItem i, int pos, boolean resume, boolean fromSearch) {
        // clone file item
        try {
            i = i.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // open file
        openItem(i, pos, resume, fromSearch);
    }

    /**
     * Position 0 is the Recent item that loadHosts always adds first. Items with a shortcut are
     * saved shortcuts and get the delete dialog; the rest get the local storage dialog.
     */
    private void editHost(int pos, final HostItem item) {
        // Callers are the storage tab's long press and its action-mode Update item, so currentTab
        // is 0 here and each dialog's handler ends in loadHosts through refreshTab.
        if (pos == 0) {
            final FileEntry file = prefs.loadRecentFile();
            dialogs.showRecentHostDialog(item, file, showRecentPath, this, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    // The Recent dialog can change whether the path is shown, so the flag is read
                    // again before the rows rebind.
                    showRecentPath = prefs.isMenuRecentFile();
                    refreshTab(currentTab, null, false, false, false);
                }
            });
        } else if (item.shortcut != null) {
            dialogs.showDeleteHostDialog(item, this, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    refreshTab(currentTab, null, false, false, false);
                }
            });
        } else {
            dialogs.showLocalHostDialog(item, this, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    refreshTab(currentTab, null, false, false, false);
                }
            });
        }
    }

    /**
     * Bumps nameSearchSeq before execute; the new task copies the counter in onPreExecute, so a
     * task still running holds a smaller value and cancels at its next check. THREAD_POOL_EXECUTOR
     * lets the old and new tasks overlap until that happens.
     */
    private void startNameSearch(String word) {
        NameSearchTask task = new NameSearchTask(storageType, currentDir, currentPath, word);
        nameSearchSeq++;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Same pattern as startNameSearch, with contentSearchSeq guarding ContentSearchTask.
     */
    private void startContentSearch(String word) {
        ContentSearchTask task = new ContentSearchTask(storageType, currentDir, currentPath, word);
        contentSearchSeq++;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Callers also call bumpThumbSeq just before this, so thumbSeq rises by two per start; only
     * the fact that it rises matters, because tasks compare with < and not equality.
     */
    private void startThumbLoad() {
        ThumbnailTask task = new ThumbnailTask();
        thumbSeq++;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Picks the banner size from smallestScreenWidthDp and adSizeMode. Mode 0 returns fixed sizes,
     * mode 1 full width at 56 or 64 dp. Modes 2 to 5 take the anchored adaptive size and cap its
     * height at a mode and width dependent y. Example: mode 3 at 600 dp gives y 66; an adaptive
     * height of 50 stays 50, one of 90 becomes 66.
     */
    private final AdSize buildAdSize() {
        int adWidth = getResources().getConfiguration().smallestScreenWidthDp;

        // Fixed
        if (adSizeMode == 0) {
            // Under 600 dp smallest width the standard BANNER is used; wider screens get
            // FULL_BANNER.
            if (adWidth < 600) {
                return AdSize.BANNER;
            }
            return AdSize.FULL_BANNER;
        }
        // 64 is the cap left in place for mode 2 between 551 and 650 dp and for mode 5 at 550 dp
        // or less.
        int y = 64;
        // Full
        if (adSizeMode == 1) {
            if (adWidth < 600) {
                return new AdSize(adWidth, 56);
            }
            return new AdSize(adWidth, 64);
        }
        // Adaptive, capped by a height for each mode
        AdSize orientationAdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
        int mode = adSizeMode;
        // Mode 2 caps: up to 550 dp gives 58, 551 to 650 keeps 64, above 650 gives 70.
        if (mode == 2) {
            if (adWidth <= 650) {
                if (adWidth <= 550) {
                    y = 58;
                }
            } else {
                y = 70;
            }
        } else if (mode == 3) {
            if (adWidth > 650) {
                y = 72;
            } else if (adWidth > 550) {
                y = 66;
            } else {
                y = 60;
            }
        } else if (mode == 4) {
            if (adWidth > 650) {
                y = 74;
            } else if (adWidth > 550) {
                y = 68;
            } else {
                y = 62;
            }
        } else {
            // Modes above 5 (and below 0) skip the cap: the adaptive size is returned as is,
            // except that widths under 10 dp fall back to BANNER.
            if (mode != 5) {
                if (adWidth < 10) {
                    return AdSize.BANNER;
                }
                return orientationAdSize;
            }
            if (adWidth > 650) {
                y = 76;
            } else if (adWidth > 550) {
                y = 70;
            }
        }
        // The adaptive height wins when it is positive and below the cap; a zero or larger height
        // gives the cap. Example: y 70 with adaptive height 62 gives AdSize(width, 62); adaptive
        // height 0 gives AdSize(width, 70).
        if (orientationAdSize.getHeight() > 0 && orientationAdSize.getHeight() < y) {
            return new AdSize(adWidth, orientationAdSize.getHeight());
        } else {
            return new AdSize(adWidth, y);
        }
    }

    /**
     * Converts a dp value to whole pixels with the display density, truncating: 50 dp at density
     * 2.75 gives 137.5, returned as 137.
     */
    private final int dpToPx(int rows) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rows, metrics);
        return (int) size;
    }

    /**
     * Creates a fresh DirectoryFragment in file_layout2, commits, and runs
     * executePendingTransactions so the Move button can call navigateTo on it in the same click;
     * it uses the framework FragmentManager, not the support one.
     */
    private void showBottomFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        bottomFragment = new DirectoryFragment();
        transaction.replace(R.id.file_layout2, bottomFragment);
        transaction.commit();
        getFragmentManager().executePendingTransactions();
    }

    /**
     * Clears the shared memory cache and builds options with resetViewBeforeLoading, so a recycled
     * row drops its old image before the new load; images are cached in memory only, EXIF-rotated,
     * scaled EXACTLY and decoded as ARGB_8888. ThumbnailTask evicts single entries from this
     * memory cache after it rewrites a file.
     */
    private void initImageLoader() {
        imageLoader = ImageLoader.getInstance();
        imageLoader.clearMemoryCache();
        imageOptions = new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheInMemory(true).cacheOnDisk(false).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
    }

    /**
     * Wraps the incoming context with DisplayUtils.createLocalizedContext before super, so every
     * resource lookup of this activity goes through the returned context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        Context localized = DisplayUtils.createLocalizedContext(newBase);
        super.attachBaseContext(localized);
    }

    /**
     * The order matters. AppContext is set before AppStorage.getInstance, and setTheme runs before
     * readTabStyle and setContentView so that theme attributes and inflated views use the chosen
     * theme. Preferences, rootPath, restore state and the image loader are ready before
     * setupPager, because building the pages loads data and binds rows right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Context
        AppContext.initContext(getApplicationContext());
        // appState holds the storage-key map, the folder observer and watchPath; loadHosts,
        // ensureAccess, handleBack, onResume and onDestroy all go through this one instance.
        appState = AppStorage.getInstance();

        // Setup analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // Init preferences
        prefs = new SettingsStore(this);
        int style = FileUtils.getAppTheme(prefs.isMenuTheme());
        setTheme(style);

        // Tab icons from theme
        readTabStyle();

        // Display setting
        AppPaths.applyWindowFlags(this, 0, false, Color.BLACK);

        // Remote setting
        BaseDataStore settings = new BaseDataStore(this);
        // Remote switches are read once here; loadAd later uses adsEnabled, adsPrevented,
        // adDelaySec and adSizeMode when the storage tab is built.
        adsEnabled = settings.isRemoteAdEnabled();
        adsPrevented = settings.isRemoteAdPreventEnabled();
        adDelaySec = settings.getRemoteAdPreventSec();
        adSizeMode = settings.getRemoteAdSize();

        // Preferences
        ReaderSettings pref = new ReaderSettings(this, 0, -1);
        // ReaderSettings is built with (0, -1) only to read the list preferences copied into
        // fields here; later changes go through prefs setters.
        sortOrder = pref.listSort;
        showRecentPath = pref.recentFile;
        searchContent = pref.searchContent;
        resumeMode = pref.fileResumeType;
        autoEncoding = pref.encodeAuto;
        encoding = pref.encodeSet;
        rootPath = Environment.getExternalStorageDirectory().getPath();

        // Restore state
        if (savedInstanceState != null) {
            // Without a saved "restore_url", the primary storage path is used; restoreUrl is then
            // consumed when the folder-list page is built.
            restoreUrl = savedInstanceState.getString("restore_url", Environment.getExternalStorageDirectory().getPath());
            restorePosition = savedInstanceState.getInt("restore_position", 0);
            // treeUuid comes back so that a tree-picker result arriving after recreation is stored
            // under the right key.
            treeUuid = savedInstanceState.getString("restore_uuid", "");
        }

        // Load ImageLoader
        initImageLoader();

        // Content view and toolbar
        setContentView(R.layout.activity_file);
        toolbar = findViewById(R.id.file_toolbar);
        setSupportActionBar(toolbar);
        // The home arrow is handled in onOptionsItemSelected, which routes it to handleBack like
        // the Back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Progress
        toolbarProgress = findViewById(R.id.toolbar_progress);
        // Tints the toolbar spinner grey with SRC_IN on its indeterminate drawable.
        PorterDuffColorFilter fIcon = new PorterDuffColorFilter(Color.parseColor("#999999"), PorterDuff.Mode.SRC_IN);
        toolbarProgress.getIndeterminateDrawable().setColorFilter(fIcon);

        // Loading progress
        itemProgress = findViewById(R.id.item_file_progress);

        // bottomBar
        bottomBar = findViewById(R.id.file_layout2);
        // Kept above the pager but invisible until the Move button shows it and opens the
        // fragment's drawer.
        bottomBar.bringToFront();
        bottomBar.setVisibility(View.INVISIBLE);

        // ViewPager setup
        setupPager();

        // Define MediaReceiver
        final IntentFilter diskFilter = new IntentFilter();
        diskFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        diskFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: data uri, so this filter only matches with the
        // scheme added; the USB actions carry no data and need their own filter without it.
        diskFilter.addDataScheme("file");

        final IntentFilter usbfilter = new IntentFilter();
        usbfilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbfilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mediaReceiver = new FileActivity.MediaReceiver();
        // Registration is posted so it runs after onCreate returns. onDestroy catches
        // IllegalArgumentException from unregisterReceiver in case this runnable never ran.
        pager.post(new Runnable() {
            @Override
            public void run() {
                registerReceiver(mediaReceiver, diskFilter);
                registerReceiver(mediaReceiver, usbfilter);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // invalidateOptionsMenu in onPageSelected makes this run again on each tab change, so the
        // menu always matches currentTab.
        super.onCreateOptionsMenu(menu);

        // Inflate menu by tab
        if (currentTab == 0) getMenuInflater().inflate(R.menu.menu_file_host, menu);
        if (currentTab == 1) {
            getMenuInflater().inflate(R.menu.menu_file_list, menu);
            // Only the folder tab stores optionsMenu and wires the search view; collapseSearch and
            // expandSearch read optionsMenu, so they need this tab's menu to have been created
            // once.
            optionsMenu = menu;
            setupSearchMenu(menu);
        }
        if (currentTab == 2) getMenuInflater().inflate(R.menu.menu_file_hist, menu);
        if (currentTab == 3) getMenuInflater().inflate(R.menu.menu_file_mark, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                return true;

            case R.id.menu_file_search:
                // The search item works through its own action view (set up in setupSearchMenu),
                // so its plain click is just consumed.
                return true;

            case R.id.menu_file_clearhistory:
                new ClearHistoryDialog(this, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // After history is cleared, the hosts, the folder listing (back at
                        // rootPath with a new adapter) and the history grid are all reloaded,
                        // because each shows recent data.
                        loadHosts();
                        loadLocalDir(rootPath, true, false, false, null);
                        loadHistory();
                    }
                });
                return true;

            case R.id.menu_file_host_edit:
                startActionMode();
                return true;

            case R.id.menu_file_app_exit:
                // Ends the whole process at once, skipping the normal onPause and onDestroy
                // callbacks.
                System.exit(0);
                return true;

            case R.id.menu_file_setting:
                Intent intent2 = new Intent(this, OptionActivity.class);
                startActivity(intent2);
                // The settings screen replaces this activity; it is finished and not left on the
                // back stack.
                finish();
                return true;

            case R.id.menu_file_app_info:
                new UpdateInfoDialog(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_PERMISSIONS:
                if (grantResults.length == 0) {
                    // finishAffinity exists from API 16; ActivityCompat.finishAffinity covers
                    // older releases.
                    if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                        finishAffinity();
                    } else {
                        ActivityCompat.finishAffinity(this);
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission accept
                    if (Environment.getExternalStorageDirectory().canWrite()) {
                        setupPager();
                    } else {
                        // APP restart
                        PendingIntent intent = PendingIntent.getActivity(this, 0, getIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);
                        manager.set(AlarmManager.RTC, System.currentTimeMillis() + 1800L, intent);
                        if (Build.VERSION_CODES.JELLY_BEAN <= Build.VERSION.SDK_INT) {
                            finishAffinity();
                        } else {
                            ActivityCompat.finishAffinity(this);
                        }
                    }

                } else {
                    int sdk = Build.VERSION.SDK_INT;
                    // never ask
                    if (sdk >= Build.VERSION_CODES.M
                            && !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // Example: the first refusal with "don't ask again" makes the count 1 and
                        // shows nothing; the second makes it 2 and shows the dialog whose handler
                        // opens the app details settings.
                        permissionDenied++;
                        // request
                        if (permissionDenied > 1) {
                            dialogs.showWritePermissionDialog(this, new Handler(Looper.getMainLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    // App save permission -> APP Detail Setting
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // appState.observer, when present, is checked and then stopped here. A deleted current
        // folder sends the listing back to primary storage with a new adapter; a folder flagged as
        // changed is reloaded in place. refreshTab uses currentTab, so on any other tab that tab
        // is reloaded instead and the path is not used.
        super.onResume();
        if (adView != null) {
            adView.resume();
        }

        // Check Observer
        if (appState.observer != null) {
            if (currentPath != null) {
                File file = new File(currentPath);
                if (!file.exists()) {
                    // folder removed
                    String sdcard = Environment.getExternalStorageDirectory().getPath();
                    refreshTab(currentTab, sdcard, true, false, false);
                } else if (appState.observer.changed) {
                    // folder changed
                    refreshTab(currentTab, currentPath, false, false, false);
                }
            }
            // Observer stop
            appState.stopObserver();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save Data
        outState.putString("restore_url", currentPath);
        // The scroll position is saved only for a plain folder listing on the folder tab; search
        // results are not restored, and onCreate then reads 0.
        if (currentTab == 1 && currentAdapter instanceof DirectoryAdapter) {
            outState.putInt("restore_position", fileList.getFirstVisiblePosition());
        }
        outState.putString("restore_uuid", treeUuid);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {

        // The ad is destroyed, the receiver removed and the folder observer stopped before
        // super.onDestroy.
        if (adView != null) {
            adView.destroy();
        }
        if (mediaReceiver != null) {
            try {
                unregisterReceiver(mediaReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Observer stop
        appState.stopObserver();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onPause() {
        // The banner is paused before super.onPause, and onResume resumes it, so it does not run
        // while the activity is hidden.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From BookActivity
        if (requestCode == REQ_VIEWER) {
            // Refresh search view
            if (searchState != null) {
                // Only while search results are active: focus is cleared from the toolbar so the
                // search view does not take the keyboard back when the reader closes.
                toolbar.clearFocus();
            }

            // Re-apply the brightness setting
            switch (resultCode) {
                // Result code 503 from the reader makes this activity apply the stored brightness
                // (auto flag and value) through DisplayUtils.applyBrightness.
                case 503:
                    boolean auto = prefs.isSystemLightAuto();
                    int value = prefs.getSystemLightValue();
                    DisplayUtils.applyBrightness(this, auto, value);
                    break;
                default:
                    break;
            }
        }

        // From External storage card
        if (requestCode == REQ_FOLDER_PICK && resultCode == RESULT_OK) {
            // Uri from presentable authority
            Uri treeUri = data.getData();
            // Set Permission
            ContentResolver cr = getContentResolver();
            // Taking a persistable read and write grant keeps access to the tree after a restart;
            // the check in ensureAccess depends on it.
            int rw = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            cr.takePersistableUriPermission(treeUri, rw);
            // Keep the tree uri up to the volume id
            String value = treeUri.toString();
            // Keeps the tree uri up to and including the first encoded colon. Example:
            // ".../tree/card%3Adocs" becomes ".../tree/card%3A". A uri without "%3A" (or with it
            // at index 0) stores nothing.
            int start = value.indexOf("%3A");
            if (start > 0) {
                int end = start + 3;
                String uuid = value.substring(0, end);
                // Stored under the key remembered in treeUuid; loadHosts reads it back with
                // getFileUuidValue for each volume and puts it into appState's entries.
                prefs.setFileUuidValue(treeUuid, uuid);
                // The storage list and history grid are refreshed only when their pages have been
                // built.
                if (hostList != null) {
                    loadHosts();
                }
                if (histAdapter != null) {
                    histAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    // region Tab setup
    private void setupPager() {
        // ViewPager setup
        pager = findViewById(R.id.item_file_pager);
        // Called from onCreate and again after a permission grant; the new adapter builds every
        // page again, and clearOnPageChangeListeners keeps a second call from adding a duplicate
        // listener.
        PagerAdapter adapter = new TabPagerAdapter();
        // With an offscreen limit of 3, all four pages are built and kept, so view fields such as
        // fileList, histGrid and memoList stay valid while another tab is shown.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);
        pager.clearOnPageChangeListeners();
        // Tab index listener
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int i) {
                // Any action mode is ended on a page change, because SelectionCallback acts on the
                // tab it captured when it was created.
                finishActionMode();
                // For option menu update
                currentTab = i;
                // onCreateOptionsMenu runs again for the new tab.
                invalidateOptionsMenu();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // ViewPager set indicator listener
        TabLayout file_tabs = findViewById(R.id.item_file_tab);
        file_tabs.setupWithViewPager(pager);
    }

    /**
     * Builds each tab's page: it inflates the layout, stores the views in the activity's fields,
     * loads the data and attaches listeners, in that order, because the loaders set adapters on
     * the views just found. getItemPosition returns POSITION_NONE so a dataset change rebuilds
     * every page.
     */
    private class TabPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater = getLayoutInflater();

        TabPagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            // The object returned by instantiateItem is the page view itself, so removing it from
            // the container is all the cleanup needed.
            view.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getResources().getString(R.string.list_tab_storage);
            }
            if (position == 1) {
                return getResources().getString(R.string.list_tab_directory);
            }
            if (position == 2) {
                return getResources().getString(R.string.list_tab_history);
            }
            if (position == 3) {
                return getResources().getString(R.string.list_tab_bookmark);
            }
            // getCount is 4, so positions past 3 are never asked for a title.
            return null;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // layout is null for positions outside 0 to 3; getCount keeps the pager within that
            // range, so setTag below does not meet null.
            View layout = null;

            // Tab0: Storage selector
            if (position == 0) {
                layout = inflater.inflate(R.layout.item_host_listview, view, false);

                // Host list view
                hostList = layout.findViewById(R.id.item_host_main);

                // Action button
                fab = layout.findViewById(R.id.item_host_fab);

                // Load host directory
                loadHosts();
                // Button listener
                setupFab();
                // Item listener
                setupHostListeners();

                // Load AD
                LinearLayout adLayout = layout.findViewById(R.id.item_host_ad);
                // The banner lives only on the storage tab; loadAd also stores the AdView for the
                // lifecycle calls.
                loadAd(adLayout);
            }

            // Tab1: Directory list view
            if (position == 1) {
                layout = inflater.inflate(R.layout.item_list_listview, view, false);

                // draw view
                listLayout = layout.findViewById(R.id.item_list_layout);

                // Path view
                pathText = layout.findViewById(R.id.item_list_path);

                // Item list view
                fileList = layout.findViewById(R.id.item_list_main);

                // Menu bar
                normalBar = layout.findViewById(R.id.include1);
                selectBar = layout.findViewById(R.id.include2);
                // The selection bar stays hidden until toggleSelectMode swaps it in.
                selectBar.setVisibility(View.GONE);

                // select contextmode buttons
                editBtn = layout.findViewById(R.id.list_btn_edit);
                createBtn = layout.findViewById(R.id.list_btn_create);
                sortBtn = layout.findViewById(R.id.list_btn_sort);
                shortcutBtn = layout.findViewById(R.id.list_btn_shortcut);
                undoBtn = layout.findViewById(R.id.list_btn_undo);
                moveBtn = layout.findViewById(R.id.list_btn_move);
                deleteBtn = layout.findViewById(R.id.list_btn_delete);
                renameBtn = layout.findViewById(R.id.list_btn_rename);

                // select contextmode listener
                setupListButtons();

                // status view
                listStateText = layout.findViewById(R.id.item_list_state_txt);

                // Restore code load
                if (restoreUrl != null && !restoreUrl.isEmpty() && new File(restoreUrl).exists()) {
                    // A listing that already exists is kept when the page is built again; the
                    // restore position is applied from the callback, after the adapter is set.
                    if (currentAdapter == null) {
                        OnLoadedListener callback = new OnLoadedListener() {
                            @Override
                            public void onLoaded() {
                                if (restorePosition > 0) {
                                    fileList.setSelection(restorePosition);
                                }
                            }
                        };
                        loadLocalDir(restoreUrl, true, false, false, callback);
                    }
                    // Clear data
                    restoreUrl = null;
                    // The restore data is used only once, so a later rebuild (for example after a
                    // permission grant) does not jump back to it.
                    restorePosition = 0;
                } else {
                    if (currentAdapter == null) {
                        // With no usable saved path, the listing starts at primary storage unless
                        // a listing already exists.
                        loadLocalDir(rootPath, true, false, false, null);
                    }
                }
                // Item listener
                setupListListeners();
            }


            // Tab2: Recent History
            if (position == 2) {
                layout = inflater.inflate(R.layout.item_hist_gridview, view, false);

                // History grid view
                histGrid = layout.findViewById(R.id.item_hist_main);

                // History status
                histStateText = layout.findViewById(R.id.item_hist_state_txt);

                // Load history
                loadHistory();
                // Item listener
                setupHistListeners();
            }


            // Tab3: Bookmark
            if (position == 3) {
                layout = inflater.inflate(R.layout.item_memo_listview, view, false);

                // Bookmark list view
                memoList = layout.findViewById(R.id.item_memo_main);

                // bookmark status
                memoStateText = layout.findViewById(R.id.item_memo_state_txt);

                // Load bookmarks
                loadMemos();
                // Item listener
                setupMemoListeners();
            }

            // The page view is tagged with its position, added to the container and returned as
            // the key that isViewFromObject compares by equality.
            layout.setTag(position);
            view.addView(layout);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
    // endregion


    private void setupSearchMenu(Menu menu) {
        // The search item's action view holds both the BookSearchView and the name/content switch.
        MenuItem item = menu.findItem(R.id.menu_file_search);
        View view = item.getActionView();

        // Search view
        final BookSearchView searchView = view.findViewById(R.id.file_search_searchview);

        // content search switch
        final SwitchCompat searchViewSwitch = view.findViewById(R.id.file_search_switch);
        // Shows the saved search mode from searchContent.
        searchViewSwitch.setChecked(searchContent);
        CompoundButton.OnCheckedChangeListener sListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Change value
                searchContent = isChecked;
                // Switching modes stops both kinds of running search, and reload() clears the
                // current adapter's list, so the listing empties and the state text shows which
                // mode is now active.
                bumpNameSeq();
                bumpContentSeq();
                currentAdapter.reload();
                currentAdapter.notifyDataSetChanged();
                // Set state
                if (searchContent) {
                    setStateText(listStateText, 0, R.string.toolbar_search_switch_content_true);
                } else {
                    setStateText(listStateText, 0, R.string.toolbar_search_switch_content_false);
                }
                // Save preferences
                prefs.setMenuSearchContent(isChecked);
                // Remove error
                searchView.clearFieldError();
            }
        };
        searchViewSwitch.setOnCheckedChangeListener(sListener);


        // Open search view if loaded
        if (fileList != null && fileList.getAdapter() instanceof SearchResultSource) {
            // When the menu is built again while results are on screen (for example on returning
            // to this tab), the search view is reopened. The query text comes from
            // searchState.getId(), which applySearchState also uses as the keyword.
            item.expandActionView();
            if (searchState != null) {
                // Search mode
                searchView.setIconified(false);
                searchView.setQuery(searchState.getId(), false);
                searchView.clearFocus();
            }
        }

        // Search submit listener
        final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
            // Runs on the main looper: cancel stops both search kinds and drops queued requests,
            // and reportProgress queues MSG_FILE_SEARCH carrying the word after the given delay.
            final ProgressHandler progress = new ProgressHandler(Looper.getMainLooper()) {
                @Override
                public void cancel() {
                    bumpNameSeq();
                    bumpContentSeq();
                    removeMessages(MSG_FILE_SEARCH);
                }

                @Override
                public void reportProgress(long delay, String word) {
                    Message msg = obtainMessage(MSG_FILE_SEARCH);
                    Bundle b = new Bundle();
                    b.putString("word", word);
                    msg.setData(b);
                    sendMessageDelayed(msg, delay);
                }

                @Override
                public void handleMessage(Message msg) {
                    // Debounce: a queued request starts a search only when no newer one is still
                    // waiting. Example: keys at 0, 300 and 500 ms queue messages for 800, 1100 and
                    // 1300 ms; the first two find a later one pending and do nothing, and the
                    // third starts the search at 1300 ms.
                    if (!hasMessages(MSG_FILE_SEARCH)) {
                        Bundle b = msg.getData();
                        String word = b.getString("word");
                        if (!searchContent) {
                            startNameSearch(word);
                        } else {
                            startContentSearch(word);
                        }
                    }
                }
            };

            @Override
            public boolean onQueryTextChange(String newText) {
                // delete message
                if (newText.isEmpty()) {
                    // Clearing the field only stops pending and running searches; the results
                    // shown stay as they are.
                    progress.cancel();
                    return true;
                }

                // search type check
                if (!searchContent) {
                    // Only name search runs while typing (800 ms after the last key); content
                    // search waits for submit.
                    progress.reportProgress(800, newText);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // delete message
                progress.cancel();
                if (query.isEmpty()) {
                    return true;
                }

                // search char check
                if (searchContent && query.length() == 1) {
                    // A one-character content search is refused with an error on the field, and no
                    // search starts.
                    searchView.setErrorMsg(R.string.caution_msg7);
                    return true;
                }

                // Send message
                progress.reportProgress(100, query);

                // Hide keyboard
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        searchView.clearFocus();
                    }
                };
                // Focus is cleared 350 ms after submit to hide the keyboard.
                fileList.postDelayed(r, 350);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryListener);

        // Reset actionbar on close
        searchCollapseListener = new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Used only by collapseSearch: it shows the normal bar and lets the path wrap
                // again without touching searchState.
                normalBar.setVisibility(View.VISIBLE);
                pathText.setSingleLine(false);
                pathText.setEllipsize(null);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        };

        // Clear search on open or close
        searchExpandListener = new SearchExpandListener(this, searchView, queryListener);
        // searchExpandListener is the listener normally installed on the item; collapseSearch
        // swaps it out briefly and puts it back.
        item.setOnActionExpandListener(searchExpandListener);
    }

    private void setupFab() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The floating button reopens the recent file; an empty file name means nothing
                // has been opened yet.
                FileEntry recent = prefs.loadRecentFile();
                if (recent.getFileName().isEmpty()) {
                    Toast.makeText(FileActivity.this, R.string.error_msg3, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Open the recent file
                ListDirItem i = new ListDirItem(FileActivity.this, recent);
                // Position -1 stands for "no list row", and resume true keeps the saved position;
                // fromSearch false means openBook ignores the position.
                openItemCopy(i, -1, true, false);
            }
        };
        fab.setOnClickListener(listener);
    }

    private void setupHostListeners() {
        // Item click listener
        hostList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int pos, long id) {

                // Select item
                final HostItem item = hostItems.get(pos);
                // Tapping a host hides its "new" badge at once instead of waiting for the badge's
                // 8-second window.
                if (v.findViewById(R.id.host_item_isnew).getVisibility() == View.VISIBLE) {
                    v.findViewById(R.id.host_item_isnew).setVisibility(View.GONE);
                }
                // Action mode is running
                if (selectMode) {
                    // In selection mode the ListView itself toggles the row's check, so only the
                    // counter text needs refreshing.
                    selectionCallback.updateTitle(false);
                    return;
                }
                // Clear search
                clearSearch();
                // Top candidate
                if (pos == 0) {
                    // The Recent row opens the recent file's parent folder. With showRecentPath
                    // on, the callback selects the row whose name matches, after loadLocalDir or
                    // loadSafDir has set the new adapter.
                    final FileEntry entry = prefs.loadRecentFile();
                    // Scroll to the recent file after loading
                    OnLoadedListener completed = null;
                    if (showRecentPath && !entry.getFileName().isEmpty()) {
                        completed = new OnLoadedListener() {
                            @Override
                            public void onLoaded() {
                                // Item position search
                                int itemIndex = -1;
                                List listItems = currentAdapter.getItems();
                                for (int k = 0; k < listItems.size(); k++) {
                                    ListDirItem listItem = (ListDirItem) listItems.get(k);
                                    if (entry.getFileName().equals(listItem.fileName)) {
                                        itemIndex = k;
                                        break;
                                    }
                                }
                                if (itemIndex >= 0) {
                                    fileList.setSelection(itemIndex);
                                }
                            }
                        };
                    }
                    // reset true builds a new adapter, and isTop true switches the pager to the
                    // folder tab.
                    navigateTo(item.storage, item.hostPath, true, true, false, completed);
                } else {
                    navigateTo(item.storage, item.hostPath, true, true, false, null);
                }
            }
        });

        // LongItem click listener
        hostList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                HostItem item = hostItems.get(position);
                editHost(position, item);
                return true;
            }
        });
    }

    private void setupListListeners() {
        // Item click listener
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // Select item
                ListDirItem item = currentAdapter.getDirItem(position);
                // Open content chara searched item
                if (currentAdapter instanceof ContentResultAdapter) {
                    // Content-search rows are hits inside files: they open at the hit (resume true
                    // with the row's prevOffset, fromSearch true), even in selection mode. Header
                    // rows are disabled, so the ListView never delivers clicks for them.
                    openItemCopy(item, position, true, true);
                    return;
                }
                // Action mode is running
                if (selectMode) {
                    selectionCallback.updateTitle(false);
                    return;
                }
                if (item.isFile) {
                    // Zip file opens the unzip dialog
                    if (item.type == 4 && item.fileName.toUpperCase().endsWith(".ZIP")) {
                        // A type 4 row whose name ends in .zip (any case) opens UnzipNameDialog
                        // instead of the reader; after unzipping, the folder is reloaded in place
                        // and the list view is reset, which also clears any checks.
                        UnzipNameDialog dialog = new UnzipNameDialog(FileActivity.this, item.storage, item.path, item.contentUri, new UnzipNameDialog.UnzipCallback() {
                            @Override
                            public void onUnzipped() {
                                navigateTo(storageType, currentPath, false, false, false, null);
                                resetListView(fileList, currentAdapter);
                            }
                        });
                    } else if (item.prevOffset > 0) {
                        // Ask where to resume
                        showFileMenu(item, position);
                    } else {
                        // Rows without a saved offset open from the beginning; rows with one go
                        // through showFileMenu above.
                        openItemCopy(item, position, false, false);
                    }
                } else {
                    // Open folder
                    scrollPositions.push(fileList.getFirstVisiblePosition());
                    // The first visible position is pushed before entering the folder and popped
                    // on the way back. Inside search results, navigateOrSearch raises the search's
                    // ref count instead of leaving the search.
                    if (searchState == null) {
                        navigateTo(item.storage, item.path, true, false, false, null);
                    } else {
                        navigateOrSearch(item.storage, item.path, true, false, false);
                    }
                }
            }
        });

        // Long item click listener
        fileList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                // Offer to open the folder of a search result
                if (currentAdapter instanceof SearchResultSource) {
                    // On search results a long press offers a Snackbar action; this layout is made
                    // visible so the Snackbar has a CoordinatorLayout to attach to.
                    CoordinatorLayout view = findViewById(R.id.item_list_snack);
                    view.setVisibility(View.VISIBLE);
                    Snackbar snackbar = Snackbar.make(view, R.string.dialog_location_msg,
                            Snackbar.LENGTH_LONG).setAction(R.string.dialog_move_title, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // select item
                            final ListDirItem listItem = currentAdapter.getDirItem(position);
                            // The action leaves the search, collapses the view without running the
                            // expand listener, opens the result's parent folder and selects the
                            // row with the same name.
                            clearSearch();
                            collapseSearch();
                            OnLoadedListener completed = new OnLoadedListener() {
                                @Override
                                public void onLoaded() {
                                    // Location search item
                                    int viewPos = -1;
                                    List listItems = currentAdapter.getItems();
                                    for (int k = 0; k < listItems.size(); k++) {
                                        ListDirItem item = (ListDirItem) listItems.get(k);
                                        if (listItem.fileName.equals(item.fileName)) {
                                            viewPos = k;
                                            break;
                                        }
                                    }
                                    if (viewPos >= 0) {
                                        fileList.setSelection(viewPos);
                                    }
                                }
                            };
                            loadLocalDir(listItem.parentPath, true, false, false, completed);
                        }
                    }).setActionTextColor(Color.parseColor("#d4e157"));
                    snackbar.getView().setBackgroundColor(Color.parseColor("#dd222222"));
                    snackbar.show();
                }

                // Directory action mode
                if (currentAdapter instanceof DirectoryAdapter) {
                    // In a folder listing, a long press first checks SAF write access, then starts
                    // selection mode and checks the pressed row; search-result lists never enter
                    // selection mode here.
                    if (!selectMode) {
                        // SAF folder authority
                        if (currentTab == 1 && !ensureSafAccess(currentPath)) {
                            return true;
                        }
                        // action mode
                        startActionMode();
                    }
                    fileList.setItemChecked(position, true);
                    selectionCallback.updateTitle(false);
                }
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
    }

    private void setupListButtons() {

        // Button:Edit
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection mode leads to write actions, so SAF folders must pass the write check
                // first.
                if (!ensureSafAccess(currentPath)) {
                    return;
                }
                startActionMode();
            }
        });

        // Button:Create
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog sends the new folder name in message.obj. Storage 1 calls
                // FileUtils.moveCacheEntry and storage 4 calls FileUtils.createDirectory; the
                // folder is then reloaded in place with reset false, which keeps the scroll
                // position.
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        // Create new folder
                        String value = String.valueOf(message.obj);
                        if (storageType == 1) {
                            FileUtils.moveCacheEntry(FileActivity.this, currentPath, value);
                        } else if (storageType == 4) {
                            FileUtils.createDirectory(FileActivity.this, currentPath, value);
                        }
                        // Reload view
                        navigateTo(storageType, currentPath, false, false, false, null);
                    }
                };
                dialogs.showCreateFolderDialog(FileActivity.this, storageType, currentPath, handler);
            }
        });

        // Button:Shortcut
        shortcutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HostShortcutDialog dialog = new HostShortcutDialog(FileActivity.this, storageType, currentName, currentPath, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        // After the shortcut is saved, the pager returns to the storage tab and
                        // the host list is reloaded 300 ms later.
                        pager.setCurrentItem(0);
                        pager.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                loadHosts();
                            }
                        }, 300);
                    }
                });
            }
        });

        // Button:Sort
        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Handler handler = new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        // The chosen order arrives in arg1, is stored and applied by reloading the
                        // current folder in place.
                        sortOrder = message.arg1;
                        prefs.setMenuListSort(sortOrder);
                        refreshTab(currentTab, currentPath, false, false, false);
                    }
                };
                dialogs.showSortDialog(sortOrder, FileActivity.this, handler);
            }
        });

        // Button:Undo
        undoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ending the action mode lets onDestroyActionMode swap the bars back and clear
                // checks.
                finishActionMode();
            }
        });

        // Button:Move
        moveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Move needs at least one checked row.
                if (fileList.getCheckedItemCount() == 0) {
                    Toast.makeText(FileActivity.this, R.string.error_msg_move1, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Load fragment
                if (bottomFragment == null) {
                    // The fragment is created on the first Move and reused afterwards.
                    showBottomFragment();
                }
                // If the drawer is already open, the click does nothing; otherwise the fragment
                // lists the current folder, and the bar is shown and the drawer opened on the next
                // frame.
                if (!bottomFragment.isDrawerOpen()) {
                    bottomFragment.navigateTo(storageType, currentPath);
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            bottomBar.setVisibility(View.VISIBLE);
                            bottomFragment.openDrawer(0);
                        }
                    };
                    bottomBar.post(r);
                }
            }
        });

        // Button:Delete
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileList.getCheckedItemCount() == 0) {
                    Toast.makeText(FileActivity.this, R.string.error_msg11, Toast.LENGTH_SHORT).show();
                    return;
                }
                // DeleteDialog receives the list view and fileItems so it can resolve the checked
                // positions itself; its handler clears choices and reloads the folder in place.
                DeleteDialog dialog = new DeleteDialog(FileActivity.this, storageType, fileList, fileItems, new Handler(Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(Message message) {
                        fileList.clearChoices();
                        navigateTo(storageType, currentPath, false, false, false, null);
                    }
                });
            }
        });

        // Button:Rename
        renameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fileList.getCheckedItemCount() == 0) {
                    Toast.makeText(FileActivity.this, R.string.error_msg11, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Rename works on exactly one row: none and more than one each get their own
                // toast.
                if (fileList.getCheckedItemCount() > 1) {
                    Toast.makeText(FileActivity.this, R.string.error_msg_rename1, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (fileList.getCheckedItemCount() != 1) {
                    return;
                }

                // Position list
                final SparseBooleanArray items = fileList.getCheckedItemPositions();
                // A SparseBooleanArray can keep unchecked positions as false entries, so the first
                // true entry is searched for. Example: {2: false, 5: true} gives index 1 and
                // position 5; the one-element TreeSet simply returns that key.
                int indexPosition = items.indexOfValue(true);
                Set<Integer> set = new TreeSet<>();
                set.add(items.keyAt(indexPosition));
                final int position = set.iterator().next();

                // get list item
                final ListDirItem listItem = fileItems.get(position);

                // rename dialog
                Handler handler = new Handler(Looper.getMainLooper()) {
                    // The position indexes fileItems, which matches the rows while the adapter is
                    // a DirectoryAdapter over fileItems. The dialog sends the new name in
                    // message.obj: storage 1 uses FileUtils.moveFile, storage 4
                    // FileUtils.renameFile.
                    @Override
                    public void handleMessage(Message message) {
                        String newTitle = String.valueOf(message.obj);
                        if (storageType == 1) {
                            FileUtils.moveFile(FileActivity.this, listItem.parentPath, listItem.fileName, newTitle);
                        } else if (storageType == 4) {
                            FileUtils.renameFile(FileActivity.this, listItem.parentPath, listItem.fileName, newTitle);
                        }

                        // ChoiceMode clear
                        fileList.clearChoices();
                        navigateTo(storageType, currentPath, false, false, false, null);
                    }
                };
                dialogs.showRenameDialog(FileActivity.this, listItem, handler);
            }
        });

    }

    private void setupHistListeners() {
        // item click listener
        histGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // History rows open in the same way as folder rows: rows with a saved offset go
                // through showFileMenu, the others open from the start.
                ListDirItem item = histItems.get(position);
                // Command mode
                if (selectMode) {
                    selectionCallback.updateTitle(false);
                    return;
                }
                // Ask where to resume
                if (item.prevOffset > 0) {
                    showFileMenu(item, position);
                    return;
                }
                openItemCopy(item, position, false, false);
            }
        });

        // long item click listener
        histGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // A long press enters selection mode if needed and checks the pressed card; returning
            // true consumes the event.
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                if (!selectMode) {
                    startActionMode();
                }
                histGrid.setItemChecked(position, true);
                selectionCallback.updateTitle(false);
                return true;
            }
        });
    }

    private void setupMemoListeners() {
        // item click listener
        memoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
                // Header rows are disabled and never reach this listener, so
                // memoItems.get(position) is always a real bookmark here.
                if (selectMode) {
                    selectionCallback.updateTitle(false);
                    return;
                }
                // open file
                final SavedState book = memoItems.get(position);
                // get bookmarked file path
                DbConnection pool = new DbConnection(FileActivity.this, false);
                // The bookmark is matched to its file record by timestamp and title; a missing
                // record means the file is no longer known and nothing opens.
                FileDao fileDao = new FileDao(pool.getDb());
                SaveItem saveItem = fileDao.findItem(FileActivity.this, book.timestamp, book.title);
                pool.close();

                // item null
                if (saveItem == null) {
                    Toast.makeText(FileActivity.this, R.string.error_msg16, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Switch ListDirItem
                ListDirItem item = new ListDirItem(FileActivity.this, saveItem);
                // Load init data
                item.status = book.format;
                // The bookmark's format and position become the item's status and prevOffset, and
                // the book opens resuming at that offset.
                item.prevOffset = book.position;
                // book open
                openItemCopy(item, position, true, false);
            }
        });

        // long item click listener
        memoList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {
                if (!selectMode) {
                    startActionMode();
                }
                memoList.setItemChecked(position, true);
                selectionCallback.updateTitle(false);
                return true;
            }
        });
    }

    /**
     * One callback serves every tab. It records currentTab when an action mode is created,
     * inflates that tab's edit menu (the folder tab uses the bottom bar instead), and shows a
     * button that toggles select-all and shows "checked/total". onDestroyActionMode undoes
     * selection for the same recorded tab.
     */
    public class SelectionCallback implements ActionMode.Callback {
        int tab;

        public SelectionCallback() {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The recorded tab stays valid because a page change finishes the action mode.
            tab = currentTab;
            if (tab == 0) {
                getMenuInflater().inflate(R.menu.menu_file_host_edit, menu);
            } else if (tab == 1) {
                // list tab uses the bottom bar instead of a menu
            } else if (tab == 2) {
                getMenuInflater().inflate(R.menu.menu_file_hist_edit, menu);
            } else if (tab == 3) {
                getMenuInflater().inflate(R.menu.menu_file_mark_edit, menu);
            }
            setupActionView(mode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {

                case R.id.menu_file_host_update:
                    // no item selected
                    if (hostList.getCheckedItemCount() == 0) {
                        // Update needs exactly one checked host; none and several each get a
                        // toast.
                        Toast.makeText(FileActivity.this, R.string.error_msg11, Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    // update selected item
                    if (hostList.getCheckedItemCount() == 1) {
                        // Position list
                        SparseBooleanArray items = hostList.getCheckedItemPositions();
                        // Same first-true lookup as in rename; the host at that position then goes
                        // to editHost.
                        int indexPosition = items.indexOfValue(true);
                        Set<Integer> set = new TreeSet<>();
                        set.add(items.keyAt(indexPosition));
                        int position = set.iterator().next();
                        // get update host item
                        final HostItem host = hostItems.get(position);
                        editHost(position, host);
                        return true;
                    }

                    // multi select
                    if (hostList.getCheckedItemCount() > 1) {
                        Toast.makeText(FileActivity.this, R.string.error_msg_rename1, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Falls through to the final return true.
                    break;

                case R.id.menu_file_host_delete:
                    // Remove message
                    if (hostList.getCheckedItemCount() == 0) {
                        Toast.makeText(FileActivity.this, R.string.error_msg11, Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    //Dialog
                    dialogs.showDeleteDialog(FileActivity.this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {

                            // Position list
                            SparseBooleanArray checks = hostList.getCheckedItemPositions();
                            Set<HostItem> set = new HashSet<>();
                            for (int i = 0; i < checks.size(); i++) {
                                boolean v = checks.valueAt(i);
                                if (v == true) {
                                    set.add(hostItems.get(checks.keyAt(i)));
                                }
                            }
                            // Change array
                            HostItem[] items = set.toArray(new HostItem[set.size()]);

                            // delete host item
                            DbConnection pool = new DbConnection(FileActivity.this, true);
                            HostDao hostDao = new HostDao(pool.getDb());
                            hostDao.deleteItems(items);
                            pool.close();
                            // reload data
                            refreshTab(currentTab, null, false, false, false);
                        }
                    });
                    return true;

                case R.id.menu_file_hist_delete:
                    // Remove message
                    if (histGrid.getCheckedItemCount() == 0) {
                        Toast.makeText(FileActivity.this, R.string.error_msg11, Toast.LENGTH_SHORT).show();
                        return true;
                    }

                    //Dialog
                    dialogs.showClearHistoryDialog(FileActivity.this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message message) {

                            // Position list
                            SparseBooleanArray checks = histGrid.getCheckedItemPositions();
                            // Each checked card's file size is passed to HistoryDao.deleteBySizes;
                            // the cards are then removed from histItems in memory rather than
                            // reloaded, so the grid updates without a database read.
                            long[] sizes = new long[checks.size()];
                            List<ListDirItem> items = new ArrayList<>();

                            for (int i = 0; i < checks.size(); i++) {
                                boolean v = checks.valueAt(i);
                                if (v == true) {
                                    sizes[i] = histItems.get(checks.keyAt(i)).fileSize;
                                    items.add(histItems.get(checks.keyAt(i)));
                                }
                            }
                            // delete history item
                            DbConnection pool = new DbConnection(FileActivity.this, true);
                            HistoryDao historyDao = new HistoryDao(pool.getDb());
                            historyDao.deleteBySizes(sizes);
                            pool.close();
                            // reload view
                            histItems.removeAll(items);
                            histAdapter.notifyDataSetChanged();
                            finishActionMode();
                            setStateText(histStateText, histItems.size(), -1);
                        }
                    });

                    return true;

                case R.id.menu_file_mark_delete:
                    // Remove message
                    if (memoList.getCheckedItemCount() == 0) {
                        Toast.makeText(FileActivity.this, R.string.error_msg11, Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    // Dialog
                    dialogs.showConfirmDialog(FileActivity.this, R.string.dialog_bookmark_delete_title,
                            R.string.dialog_bookmark_delete_msg, new DialogHelper.SelectListener() {
                                @Override
                                public void onSelect(int index) {

                                    // Position list
                                    SparseBooleanArray checks = memoList.getCheckedItemPositions();
                                    // Each checked bookmark's flags value is passed to
                                    // MemoDao.deleteByIds; refreshMemos then rebuilds the list
                                    // with its header rows.
                                    int[] ids = new int[checks.size()];
                                    List<SavedState> items = new ArrayList<>();
                                    for (int i = 0; i < checks.size(); i++) {
                                        boolean v = checks.valueAt(i);
                                        if (v == true) {
                                            ids[i] = memoItems.get(checks.keyAt(i)).flags;
                                            items.add(memoItems.get(checks.keyAt(i)));
                                        }
                                    }

                                    // Delete bookmarks
                                    DbConnection pool = new DbConnection(FileActivity.this, true);
                                    MemoDao memoDao = new MemoDao(pool.getDb());
                                    memoDao.deleteByIds(ids);
                                    pool.close();

                                    // Reload view
                                    refreshMemos();
                                    finishActionMode();
                                    setStateText(memoStateText, memoItems.size(), -1);
                                }
                            });
                    return true;

                default:
                    return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaves selection for the recorded tab, forgets the mode and closes the move drawer
            // if the fragment exists.
            toggleSelectMode(false, tab);
            actionMode = null;
            if (bottomFragment != null) {
                bottomFragment.closeDrawer();
            }
        }

        public void setupActionView(ActionMode mode) {
            // The custom title view is a single button. Clicks are ignored while the move drawer
            // is open; otherwise it toggles select-all for the recorded tab and redraws the count.
            View view = View.inflate(FileActivity.this, R.layout.item_context_text, null);

            // Button
            actionButton = view.findViewById(R.id.item_action_btn);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore if bottom drawer is open
                    if (bottomFragment != null && bottomFragment.isDrawerOpen()) {
                        return;
                    }
                    // Toggle item by tab
                    if (tab == 0) {
                        toggleHostSelectAll();
                    } else if (tab == 1) {
                        toggleFileSelectAll();
                    } else if (tab == 2) {
                        toggleHistSelectAll();
                    } else if (tab == 3) {
                        toggleMarkSelectAll();
                    }
                    updateTitle(false);
                }
            };
            actionButton.setOnClickListener(listener);

            // Init title
            updateTitle(true);

            // set custom view
            mode.setCustomView(view);
        }


        // update text
        public void updateTitle(boolean init) {
            if (init) {
                // With init set, the folder list's old checks are cleared before counting,
                // whichever tab is recorded.
                fileList.clearChoices();
            }
            String select = "";
            if (tab == 0) {
                select = String.valueOf(hostList.getCheckedItemCount())
                        + "/" + hostAdapter.getCount()
                        + " " + getResources().getString(R.string.btn_action_check);
            } else if (tab == 1) {
                // The folder tab's total comes from whatever adapter the list holds now.
                select = String.valueOf(fileList.getCheckedItemCount())
                        + "/" + fileList.getAdapter().getCount()
                        + " " + getResources().getString(R.string.btn_action_check);
            } else if (tab == 2) {
                select = String.valueOf(histGrid.getCheckedItemCount())
                        + "/" + histAdapter.getCount()
                        + " " + getResources().getString(R.string.btn_action_check);
            } else if (tab == 3) {
                // The bookmark total counts only enabled rows, so headers do not count. Example:
                // two files with three bookmarks make five rows, and the button reads "n/3".
                int count = 0;
                boolean result;
                for (int i = 0; i < memoAdapter.getCount(); i++) {
                    result = memoAdapter.isEnabled(i);
                    if(result){count++;}
                }
                select = String.valueOf(memoList.getCheckedItemCount())
                        + "/" + count
                        + " " + getResources().getString(R.string.btn_action_check);
            }
            actionButton.setText(select);
        }

        public void toggleHostSelectAll() {
            // Select-all toggles: if every row is already checked, all are cleared, otherwise all
            // are checked. Example: 3 of 5 checked leads to all 5 checked.
            int chk = hostList.getCheckedItemCount();
            int len = hostAdapter.getCount();
            if (chk == len) {
                // deselect
                for (int i = 0; i < len; i++) {
                    hostList.setItemChecked(i, false);
                }
            } else {
                // select all
                for (int i = 0; i < len; i++) {
                    hostList.setItemChecked(i, true);
                }
            }
        }

        public void toggleFileSelectAll() {
            int chk = fileList.getCheckedItemCount();
            int len = 0;
            // len ends up equal to fileItems.size(), which is also the range of rows toggled.
            List list = fileItems;
            for (int i = 0; i < list.size(); i++) {
                len++;
            }
            if (chk == len) {
                // deselect all
                for (int i = 0; i < fileItems.size(); i++) {
                    fileList.setItemChecked(i, false);
                }
            } else {
                // select all
                for (int i = 0; i < fileItems.size(); i++) {
                    fileList.setItemChecked(i, true);
                }
            }
        }

        public void toggleHistSelectAll() {
            int chk = histGrid.getCheckedItemCount();
            int len = histAdapter.getCount();
            if (chk == len) {
                // deselect
                for (int i = 0; i < len; i++) {
                    histGrid.setItemChecked(i, false);
                }
            } else {
                // select all
                for (int i = 0; i < len; i++) {
                    histGrid.setItemChecked(i, true);
                }
            }
        }

        public void toggleMarkSelectAll() {
            // Compares with the number of enabled rows and only touches enabled rows, so header
            // rows are never checked.
            int chk = memoList.getCheckedItemCount();
            int len = memoAdapter.getCount();
            int count = 0;
            boolean result;
            for (int i = 0; i < len; i++) {
                result = memoAdapter.isEnabled(i);
                if(result){count++;}
            }
            if (chk == count) {
                // deselect
                for (int i = 0; i < len; i++) {
                    result = memoAdapter.isEnabled(i);
                    if(!result){continue;}
                    memoList.setItemChecked(i, false);
                }
            } else {
                // select all
                for (int i = 0; i < len; i++) {
                    result = memoAdapter.isEnabled(i);
                    if(!result){continue;}
                    memoList.setItemChecked(i, true);
                }
            }
        }

        /**
         * Set in setupActionView before the first updateTitle; updateTitle writes the count to it.
         */
        private Button actionButton;

    }

    /**
     * Adapter for a plain folder listing over fileItems by reference. reload() clears that shared
     * list, and getItem returns the position, so callers use getDirItem or getItems for the data.
     */
    private class DirectoryAdapter extends DirListAdapter {
        ArrayList<ListDirItem> items;

        public DirectoryAdapter(ArrayList<ListDirItem> data) {
            this.items = data;
        }

        @Override
        public void reload() {
            items.clear();
        }

        @Override
        public List getItems() {
            return items;
        }

        @Override
        public ListDirItem getDirItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Three layouts: rows of type 0 or 4 use the folder row, rows of fileType 10 or 20 the
            // thumbnail row, and every other row the icon row.
            return 3;
        }

        // 0: folder, 1: icon row, 2: thumbnail row
        @Override
        public int getItemViewType(int position) {
            ListDirItem item = items.get(position);
            if (item.type == 0 || item.type == 4) {
                return 0;
            } else {
                if (item.fileType == 10 || item.fileType == 20) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // The ListView only recycles views of the same view type, so a reused view's holder
            // always matches its layout.
            if (view == null) {
                holder = new DirectoryAdapter.ViewHolder();
                final int type = getItemViewType(position);
                if (type == 0) {
                    view = getLayoutInflater().inflate(R.layout.item_list_row_folder, parent, false);
                } else if (type == 1) {
                    view = getLayoutInflater().inflate(R.layout.item_list_row_icon, parent, false);
                } else if (type == 2) {
                    view = getLayoutInflater().inflate(R.layout.item_list_row_image, parent, false);
                }
                holder.icon = view.findViewById(R.id.list_item_icon);
                holder.thumb = view.findViewById(R.id.list_item_thumb);
                holder.textLayout = view.findViewById(R.id.list_item_txt_layout);
                holder.text = view.findViewById(R.id.list_item_txt);
                holder.prevDay = view.findViewById(R.id.list_item_prevday);
                holder.prevMark = view.findViewById(R.id.list_item_prevmark);

                // On API 28 only, the icon view is switched to a software layer.
                if (Build.VERSION.SDK_INT == 28) {
                    holder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                view.setTag(R.id.tag_list_holder, holder);
            } else {
                holder = (DirectoryAdapter.ViewHolder) view.getTag(R.id.tag_list_holder);
            }

            // Load data
            final ListDirItem item = items.get(position);

            // Set thumbnail
            if (item.fileType == 10 || item.fileType == 20) {
                try {
                    File thumbFile = new File(item.thumbPath);
                    if (thumbFile.exists()) {
                        String thbUri = "file://" + thumbFile.getPath();
                        imageLoader.displayImage(thbUri, holder.thumb, imageOptions);
                    } else {
                        int noIcon = FileUtils.getThemeAttrResourceId(FileActivity.this, R.attr.ic_list_read);
                        imageLoader.displayImage("drawable://" + noIcon, holder.thumb, imageOptions);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    // Report only the first failure
                    if (!npeReported) {
                        npeReported = true;
                        String storage = "storage:" + String.valueOf(item.storage) + ", ";
                        String path = "path:" + item.path + ", " + storage;
                        String name = "name:" + item.fileName + ", " + path;
                        String fileType = "filetype:" + String.valueOf(item.type) + ", " + name;
                        FileUtils.reportCrash("thumbImgNPEL", "doctype:" + String.valueOf(item.fileType) + ", " + fileType);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }

            // The thumbnail view is tagged with its position; ThumbnailTask.onProgressUpdate finds
            // it again with findViewWithTag(position).
            holder.thumb.setTag(position);
            holder.icon.setImageResource(item.icon);
            holder.text.setText(item.fileName);
            holder.prevDay.setText(item.prevDay);
            holder.prevMark.setText(item.summary);
            // The date line's visibility comes from the item, so rows without a reading date can
            // hide it.
            int visibility = item.visibility;
            holder.prevDay.setVisibility(visibility);
            return view;
        }

        private class ViewHolder {
            ImageView icon;
            ImageView thumb;
            LinearLayout textLayout;
            TextView text;
            TextView prevDay;
            TextView prevMark;
        }
    }

    /**
     * Adapter for name-search results. Its items list is the task's resultItems, which the task
     * keeps appending to while the search runs. The keyword is lowercased once so each row can
     * highlight its first case-insensitive match, and the second line shows the parent folder.
     */
    private class NameResultAdapter extends DirListAdapter implements SearchResultSource {
        ArrayList<ListDirItem> items;
        String keyword;
        long createdAt;
        ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor("#1E88E5"));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        public NameResultAdapter(ArrayList<ListDirItem> data, String word) {
            this.items = data;
            this.keyword = word.toLowerCase();
            this.createdAt = System.currentTimeMillis();
        }

        @Override
        public void reload() {
            items.clear();
        }

        @Override
        public List getItems() {
            return items;
        }

        @Override
        public ListDirItem getDirItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        // 0: folder, 1: icon row, 2: thumbnail row
        @Override
        public int getItemViewType(int position) {
            ListDirItem item = items.get(position);
            if (item.type == 0 || item.type == 4) {
                return 0;
            } else {
                // Only fileType 10 rows get the thumbnail layout here.
                if (item.fileType == 10) {
                    return 2;
                } else {
                    return 1;
                }
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            NameResultAdapter.ViewHolder holder;
            if (view == null) {
                holder = new NameResultAdapter.ViewHolder();
                final int type = getItemViewType(position);
                if (type == 0) {
                    view = getLayoutInflater().inflate(R.layout.item_list_row_folder, parent, false);
                } else if (type == 1) {
                    view = getLayoutInflater().inflate(R.layout.item_list_row_icon, parent, false);
                } else if (type == 2) {
                    view = getLayoutInflater().inflate(R.layout.item_list_row_image, parent, false);
                }
                holder.icon = view.findViewById(R.id.list_item_icon);
                holder.thumb = view.findViewById(R.id.list_item_thumb);
                holder.textLayout = view.findViewById(R.id.list_item_txt_layout);
                holder.text = view.findViewById(R.id.list_item_txt);
                holder.prevDay = view.findViewById(R.id.list_item_prevday);
                holder.prevMark = view.findViewById(R.id.list_item_prevmark);

                if (Build.VERSION.SDK_INT == 28) {
                    holder.icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                view.setTag(R.id.tag_list_holder, holder);
            } else {
                holder = (NameResultAdapter.ViewHolder) view.getTag(R.id.tag_list_holder);
            }

            // Load data
            final ListDirItem item = items.get(position);

            // Set thumbnail
            if (item.fileType == 10) {
                // A missing thumbPath falls back to the theme icon instead of throwing.
                File thumbFile = item.thumbPath != null ? new File(item.thumbPath) : null;
                if (thumbFile != null && thumbFile.exists()) {
                    String thbUri = "file://" + thumbFile.getPath();
                    imageLoader.displayImage(thbUri, holder.thumb, imageOptions);
                } else {
                    int noIcon = FileUtils.getThemeAttrResourceId(FileActivity.this, R.attr.ic_list_read);
                    imageLoader.displayImage("drawable://" + noIcon, holder.thumb, imageOptions);
                }
            }

            holder.thumb.setTag(position);
            holder.icon.setImageResource(item.icon);
            // Set searched span style
            SpannableString span = new SpannableString(item.fileName);
            // Finds the match in the lowercased name and spans the original text. Example:
            // "MyNotes.txt" with keyword "note" gives spos 2, so "Note" (2 to 6) turns blue and
            // bold.
            int spos = item.fileName.toLowerCase().indexOf(keyword);
            span.setSpan(highlightSpan, spos, spos + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(boldSpan, spos, spos + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.text.setText(span);
            // The date field shows the parent path here, and it is always made visible.
            holder.prevDay.setText(item.parentPath);
            holder.prevMark.setText(item.summary);
            holder.prevDay.setVisibility(View.VISIBLE);
            return view;
        }

        private class ViewHolder {
            ImageView icon;
            ImageView thumb;
            LinearLayout textLayout;
            TextView text;
            TextView prevDay;
            TextView prevMark;
        }
    }

    /**
     * Adapter for content-search results: header rows (fileType 100) followed by one row per hit.
     * The keyword is kept as typed because scanEntry already matched it; openBook uses indexOfItem
     * and collectOffsets to pass the hit list to the reader.
     */
    private class ContentResultAdapter extends DirListAdapter implements SearchResultSource {
        ArrayList<ListDirItem> items;
        String keyword;
        long createdAt;
        ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor("#1E88E5"));
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

        public ContentResultAdapter(ArrayList<ListDirItem> data, String word) {
            this.items = data;
            this.keyword = word;
            this.createdAt = System.currentTimeMillis();
        }

        @Override
        public void reload() {
            items.clear();
        }

        @Override
        public List getItems() {
            return items;
        }

        @Override
        public ListDirItem getDirItem(int position) {
            return items.get(position);
        }

        // Distance from the first hit row of the same file
        public int indexOfItem(int position, ListDirItem item, int pos) {
            // A negative start is clamped to 0 before the forward scan.
            int p = (pos >= 0) ? pos : 0;
            for (int i = p; i < items.size(); i++) {
                ListDirItem li = items.get(i);
                if (item.fileSize == li.fileSize
                        && item.path.equals(li.path)) {
                    return position - i;
                }
            }
            return -1;
        }


        /**
         * Collects the prevOffset of every row with the same path and size, in row order.
         */
        public ArrayList<Integer> collectOffsets(ListDirItem i) {
            ArrayList<Integer> searchList = new ArrayList<Integer>();
            for (int p = 0; p < items.size(); p++) {
                ListDirItem li = items.get(p);
                if (i.fileSize == li.fileSize && i.path.equals(li.path)) {
                    searchList.add(li.prevOffset);
                }
            }
            return searchList;
        }

        public String getKeyword() {
            return this.keyword;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ListDirItem item = items.get(position);
            if (item.fileType == 100) {
                return TYPE_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            ListDirItem item = items.get(position);
            if (item.fileType == 100) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ContentResultAdapter.ViewHolder holder;
            if (view == null) {
                holder = new ContentResultAdapter.ViewHolder();
                final int type = getItemViewType(position);
                if (type == TYPE_HEADER) {
                    view = getLayoutInflater().inflate(R.layout.item_search_row_header, parent, false);
                } else if (type == TYPE_ITEM) {
                    view = getLayoutInflater().inflate(R.layout.item_search_row_item, parent, false);
                }
                // set view id
                holder.header = view.findViewById(R.id.search_item_header);
                holder.headerCount = view.findViewById(R.id.search_item_headercnt);
                holder.previewText = view.findViewById(R.id.search_item_prevtext);
                holder.percent = view.findViewById(R.id.search_item_percent);

                // These rows use the view's plain tag, not the tag_list_holder key used by the
                // folder adapters.
                view.setTag(holder);
            } else {
                holder = (ContentResultAdapter.ViewHolder) view.getTag();
            }

            // Load data
            final ListDirItem item = items.get(position);
            holder.header.setText(item.fileName);
            // The header count text is item.order followed by the toolbar_search_header_count
            // string.
            holder.headerCount.setText(item.order + getResources().getString(R.string.toolbar_search_header_count));
            if (item.fileType == 100) {
                holder.previewText.setText("");
            } else {
                // The hit starts at column 50 of the preview
                SpannableString span = new SpannableString(item.prevText);
                int start = 50;
                int end = keyword.length() + 50;
                span.setSpan(highlightSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(boldSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                SpannableString span2 = new SpannableString(FileUtils.trimLeadingSpaces(span));
                holder.previewText.setText(span2);
            }
            // Percent is the hit's position in the file text, worked out in scanEntry.
            holder.percent.setText(String.valueOf(item.prevPercent) + "%");
            return view;
        }

        private class ViewHolder {
            TextView header;
            TextView headerCount;
            TextView previewText;
            TextView percent;
        }
    }

    /**
     * Adapter for bookmarks, with header rows (format 100) that are disabled. Every bind builds a
     * new PopupMenu for the overflow button, offering jump to location, edit and delete.
     */
    private class BookmarkAdapter extends BaseAdapter {
        ArrayList<SavedState> items;

        public BookmarkAdapter(ArrayList<SavedState> data) {
            this.items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            SavedState i = items.get(position);
            if (i.format == 100) {
                return TYPE_HEADER;
            } else {
                return TYPE_ITEM;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            SavedState i = items.get(position);
            return (i.format != 100);
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            BookmarkAdapter.ViewHolder holder;
            if (view == null) {
                holder = new BookmarkAdapter.ViewHolder();
                final int type = getItemViewType(position);
                if (type == TYPE_HEADER) {
                    view = getLayoutInflater().inflate(R.layout.item_memo_row_header, parent, false);
                } else if (type == TYPE_ITEM) {
                    view = getLayoutInflater().inflate(R.layout.item_memo_row_item, parent, false);
                }
                // set view id
                holder.header = view.findViewById(R.id.memo_item_header);
                holder.page = view.findViewById(R.id.memo_item_page);
                holder.percent = view.findViewById(R.id.memo_item_percent);
                holder.day = view.findViewById(R.id.memo_item_day);
                holder.memo = view.findViewById(R.id.memo_item_memo);
                holder.prevText = view.findViewById(R.id.memo_item_prevtext);
                holder.overflowBtn = view.findViewById(R.id.memo_item_overlow_btn);

                view.setTag(holder);
            } else {
                holder = (BookmarkAdapter.ViewHolder) view.getTag();
            }

            // Load data
            final SavedState book = items.get(position);
            holder.header.setText(book.title);
            holder.page.setText(book.backgroundColor + " / " + book.pageWidth);
            holder.percent.setText(book.spacing + "%");
            holder.day.setText(book.author);
            holder.memo.setText(book.text);
            holder.prevText.setText(book.bookPath);

            // Set memo visible
            String memo = book.text;
            // The memo line and the excerpt line are hidden when null or empty, so recycled rows
            // do not keep old text.
            if (memo != null && !memo.isEmpty()) {
                holder.memo.setVisibility(View.VISIBLE);
            } else {
                holder.memo.setVisibility(View.GONE);
            }

            // Set text visible
            String text = book.bookPath;
            if (text != null && !text.isEmpty()) {
                holder.prevText.setVisibility(View.VISIBLE);
            } else {
                holder.prevText.setVisibility(View.GONE);
            }

            // Set prevtext background
            if (book.format == 1) {
                int color = FileUtils.getThemeAttrData(FileActivity.this, R.attr.bookmark_row_text_bg);
                holder.prevText.setBackgroundColor(color);
                holder.prevText.setTextColor(holder.memo.getTextColors());
            } else {
                holder.prevText.setBackgroundColor(book.startOffset);
                int textColor = SelectionSpan.getContrastTextColor(holder.memo.getCurrentTextColor());
                holder.prevText.setTextColor(textColor);
            }
            // Strike
            if (book.bookmarked) {
                holder.prevText.setPaintFlags(holder.prevText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                holder.prevText.setPaintFlags(holder.prevText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            final PopupMenu popup = new PopupMenu(FileActivity.this, holder.overflowBtn);
            popup.getMenuInflater().inflate(R.menu.menu_popup_memo, popup.getMenu());
            PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_bookmark_location:

                            // Jump to location: the search is cleared, the file record is looked
                            // up, and its parent folder is listed with reset and isTop. The
                            // callback then selects the row whose name equals the bookmark title.
                            clearSearch();
                            // Scroll to the file after loading
                            OnLoadedListener completed = new OnLoadedListener() {
                                @Override
                                public void onLoaded() {
                                    // Item position search
                                    int viewPos = -1;
                                    for (int index = 0; index < fileItems.size(); index++) {
                                        ListDirItem listItem = fileItems.get(index);
                                        if (book.title.equals(listItem.fileName)) {
                                            viewPos = index;
                                            break;
                                        }
                                    }
                                    if (viewPos >= 0) {
                                        fileList.setSelection(viewPos);
                                    }
                                }
                            };
                            DbConnection pool = new DbConnection(FileActivity.this, false);
                            FileDao fileDao = new FileDao(pool.getDb());
                            SaveItem item1 = fileDao.findItem(FileActivity.this, book.timestamp, book.title);
                            pool.close();
                            // Item null
                            if (item1 == null) {
                                Toast.makeText(FileActivity.this, R.string.error_msg16, Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            Log.d("debug DBHandlerFile", "recent path:" + item1.path);
                            loadLocalDir(item1.parentPath, true, true, false, completed);
                            return true;

                        case R.id.menu_bookmark_Edit:
                            BookmarkDialog dialog = new BookmarkDialog(FileActivity.this, book, new BookmarkDialog.OnFinishedListener() {
                                @Override
                                public void onFinished() {
                                    // After the edit dialog finishes, the rows rebind from the
                                    // same SavedState objects.
                                    notifyDataSetChanged();
                                }
                            });
                            return true;

                        case R.id.menu_bookmark_Delete:
                            // One bookmark is deleted and the whole list is rebuilt, headers
                            // included.
                            DbConnection pool2 = new DbConnection(FileActivity.this, true);
                            MemoDao memoDao = new MemoDao(pool2.getDb());
                            memoDao.deleteItem(book);
                            pool2.close();
                            refreshMemos();
                            return true;
                        default:
                            return true;
                    }
                }
            };
            popup.setOnMenuItemClickListener(listener);

            // ImageView to popup link
            holder.overflowBtn.setFocusable(false);
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popup.show();
                }
            };
            holder.overflowBtn.setOnClickListener(click);
            return view;
        }

        private class ViewHolder {
            TextView header;
            TextView page;
            TextView percent;
            TextView day;
            TextView memo;
            TextView prevText;
            ImageButton overflowBtn;
        }
    }

    private class HostListAdapter extends BaseAdapter {
        /**
         * Shares the activity's hostItems list, so loadHosts' clear and refill show up here.
         */
        ArrayList<HostItem> items = hostItems;

        public HostListAdapter() {
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_host_row, parent, false);
                // On API 28 only, the icon view gets a software layer, as in the folder adapters.
                if (Build.VERSION.SDK_INT == 28) {
                    final ImageView icon = (ImageView) view.findViewById(R.id.host_item_icon);
                    icon.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
            }

            HostItem item = items.get(position);
            // Check data and text
            if (item != null) {
                ImageView icon = (ImageView) view.findViewById(R.id.host_item_icon);
                TextView name = (TextView) view.findViewById(R.id.host_item_hostname);
                TextView path = (TextView) view.findViewById(R.id.host_item_hostpath);
                TextView isnew = (TextView) view.findViewById(R.id.host_item_isnew);
                TextView canwrite = (TextView) view.findViewById(R.id.host_item_canwrite);

                // Set data
                icon.setImageResource(item.icon);
                name.setText(item.hostName);
                // Only row 0 (Recent) can show "folder/file"; with showRecentPath off or no recent
                // name it shows the folder alone.
                if (position == 0) {
                    if (showRecentPath && !item.fileName.isEmpty()) {
                        path.setText(item.hostPath + "/" + item.fileName);
                    } else {
                        path.setText(item.hostPath);
                    }
                } else {
                    path.setText(item.hostPath);
                }
                canwrite.setText(item.writableHint);
                // Mark items added within the last 8 seconds as new
                long e = 1000 * 8;
                // A row counts as new for 8000 ms after item.timestamp. The check runs on each bind,
                // and a click hides the badge.
                long current = System.currentTimeMillis();
                // Example: a row saved 3 s ago shows the badge on bind; one saved 9 s ago does
                // not.
                if (current - item.timestamp < e) {
                    isnew.setVisibility(View.VISIBLE);
                } else {
                    isnew.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    /**
     * Grid adapter for history cards: a thumbnail layout for fileType 10 and 20, reading date,
     * progress bar, page and percent, and an overflow button handled by ItemClickListener.
     */
    class HistoryGridAdapter extends BaseAdapter {
        final FileActivity activity = FileActivity.this;
        ArrayList<ListDirItem> items;

        public HistoryGridAdapter(ArrayList<ListDirItem> data) {
            this.items = data;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        // 0: no thumbnail, 1: thumbnail
        @Override
        public int getItemViewType(int position) {
            ListDirItem item = items.get(position);
            if (item.fileType != 10 && item.fileType != 20) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {

            HistoryGridAdapter.ViewHolder holder;
            if (view == null) {
                holder = new HistoryGridAdapter.ViewHolder();
                final int type = getItemViewType(position);
                if (type == 0) {
                    view = getLayoutInflater().inflate(R.layout.item_hist_grid_row_none, parent, false);
                } else if (type == 1) {
                    view = getLayoutInflater().inflate(R.layout.item_hist_grid_row_thumb, parent, false);
                }
                // set view id
                holder.overflowBtn = view.findViewById(R.id.hist_item_overlow_btn);
                holder.thumb = view.findViewById(R.id.hist_item_thumb);
                holder.title = view.findViewById(R.id.hist_item_txt);
                holder.fileSize = view.findViewById(R.id.hist_item_filesize);
                holder.viewDay = view.findViewById(R.id.hist_item_viewday);
                holder.progress = view.findViewById(R.id.hist_item_progress);
                holder.pageText = view.findViewById(R.id.hist_item_prevmark_page);
                holder.percentText = view.findViewById(R.id.hist_item_prevmark_percent);

                view.setTag(holder);
            } else {
                holder = (HistoryGridAdapter.ViewHolder) view.getTag();
            }

            // Load data
            final ListDirItem item = items.get(position);

            // Set thumb image
            int type = getItemViewType(position);
            if (type == 1) {
                // Thumbnail rows load the thumbnail file when it exists, otherwise the theme's
                // ic_list_read drawable.
                File thumbFile = new File(item.thumbPath);
                if (thumbFile.exists()) {
                    String thbUri = "file://" + thumbFile.getPath();
                    imageLoader.displayImage(thbUri, holder.thumb, imageOptions);
                } else {
                    int noIcon = FileUtils.getThemeAttrResourceId(FileActivity.this, R.attr.ic_list_read);
                    imageLoader.displayImage("drawable://" + noIcon, holder.thumb, imageOptions);
                }
            }

            // Set file title
            holder.title.setText(item.fileName);

            // Strike through missing files
            int flag = holder.fileSize.getPaintFlags();
            // The title takes the size text's paint flags, or the fixed value 1297 when the file
            // is gone: for storage 1 when the File does not exist, for storage 4 when a contentUri
            // is set and DocumentFileHelper.documentExists is false. Other storage values keep the
            // copied flags.
            if (item.storage != 1 || new File(item.path).exists()) {
                if (item.storage == 4) {
                    if (item.contentUri != null && !DocumentFileHelper.documentExists(FileActivity.this, Uri.parse(item.contentUri))) {
                        flag = 1297;
                    }
                }
            } else {
                flag = 1297;
            }
            holder.title.setPaintFlags(flag);

            // Set formatted file size
            String fileSize = FileUtils.formatFileSize(FileActivity.this, item.fileSize);
            holder.fileSize.setText(fileSize);

            // Set view date
            holder.viewDay.setText(item.prevDay);

            // Set view percent
            holder.progress.setProgress((int) item.prevPercent);

            // Set page for viewer
            if (item.prevPage == -1) {
                // A prevPage of -1 means no page text; otherwise "viewPage/fullPage" is shown.
                holder.pageText.setText(null);
            } else {
                holder.pageText.setText(item.viewPage + "/" + item.fullPage);
            }

            // Set view percent
            String percent = FileUtils.formatPercent(item.prevPercent) + "%";
            holder.percentText.setText(percent);

            // ImageView to popup link
            holder.overflowBtn.setFocusable(false);
            // A new ItemClickListener is attached on every bind, so it always carries this row's
            // item and position.
            holder.overflowBtn.setOnClickListener(new ItemClickListener(this, item, position));
            return view;
        }

        private class ViewHolder {
            ImageButton overflowBtn;
            ImageView thumb;
            TextView title;
            TextView fileSize;
            TextView viewDay;
            ProgressBar progress;
            TextView pageText;
            TextView percentText;
        }
    }

    /**
     * Reloads the storage list when a card or USB device comes or goes, after a delay and only
     * once per burst. Example: a USB attach at 0 ms queues a mount message for 5000 ms;
     * MEDIA_MOUNTED at 1000 ms removes it and queues one for 3000 ms, so a single reload runs at
     * 3000 ms.
     */
    private class MediaReceiver extends BroadcastReceiver {
        final Handler mediaHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A message acts only if no later message of the same kind is still queued; the
                // spinner is hidden before the reload.
                if (msg.what == MSG_MEDIA_MOUNTED && !hasMessages(MSG_MEDIA_MOUNTED)) {
                    // delete progress
                    toolbarProgress.setVisibility(View.GONE);
                    // mounted
                    onMemoryCardMounted(FileActivity.this);
                }
                if (msg.what == MSG_MEDIA_EJECTED && !hasMessages(MSG_MEDIA_EJECTED)) {
                    // delete progress
                    toolbarProgress.setVisibility(View.GONE);
                    // unmounted
                    onMemoryCardUnmounted(FileActivity.this);
                }
            }
        };

        private void onMemoryCardMounted(Context context) {
            Log.d("debug UsbReceiver", "-----------onMemcardMounted--------------");
            // Reload hostName and path
            loadHosts();
            // reload history view
            loadHistory();
        }

        private void onMemoryCardUnmounted(Context context) {
            Log.d("debug UsbReceiver", "-----------onMemorycardUnMounted--------------");
            // The storage page may not be bound to the field yet, so the list view is looked up by
            // id before loadHosts uses it.
            if (hostList == null) {
                hostList = findViewById(R.id.item_host_main);
            }
            // reload host item
            loadHosts();

            // Back to the root when the current folder may be gone
            if (currentPath == null) {
                loadLocalDir(rootPath, true, false, false, null);
            } else if (!currentPath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                loadLocalDir(rootPath, true, false, false, null);
            }
            // reload history view
            if (histAdapter != null) {
                histAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                    || action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED) || action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Show progress
                toolbarProgress.setVisibility(View.VISIBLE);
            }
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                // USB attach queues 5 s without removing earlier messages; a following
                // MEDIA_MOUNTED replaces all of them with a 2 s message.
                mediaHandler.sendMessageDelayed(mediaHandler.obtainMessage(MSG_MEDIA_MOUNTED), 1000 * 5);
            }
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                mediaHandler.removeMessages(MSG_MEDIA_MOUNTED);
                mediaHandler.sendMessageDelayed(mediaHandler.obtainMessage(MSG_MEDIA_MOUNTED), 1000 * 2);
            }
            if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Detach and unmount follow the same pattern with MSG_MEDIA_EJECTED: 4 s after
                // detach, replaced by 2 s on unmount.
                mediaHandler.sendMessageDelayed(mediaHandler.obtainMessage(MSG_MEDIA_EJECTED), 1000 * 4);
            }
            if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                mediaHandler.removeMessages(MSG_MEDIA_EJECTED);
                mediaHandler.sendMessageDelayed(mediaHandler.obtainMessage(MSG_MEDIA_EJECTED), 1000 * 2);
            }
        }
    }

    final void showFileMenu(final ListDirItem item, final int position) {

        // Called for rows with a saved offset. Mode 0 lets PrevMarkDialog's choice pick one of the
        // two openItemCopy calls, 1 resumes at the saved position, 2 starts from the top; other
        // modes do nothing.
        if (resumeMode == 0) {
            // Ask whether to continue
            PrevMarkDialog dialog = new PrevMarkDialog(FileActivity.this, item, imageLoader, imageOptions, fadeInListener,
                    new PrevMarkDialog.PrevMarkChoiceListener() {
                        @Override
                        public void onChoose(boolean doContinue) {
                            if (doContinue) {
                                openItemCopy(item, position, false, false);
                            } else {
                                openItemCopy(item, position, true, false);
                            }
                        }
                    });
        } else if (resumeMode == 1) {
            // Resume from the saved position
            openItemCopy(item, position, true, false);
        } else if (resumeMode == 2) {
            // Read from the beginning
            openItemCopy(item, position, false, false);
        }
    }

    private void navigateOrSearch(int type, String url, boolean restore, boolean isTop, boolean isMove) {
        // Moves between folders while a search is active. Both counters are bumped first so
        // running searches stop. Opening a folder acquires a level of searchState and going back
        // (isMove) releases one. Below zero, the search is dropped and its folder listed; at zero
        // the saved results come back; above zero the folder is listed with the search view
        // collapsed.
        bumpNameSeq();
        bumpContentSeq();

        if (searchState != null) {
            if (isMove) {
                searchState.release();
            } else {
                searchState.acquire();
            }
            int count = searchState.getRefCount();

            // Example with a count that starts at 0: open a result folder (1), a subfolder (2),
            // back (1), back (0, results return), back (-1, the search is left for the folder it
            // ran in).
            if (count < 0) {
                // Left the search root
                String folder = searchState.getDescription();
                searchState = null;
                navigateTo(type, folder, restore, isTop, isMove, null);
                collapseSearch();
            } else if (count == 0) {
                // Back at the search results
                applySearchState(searchState);
                expandSearch();
            } else if (count > 0) {
                // Redirect folder
                navigateTo(type, url, restore, isTop, isMove, null);
                collapseSearch();
            }
        } else {
            // Redirect folder
            navigateTo(type, url, restore, isTop, isMove, null);
        }
    }

    private void restoreScroll() {
        // Pops the position pushed when the folder was entered; with an empty stack the list stays
        // where the adapter put it.
        if (!scrollPositions.empty()) {
            int select = (int) scrollPositions.pop();
            fileList.setSelection(select);
        }
    }

    /**
     * Rebuilds the storage rows in a fixed order: Recent (index 0), Device, each storage dir from
     * getStorageDirs as storage 1, then on API 21+ each SAF path as storage 4, then saved
     * shortcuts from HostDao. Each volume's stored tree uri goes into appState's entries, which
     * ensureAccess, ensureSafAccess and handleBack read. The adapter is rebuilt and the action
     * mode ended.
     */
    private void loadHosts() {
        // reset items
        hostItems.clear();

        // Set recent item
        FileEntry entry = prefs.loadRecentFile();
        HostItem recent = new HostItem();
        // Built-in rows use seq -1; editHost tells shortcut rows apart by a non-null shortcut and
        // Recent by position 0.
        recent.seq = -1;
        recent.icon = recentIconRes;
        recent.storage = entry.getStorage();
        recent.hostName = "Recent"; // hard code
        recent.hostPath = entry.getParentPath();
        recent.fileName = entry.getFileName();
        hostItems.add(recent);

        // Set device item
        HostItem device = new HostItem();
        device.seq = -1;
        device.icon = deviceIconRes;
        device.storage = 1;
        device.hostName = "Device"; // hard code
        device.hostPath = Environment.getExternalStorageDirectory().getPath();
        hostItems.add(device);

        // Volume names already listed
        HashSet<String> folders = new HashSet<>();

        // Append default items
        String[] drives = FileUtils.getStorageDirs(this);
        for (int i = 0; i < drives.length; i++) {
            // A. Load SD storages
            String path = drives[i];
            String uuid = prefs.getFileUuidValue(path);
            // Names of the storage dirs listed above are kept to skip the same volume in the SAF
            // loop.
            folders.add(new File(path).getName());
            // Store UUID
            appState.putEntry(path, uuid);
            appState.addName(path);

            // Create SD
            HostItem sd = new HostItem();
            sd.seq = -1;
            sd.icon = sdIconRes;
            sd.storage = 1;
            sd.hostName = FileUtils.getVolumeLabel(this, path);
            sd.hostPath = path;
            sd.writableHint = FileUtils.getWritableHint(path, uuid);
            hostItems.add(sd);
        }

        // SAF Storages loop
        if (Build.VERSION.SDK_INT >= 21) {
            String[] paths = FileUtils.getStoragePaths(this);
            for (int i = 0; i < paths.length; i++) {
                String path = paths[i];
                String uuid = prefs.getFileUuidValue(path);
                String name = new File(path).getName();
                // Store UUID
                appState.putEntry(path, uuid);
                // Skip volumes already listed above
                if (name.length() != 9 || !name.contains("-") || !folders.contains(name)) {
                    HostItem ext = new HostItem();
                    ext.seq = -1;
                    ext.icon = sdIconRes;
                    ext.storage = 4;
                    ext.hostName = FileUtils.getVolumeLabel(this, path);
                    ext.hostPath = path;
                    ext.writableHint = FileUtils.getWritableHint(path, uuid);
                    hostItems.add(ext);
                }
            }
        }

        // Add saved shortcut items
        DbConnection pool = new DbConnection(this, false);
        HostDao hostDao = new HostDao(pool.getDb());
        HostItem[] items = hostDao.getRecent();
        pool.close();

        for (int i = 0; i < items.length; i++) {
            HostItem item = items[i];
            // Shortcuts under primary storage get the device icon and all others the card icon.
            if (item.hostPath.startsWith(Environment.getExternalStorageDirectory().getPath())) {
                item.icon = deviceIconRes;
            } else {
                item.icon = sdIconRes;
            }

            // Add to list
            hostItems.add(item);
        }

        // adapter setup
        hostAdapter = new HostListAdapter();
        hostList.setAdapter(hostAdapter);
        // Checked positions would point into the old list, so any action mode is ended.
        finishActionMode();
    }

    public void loadLocalDir(String url, boolean reset, boolean isTop, boolean isMove, OnLoadedListener listener) {
        // Permission check
        if (!FileUtils.hasStoragePermission(this)) {
            FileUtils.requestStoragePermission(this, REQ_PERMISSIONS);
            return;
        }
        // Check exists
        boolean result = FileUtils.checkExecutable(this, url);
        // FileUtils.checkExecutable failing leaves everything as it was, with no message here.
        if (result == false) {
            return;
        }

        // make file object
        File file = new File(url);
        storageType = 1;
        currentDir = file.getParent();
        currentPath = file.getPath();
        currentName = file.getName();
        // appState.watchPath follows the listed folder.
        appState.watchPath = currentPath;

        // Create file items
        IntHolder sort = new IntHolder(sortOrder);
        // sortOrder is wrapped in an IntHolder and passed with the path to
        // fileScanner.listDirectory.
        ArrayList<FileEntry> fileEntries = fileScanner.listDirectory(sort, url);
        fileItems.clear();
        for (int i = 0; i < fileEntries.size(); i++) {
            ListDirItem item = new ListDirItem(this, fileEntries.get(i));
            fileItems.add(item);
        }

        // adapter setup
        if (reset) {
            // reset true builds a new adapter over fileItems. The callback runs after setAdapter
            // so it can call setSelection, and restoreScroll comes after the callback so a step
            // back wins over it. Title, path and thumbnails then follow the new folder.
            currentAdapter = new DirectoryAdapter(fileItems);
            fileList.setAdapter(currentAdapter);

            // Execute listener
            if (listener != null) {
                listener.onLoaded();
            }

            // Restore scroll position
            if (isMove) {
                restoreScroll();
            }

            // title & path
            toolbar.setTitle(file.getName());
            pathText.setText(file.getPath());

            // thumbnail loader
            bumpThumbSeq();
            startThumbLoad();
        } else {
            // Without reset, the current adapter is notified and the scroll position stays.
            currentAdapter.notifyDataSetChanged();
            // Execute listener
            if (listener != null) {
                listener.onLoaded();
            }
        }
        // item status
        setStateText(listStateText, fileItems.size(), R.string.caution_msg4);

        // Clear selection
        Runnable r = new Runnable() {
            @Override
            public void run() {
                finishActionMode();
            }
        };
        // The action mode ends 350 ms later, after this reload has finished.
        fileList.postDelayed(r, 350);

        // Tab traversal
        if (isTop) {
            // isTop switches to the folder tab with a smooth scroll.
            pager.setCurrentItem(1, true);
        }
    }

    public void loadSafDir(String url, boolean reset, boolean isTop, boolean isMove, OnLoadedListener listener) {
        // Check file exists
        if (!ensureAccess(url)) {
            return;
        }
        // make document uri
        File file = new File(url);
        storageType = 4;
        currentDir = file.getParent();
        currentPath = file.getPath();
        currentName = file.getName();
        appState.watchPath = currentPath;

        // Create file items
        IntHolder sort = new IntHolder(sortOrder);
        ArrayList<FileEntry> entries = fileScanner.listRemoteDirectory(this, sort, url);
        fileItems.clear();
        for (int i = 0; i < entries.size(); i++) {
            ListDirItem item = new ListDirItem(this, entries.get(i));
            fileItems.add(item);
        }

        // adapter setup
        if (reset) {
            // Same adapter, callback, scroll, title and thumbnail steps as in loadLocalDir.
            currentAdapter = new DirectoryAdapter(fileItems);
            fileList.setAdapter(currentAdapter);

            // Execute listener
            if (listener != null) {
                listener.onLoaded();
            }

            // Restore scroll position
            if (isMove) {
                restoreScroll();
            }

            // title & path
            toolbar.setTitle(file.getName());
            pathText.setText(file.getPath());

            // thumbnail loader
            bumpThumbSeq();
            startThumbLoad();
        } else {
            currentAdapter.notifyDataSetChanged();
            // Execute listener
            if (listener != null) {
                listener.onLoaded();
            }
        }
        // item status
        setStateText(listStateText, fileItems.size(), R.string.caution_msg4);

        // Clear selection
        Runnable r = new Runnable() {
            @Override
            public void run() {
                finishActionMode();
            }
        };
        fileList.postDelayed(r, 350);

        // Tab traversal
        if (isTop) {
            pager.setCurrentItem(1, true);
        }
    }

    private void refreshTab(int tab, String url, boolean reset, boolean isTop, boolean isMove) {
        // Reloads one tab. url and the flags are used only for the folder tab, which goes through
        // navigateOrSearch while a search is active so the search's level count moves with it.
        if (tab == 0) {
            loadHosts();
        } else if (tab == 1) {
            if (searchState == null) {
                navigateTo(storageType, url, reset, isTop, isMove, null);
            } else {
                navigateOrSearch(storageType, url, reset, isTop, isMove);
            }
        } else if (tab == 2) {
            loadHistory();
        } else if (tab == 3) {
            loadMemos();
        }
    }


    private void refreshMemos() {
        // Get bookmark list
        DbConnection pool = new DbConnection(this, false);
        MemoDao memoDao = new MemoDao(pool.getDb());
        SavedState[] items = memoDao.queryAll();
        pool.close();
        // Reset items
        memoItems.clear();

        // Insert a header row before each file
        String header = "";
        for (int i = 0; i < items.length; i++) {
            SavedState item = items[i];
            if (!header.equals(item.title)) {
                SavedState h = new SavedState();
                h.title = item.title;
                h.format = 100;
                memoItems.add(h);
                header = item.title;
            }
            memoItems.add(item);
        }

        // adapter reload
        memoAdapter.notifyDataSetChanged();

        // saved state
        setStateText(memoStateText, memoItems.size(), -1);
    }

    private void loadMemos() {
        // Get bookmark list
        DbConnection pool = new DbConnection(this, false);
        MemoDao memoDao = new MemoDao(pool.getDb());
        SavedState[] items = memoDao.queryAll();
        pool.close();
        // Reset items
        memoItems.clear();

        // Insert a header row before each file
        String header = "";
        for (int i = 0; i < items.length; i++) {
            SavedState item = items[i];
            if (!header.equals(item.title)) {
                SavedState h = new SavedState();
                h.title = item.title;
                h.format = 100;
                memoItems.add(h);
                header = item.title;
            }
            memoItems.add(item);
        }

        // adapter setup
        memoAdapter = new BookmarkAdapter(memoItems);
        memoList.setAdapter(memoAdapter);

        // saved state
        setStateText(memoStateText, memoItems.size(), -1);
    }

    private final void loadAd(LinearLayout layout) {
        // Create AdView programmatically.
        AdView adView = new AdView(this);
        AdSize adSize = buildAdSize();
        adView.setAdSize(adSize);
        String adUnitId = getResources().getString(R.string.ad_unit_id_file);
        adView.setAdUnitId(adUnitId);

        // Calculate AD height
        int height = dpToPx(adSize.getHeight());
        int v = layout.getPaddingTop();
        layout.setMinimumHeight(height + v);

        // Init AD
        layout.removeAllViews();
        layout.addView(adView);
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest adRequest = builder.build();

        // Load an ad.
        if (adsEnabled) {
            // Without prevention, the ad loads at once and each close is logged. With prevention,
            // a stale invalid count is reset, close tracking is attached and the load may be held
            // back by loadAdRequest.
            if (!adsPrevented) {
                // Normal ad request
                AdListener listener = new AdListener() {
                    @Override
                    public void onAdClosed() {
                        Bundle b = new Bundle();
                        b.putInt("click_count", 1);
                        analytics.logEvent("ad_click_file_nomal", b);
                    }
                };
                adView.setAdListener(listener);
                adView.loadAd(adRequest);
            } else {
                final BaseDataStore store = new BaseDataStore(this);
                // Reset invalid count
                store.resetAdInvalidCountIfStale();
                setupAdCloseTracking(store, layout, adView);
                loadAdRequest(store, adRequest, adView);
            }
        }
        // The field is set last; onPause, onResume and onDestroy pass the lifecycle to this view.
        this.adView = adView;
    }

    private final void setupAdCloseTracking(final BaseDataStore store, final LinearLayout container, final AdView adView) {
        // Ad listener
        AdListener listener = new AdListener() {

            long openTime;
            long closeTime;
            // The count is copied from the store once, when the listener is created, and kept in
            // the listener afterwards.
            int invalidCount = store.getAdInvalidCount();

            @Override
            public void onAdClosed() {
                closeTime = System.currentTimeMillis();
                long delayTime = 1000 * adDelaySec;
                // shortTerm is worked out before markAdInvalidNow, so it compares with the
                // previous invalid stamp, not this one.
                boolean shortTerm = (closeTime - store.getAdInvalidTime() < 360000L);
                boolean shortBack = (closeTime - openTime < delayTime);

                // short time back
                if (closeTime - openTime < delayTime) {
                    invalidCount++;
                    store.setAdInvalidCount(invalidCount);
                    // Invalid update
                    store.markAdInvalidNow();
                }

                // Hide the ad for a while when short term AND short back
                if (shortTerm && shortBack && invalidCount > 2) {
                    // Example: a count of 3 gives 243 × 100 = 24300 ms (about 24 s); 4 gives
                    // 102400 ms; 5 gives 312500 ms.
                    long delay = (long) (Math.pow(invalidCount, 5.0) * 100.0);
                    container.setVisibility(View.INVISIBLE);
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            container.setVisibility(View.VISIBLE);
                        }
                    };
                    new Handler(Looper.getMainLooper()).postDelayed(r, delay);
                }

                // Logging
                Bundle b = new Bundle();
                // Each close logs one event, with flags for the short-term, quick-close and hidden
                // cases.
                b.putInt("click_count", 1);
                if (shortTerm) {
                    b.putInt("short_term_count", 1);
                }
                if (shortBack) {
                    b.putInt("short_back_count", 1);
                }
                if (shortTerm && shortBack && invalidCount > 2) {
                    b.putInt("invalid_count", 1);
                }
                analytics.logEvent("ad_click_file_prevent", b);
            }

            @Override
            public void onAdOpened() {
                // Ad open time
                openTime = System.currentTimeMillis();
            }
        };
        adView.setAdListener(listener);
    }

    private final void loadAdRequest(final BaseDataStore store, final AdRequest request, final AdView view) {
        // Loads at once unless the last invalid stamp is under 2 minutes (120000 ms) old and at
        // least 3 invalid closes are stored; in that case the load is posted 2 minutes later.
        // Example: 3 closes stamped 30 s ago lead to a delayed load.
        long wait2 = 1000 * 60 * 2;
        long invalidTime = store.getAdInvalidTime();
        long currentTime = System.currentTimeMillis();
        boolean shortTerm = (wait2 > currentTime - invalidTime);

        // Check invalid count
        int index2 = store.getAdInvalidCount();
        if (!shortTerm || index2 < 3) {
            view.loadAd(request);

            // logging
            Bundle b = new Bundle();
            b.putInt("load", 1);
            analytics.logEvent("ad_load_file_prevent", b);
        } else {
            // Ad delay display
            final Handler handler = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    view.loadAd(request);
                }
            };
            handler.postDelayed(r, wait2);

            // logging
            Bundle b = new Bundle();
            b.putInt("load_delay", 1);
            analytics.logEvent("ad_load_file_prevent", b);
        }
    }

    final void bumpNameSeq() {
        // Any running name search sees its copied counter fall behind and cancels at its next
        // check.
        nameSearchSeq++;
    }

    final void bumpContentSeq() {
        // Same for a running content search.
        contentSearchSeq++;
    }

    private void bumpThumbSeq() {
        // Callers follow this with startThumbLoad.
        thumbSeq++;
    }

    private void applySearchState(RefCountedGroup data) {
        // Restore the search result list
        currentDir = data.getTitle();
        currentPath = data.getDescription();
        currentName = data.getId();
        toolbar.setTitle(currentName);
        pathText.setText(currentPath);

        fileItems = (ArrayList) data.getItems().clone();
        currentAdapter = new NameResultAdapter(fileItems, data.getId());
        fileList.setAdapter(currentAdapter);
        restoreScroll();

        // state text
        int count = fileItems.size();
        setStateText(listStateText, count, R.string.info_msg4);
    }

    final void clearSearch() {
        // The scroll stack is always emptied. A search is dropped only if one is active, which
        // brings the normal bar back and stops running searches; the adapter and the search view
        // are left as they are.
        scrollPositions.clear();
        if (searchState != null) {
            searchState = null;
            normalBar.setVisibility(View.VISIBLE);
            bumpNameSeq();
            bumpContentSeq();
        }
    }

    private void collapseSearch() {
        // The temporary listener keeps searchExpandListener from running on this collapse; the
        // normal listener is put back right after. It needs optionsMenu from the folder tab's
        // menu.
        MenuItem item = optionsMenu.findItem(R.id.menu_file_search);
        if (item.isActionViewExpanded()) {
            // Collapse without clearing the search
            item.setOnActionExpandListener(searchCollapseListener);
            item.collapseActionView();
            item.setOnActionExpandListener(searchExpandListener);
        }
    }

    private void expandSearch() {
        MenuItem item = optionsMenu.findItem(R.id.menu_file_search);
        // Expanding from code goes through the installed searchExpandListener.
        item.expandActionView();
    }

    /**
     * Walks the folder tree depth-first on a pool thread. Matches go into two concurrent queues
     * that onProgressUpdate drains on the main thread into resultItems, folders at insertPos and
     * files at the end. resultItems is the list shown by NameResultAdapter and held by
     * searchState, so rows appear while the walk continues.
     */
    private class NameSearchTask extends AsyncTask<Integer, String, Integer> {
        final ConcurrentLinkedQueue<FileEntry> dirQueue = new ConcurrentLinkedQueue<FileEntry>();
        final ConcurrentLinkedQueue<FileEntry> fileQueue = new ConcurrentLinkedQueue<FileEntry>();
        final ArrayList<ListDirItem> resultItems = new ArrayList<ListDirItem>();
        final int mode;
        final String rootDir;
        final String searchRoot;
        final String keyword;

        // Pointers
        int activeSeq = 0;
        int insertPos = 0;

        public NameSearchTask(int mode, String rootDir, String searchRoot, String keyword) {
            this.mode = mode;
            this.rootDir = rootDir;
            this.searchRoot = searchRoot;
            this.keyword = keyword;
        }


        // Search matching names under a local folder
        private void searchFileTree(Queue<FileEntry> dirEntries, Queue<FileEntry> fileEntries,
                                    String rootUuid, String keyword) {
            Log.d("debug AsyncTask", "getSearchFile:" + rootUuid);
            // check sequence
            if (activeSeq < nameSearchSeq) {
                cancel(true);
                return;
            }

            // Open directory
            File root = new File(rootUuid);
            if (!root.exists()) {
                return;
            }
            if (root.isDirectory()) {
                // Matching names are sorted with FileQueryComparator for the keyword. A null
                // listing (unreadable folder) skips the progress step but still goes on to the
                // subfolders.
                File[] files = root.listFiles(new FileNameFilter(keyword));
                if (files != null) {
                    // sort files
                    FileQueryComparator sort = new FileQueryComparator(keyword);
                    Arrays.sort(files, sort);
                    // create file item
                    for (int i = 0; i < files.length; i++) {
                        File file = files[i];
                        if (file.isDirectory()) {
                            dirEntries.add(fileScanner.createItemFromFile(file));
                        } else {
                            fileEntries.add(fileScanner.createItemFromFile(file));
                        }
                    }
                    // Progress carries the folder path and the number of matches in it;
                    // onProgressUpdate only drains the queues when that number is positive.
                    publishProgress(rootUuid, String.valueOf(files.length));
                }

                // search sub directories
                File[] dirs = root.listFiles(new DirectoryFilter());
                // Subfolders are listed separately, without the name filter, so non-matching
                // folders are searched too.
                if (dirs == null) {
                    return;
                }
                for (int i = 0; i < dirs.length; i++) {
                    searchFileTree(dirEntries, fileEntries, dirs[i].getAbsolutePath(), keyword);
                }
            }
        }

        // Search matching names under a SAF folder
        private void searchDocumentTree(Queue<FileEntry> dirEntries, Queue<FileEntry> fileEntries,
                                        String rootUuid, String keyword) {
            Log.d("debug AsyncTask", "getSearchFile:" + rootUuid);
            // check sequence
            if (activeSeq < nameSearchSeq) {
                cancel(true);
                return;
            }
            DocumentFile root = DocumentFileHelper.getDocumentFileForPath(
                    FileActivity.this, new File(rootUuid));

            if (!root.exists()) {
                return;
            }
            if (root.isDirectory()) {
                // The same folder is listed twice: once filtered to matching names and once
                // filtered to folders for the descent.
                com.zalratec.textclip.etc.FileEntry[] list = DocumentFileHelper.listDocuments(FileActivity.this, rootUuid, root.getUri());
                com.zalratec.textclip.etc.FileEntry[] files = new NameSearchFilter(keyword).keepMatches(list);
                if (files != null) {
                    // sort files
                    ItemQueryComparator sort = new ItemQueryComparator(keyword);
                    Arrays.sort(files, sort);
                    // create file item
                    for (int i = 0; i < files.length; i++) {
                        com.zalratec.textclip.etc.FileEntry file = files[i];
                        if (file.isDirectory()) {
                            dirEntries.add(fileScanner.createItemFromEntry(file));
                        } else {
                            fileEntries.add(fileScanner.createItemFromEntry(file));
                        }
                    }
                    publishProgress(rootUuid, String.valueOf(files.length));
                }

                // search sub directories
                com.zalratec.textclip.etc.FileEntry[] dirs = DocumentFileHelper.listDocuments(FileActivity.this, rootUuid, root.getUri());
                com.zalratec.textclip.etc.FileEntry[] folders = new FolderFilter().keepFolders(dirs);
                if (folders == null) {
                    return;
                }
                for (int i = 0; i < folders.length; i++) {
                    searchDocumentTree(dirEntries, fileEntries, folders[i].getPath(), keyword);
                }
            }
        }

        // Folders go before files
        private void flushResults() {
            // Example: resultItems [D1, F1] with insertPos 1, then D2 and F2 arrive, giving [D1,
            // D2, F1, F2] with insertPos 2, so every folder stays before every file.
            while (!dirQueue.isEmpty()) {
                FileEntry dir = dirQueue.poll();
                ListDirItem item = new ListDirItem(FileActivity.this, dir);
                this.resultItems.add(insertPos, item);
                insertPos++;
            }
            while (!fileQueue.isEmpty()) {
                FileEntry file = fileQueue.poll();
                ListDirItem item = new ListDirItem(FileActivity.this, file);
                this.resultItems.add(item);
            }

            // state text
            int count = resultItems.size();
            setStateText(listStateText, count, R.string.info_msg4);

            // notify data change
            currentAdapter.notifyDataSetChanged();
        }

        private void finishResults() {
            // state text
            int count = resultItems.size();
            // fileItems becomes a copy of the results so the selection handlers and ThumbnailTask
            // work on the same rows that are shown.
            setStateText(listStateText, count, R.string.info_msg4);
            // copy to backup list
            fileItems = (ArrayList) resultItems.clone();
            // restart thumbnail
            bumpThumbSeq();
            startThumbLoad();
        }

        private void setAdapter(String word) {
            // The adapter wraps resultItems itself, so flushResults only needs to notify it.
            currentAdapter = new NameResultAdapter(resultItems, word);
            fileList.setAdapter(currentAdapter);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // mode is the storageType at search time: 1 walks java.io.File, 4 walks DocumentFile;
            // any other value finds nothing.
            if (mode == 1) {
                searchFileTree(dirQueue, fileQueue, searchRoot, keyword);
            } else if (mode == 4) {
                searchDocumentTree(dirQueue, fileQueue, searchRoot, keyword);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the main thread after startNameSearch has bumped the counter,
            // so the task takes the newest value. It also creates the search state and shows the
            // empty result list at once.
            this.activeSeq = nameSearchSeq;
            // Start progress
            itemProgress.setVisibility(View.VISIBLE);
            searchState = new RefCountedGroup(keyword, rootDir, searchRoot, resultItems);
            // Search result UI
            setAdapter(keyword);
        }

        @Override
        protected void onProgressUpdate(String... path) {
            super.onProgressUpdate(path);
            // check sequence
            if (activeSeq < nameSearchSeq) {
                cancel(true);
                return;
            }
            // Set path to path view
            pathText.setText(path[0]);
            // Refresh result
            int length = Integer.parseInt(path[1]);
            if (length > 0) {
                flushResults();
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
            // the progress bar is hidden here too.
            itemProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Integer ret) {
            super.onPostExecute(ret);
            // Reset path info
            pathText.setText(currentPath);
            // Hide progress
            itemProgress.setVisibility(View.GONE);
            // check sequence
            if (activeSeq < nameSearchSeq) {
                cancel(true);
                return;
            }

            // Refresh view
            finishResults();
        }
    }

    /**
     * Reads the text of files under the search folder (.txt through TextHelper.loadText, .epub
     * through EpubFile; .pdf is skipped), finds every occurrence of the keyword and queues a
     * header row plus one SaveItem per hit. onProgressUpdate drains the queue into resultItems,
     * the list shown by ContentResultAdapter.
     */
    private class ContentSearchTask extends AsyncTask<Integer, String, Integer> {
        int activeSeq = 0;
        /**
         * A deque is used because scanEntry peeks at the last queued row to decide whether the
         * file already has a header.
         */
        final ConcurrentLinkedDeque<SaveItem> hitQueue = new ConcurrentLinkedDeque<SaveItem>();
        final ArrayList<ListDirItem> resultItems = new ArrayList<ListDirItem>();
        final int mode;
        final String rootDir;
        final String searchRoot;
        final String keyword;

        public ContentSearchTask(int mode, String rootDir, String searchRoot, String keyword) {
            this.mode = mode;
            this.rootDir = rootDir;
            this.searchRoot = searchRoot;
            this.keyword = keyword;
        }

        // Header row for the hits of one file
        private SaveItem createHeader(String path, int hitCount) {
            SaveItem item = new SaveItem();
            // Pattern.quote makes the folder path match literally in replaceFirst: with searchRoot
            // /a/b, the path /a/b/c/x.txt gets the header name /c/x.txt.
            item.name = path.replaceFirst(Pattern.quote(searchRoot), "");
            item.path = path;
            item.docType = 100;
            item.hitCount = hitCount;
            return item;
        }

        // Search the text of files under a local folder
        private void searchFileTree(int type, String dirPath, String word) {
            if (activeSeq < contentSearchSeq) {
                cancel(true);
                return;
            }
            File dir = new File(dirPath);
            if (!dir.exists()) {
                return;
            }
            if (dir.isDirectory()) {
                // Files are sorted with FileSortComparator(0); a null listing ends this folder
                // without descending.
                File[] files = dir.listFiles(new SupportedFileFilter());
                if (files == null) {
                    return;
                }
                Arrays.sort(files, new FileSortComparator(0));
                for (int i = 0; i < files.length; i++) {
                    // Reading a file can take long, so staleness is checked before each file as
                    // well as once per folder.
                    if (activeSeq < contentSearchSeq) {
                        cancel(true);
                        return;
                    }
                    scanEntry(fileScanner.createItemFromFile(files[i]));
                }
                // The progress count is the number of rows still queued, so a folder without hits
                // leaves the queue empty and nothing is drained.
                publishProgress(dirPath, String.valueOf(hitQueue.size()));
                File[] dirs = dir.listFiles(new DirectoryFilter());
                if (dirs == null) {
                    return;
                }
                for (int i = 0; i < dirs.length; i++) {
                    searchFileTree(type, dirs[i].getAbsolutePath(), word);
                }
            }
        }

        // Search the text of files under a SAF folder
        private void searchDocumentTree(int type, String dirPath, String word) {
            if (activeSeq < contentSearchSeq) {
                cancel(true);
                return;
            }
            DocumentFile root = DocumentFileHelper.getDocumentFileForPath(FileActivity.this, new File(dirPath));
            if (!root.exists()) {
                return;
            }
            if (root.isDirectory()) {
                com.zalratec.textclip.etc.FileEntry[] list = DocumentFileHelper.listDocuments(FileActivity.this, dirPath, root.getUri());
                com.zalratec.textclip.etc.FileEntry[] files = new SupportedFolderFilter().keepSupportedFolders(list);
                Arrays.sort(files, new ItemSortComparator(FileActivity.this, 0));
                for (int i = 0; i < files.length; i++) {
                    if (activeSeq < contentSearchSeq) {
                        cancel(true);
                        return;
                    }
                    scanEntry(fileScanner.createItemFromEntry(files[i]));
                }
                publishProgress(dirPath, String.valueOf(hitQueue.size()));
                com.zalratec.textclip.etc.FileEntry[] dirs = DocumentFileHelper.listDocuments(FileActivity.this, dirPath, root.getUri());
                com.zalratec.textclip.etc.FileEntry[] folders = new FolderFilter().keepFolders(dirs);
                for (int i = 0; i < folders.length; i++) {
                    searchDocumentTree(type, folders[i].getPath(), word);
                }
            }
        }

        // Queue a header and one row per hit of the keyword in the file
        private void scanEntry(FileEntry entry) {
            // When TextHelper.isLowerCase(keyword) is true, the text is lowercased before
            // matching, so a lowercase keyword matches any case; otherwise matching is exact.
            boolean ignoreCase = TextHelper.isLowerCase(keyword);
            String word = keyword;
            String name = entry.getFileName().toLowerCase();
            String text;
            if (name.endsWith(".txt")) {
                text = TextHelper.loadText(FileActivity.this, entry.getStorage(), entry.getPath(), entry.getContentUri(),
                        entry.getFileSize(), autoEncoding, encoding);
            } else if (name.endsWith(".epub")) {
                // EpubFile is given pathText along with the file's location, and its text is read
                // as a whole string.
                text = new EpubFile(FileActivity.this, pathText, entry.getStorage(), entry.getPath(), entry.getContentUri())
                        .getText().toString();
            } else {
                // .pdf files and unknown extensions produce no text and no hits.
                if (name.endsWith(".pdf")) {
                    return;
                }
                text = null;
            }
            if (text == null || text.length() == 0) {
                return;
            }
            if (ignoreCase) {
                text = text.toLowerCase();
            }
            ArrayList<Integer> offsets = new ArrayList<Integer>();
            int offset = -1;
            // offset rises by one before each indexOf, so the next search starts one character
            // after the last hit and overlapping hits count. Example: "aaa" with "aa" gives
            // offsets 0 and 1.
            while (true) {
                offset++;
                offset = text.indexOf(word, offset);
                if (offset < 0) {
                    break;
                }
                offsets.add(offset);
            }
            if (offsets.size() > 0) {
                // A header is queued when the queue is empty or the last queued row belongs to
                // another file; each file's hits are all queued in this one call, before the next
                // progress step.
                if (hitQueue.size() == 0) {
                    hitQueue.add(createHeader(entry.getPath(), offsets.size()));
                } else if (!hitQueue.peekLast().path.equals(entry.getPath())) {
                    hitQueue.add(createHeader(entry.getPath(), offsets.size()));
                }
            }
            for (int k = 0; k < offsets.size(); k++) {
                int pos = offsets.get(k);
                // The preview is the text 50 characters either side of the hit, clipped to the
                // text, with newlines turned into spaces. When the hit is within the first 50
                // characters, spaces are added on the left so it starts at column 50. Example: a
                // hit at 12 gives start -38, so 38 spaces are added before text[0..62] and the hit
                // lands at 50.
                int start = pos - 50;
                int end = pos + 50;
                int from = start < 0 ? 0 : start;
                if (end > text.length()) {
                    end = text.length();
                }
                String preview = text.substring(from, end).replace("\n", " ");
                // Pad so that the hit always starts at column 50
                if (start < 0) {
                    for (; start < 0; start++) {
                        preview = " " + preview;
                    }
                }
                text.substring(0, pos);
                SaveItem item = new SaveItem();
                item.name = entry.getFileName();
                item.path = entry.getPath();
                item.parentPath = entry.getParentPath();
                item.contentUri = entry.getContentUri();
                item.storage = entry.getStorage();
                item.fileSize = entry.getFileSize();
                item.recordType = 2;
                // .txt hits get docType 0, others 10; flushResults copies docType into fileType,
                // which the adapter and openItem use.
                if (name.endsWith(".txt")) {
                    item.docType = 0;
                } else {
                    item.docType = 10;
                }
                item.prevOffset = pos;
                // The percent is FileUtils.percentage of the hit offset against the (possibly
                // lowercased) text length.
                item.prevPercent = FileUtils.percentage(pos, text.length());
                item.prevPage = 0;
                item.fullPage = 0;
                item.prevDay = "";
                item.prevText = preview;
                item.memo = "";
                item.timestamp = 0L;
                // hitCount is the queue size just before this row is added.
                item.hitCount = hitQueue.size();
                hitQueue.add(item);
            }
        }

        private void flushResults() {
            while (!hitQueue.isEmpty()) {
                SaveItem hit = hitQueue.poll();
                ListDirItem item = new ListDirItem(FileActivity.this, hit);
                // fileType is copied from docType so ContentResultAdapter can tell headers (100)
                // from hits.
                item.fileType = hit.docType;
                resultItems.add(item);
            }
            setStateText(listStateText, resultItems.size(), R.string.info_msg4);
            currentAdapter.notifyDataSetChanged();
        }

        private void finishResults() {
            setStateText(listStateText, resultItems.size(), R.string.info_msg4);
            // Unlike name search, no thumbnail task is started for content results.
            fileItems = (ArrayList) resultItems.clone();
        }

        private void setAdapter(String word) {
            currentAdapter = new ContentResultAdapter(resultItems, word);
            fileList.setAdapter(currentAdapter);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if (mode == 1) {
                searchFileTree(mode, searchRoot, keyword);
            } else if (mode == 4) {
                searchDocumentTree(mode, searchRoot, keyword);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Integer ret) {
            super.onPostExecute(ret);
            pathText.setText(currentPath);
            itemProgress.setVisibility(View.GONE);
            if (activeSeq < contentSearchSeq) {
                cancel(true);
                return;
            }
            finishResults();
        }

        @Override
        protected void onProgressUpdate(String... path) {
            super.onProgressUpdate(path);
            if (activeSeq < contentSearchSeq) {
                cancel(true);
                return;
            }
            pathText.setText(path[0]);
            if (Integer.parseInt(path[1]) > 0) {
                flushResults();
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            itemProgress.setVisibility(View.GONE);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The counter is copied after startContentSearch bumped it; searchState and the empty
            // adapter are in place before any row arrives.
            activeSeq = contentSearchSeq;
            itemProgress.setVisibility(View.VISIBLE);
            searchState = new RefCountedGroup(keyword, rootDir, searchRoot, resultItems);
            setAdapter(keyword);
        }
    }

    /**
     * Works on a snapshot of fileItems taken in onPreExecute. It creates missing thumbnails
     * (fileType 10 through PageCacheHelper.cacheImageToFile, fileType 20 through
     * PdfUtil.writeThumbnail at the history card size), refreshes the modification time of
     * existing ones, and reports each new one so a visible row can show it. A rise in thumbSeq
     * ends the loop early.
     */
    private class ThumbnailTask extends AsyncTask<Integer, Integer, Integer> {
        ArrayList<ListDirItem> itemList;
        int seq = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            seq = thumbSeq;
            // The snapshot keeps indexes stable while fileItems is refilled by later loads on the
            // main thread.
            itemList = (ArrayList) fileItems.clone();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int length = itemList.size();
            for (int i = 0; i < length; i++) {
                // check sequence
                if (seq < thumbSeq) {
                    break;
                }
                ListDirItem item = itemList.get(i);
                // Cover image files
                if (item.fileType == 10) {
                    // Rows without a thumbnail path, or with files under 100 bytes, are skipped.
                    if (item.thumbPath == null || item.fileSize < 100) {
                        continue;
                    }
                    // Check thumbnail available
                    File thumbFile = new File(item.thumbPath);
                    if (thumbFile.exists()) {
                        // Update date
                        thumbFile.setLastModified(System.currentTimeMillis());
                        continue;
                    }
                    // Create thumbnail
                    try {
                        PageCacheHelper.cacheImageToFile(FileActivity.this, item.storage, item.path,
                                item.contentUri, thumbFile);
                        // clear cache
                        MemoryCacheUtils.removeFromCache("file://" + item.thumbPath, imageLoader.getMemoryCache());
                        publishProgress(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // For PDF files
                else if (item.fileType == 20) {
                    if (item.thumbPath == null || item.fileSize < 100) {
                        continue;
                    }
                    // Check thumbnail available
                    File thumbFile = new File(item.thumbPath);
                    // The history card's width and height, in pixels, are the thumbnail size.
                    int tw = (int) getResources().getDimension(R.dimen.hist_grid_width);
                    int th = (int) getResources().getDimension(R.dimen.hist_grid_height);
                    if (thumbFile.exists()) {
                        // Check thumbnail resize
                        if (PdfUtil.matchesSize(item.fileName, item.thumbPath, tw, th)) {
                            // Update date
                            thumbFile.setLastModified(System.currentTimeMillis());
                            continue;
                        }
                    }
                    // Create pdf thumbnail
                    try {
                        int page = 0;
                        PdfUtil.writeThumbnail(FileActivity.this, item.storage, item.path,
                                item.contentUri, item.thumbPath, page, tw, th);

                        // clear cache
                        MemoryCacheUtils.removeFromCache("file://" + item.thumbPath, imageLoader.getMemoryCache());

                        // refresh item
                        publishProgress(i);

                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                    }
                }

            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... result) {
            super.onProgressUpdate(result);
            // Not displayed
            if (fileList.getFirstVisiblePosition() > result[0] || result[0] > fileList.getLastVisiblePosition()) {
                return;
            }
            // get thumbnail imageView
            ImageView imageView = (ImageView) fileList.findViewWithTag(result[0]);
            if (imageView == null) {
                return;
            }

            // get local and current item
            ListDirItem local = itemList.get(result[0]);
            ListDirItem current = currentAdapter.getDirItem(result[0]);
            // Not same item
            if (!local.path.equals(current.path)) {
                return;
            }

            // set thumbnail
            try {
                File thumbFile = new File(local.thumbPath);
                if (thumbFile.exists()) {
                    String thbUri = "file://" + thumbFile.getPath();
                    imageLoader.displayImage(thbUri, imageView, imageOptions, fadeInListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Integer ret) {
            super.onPostExecute(ret);
            // The snapshot is released when the task finishes.
            itemList = null;
        }

    }

    public void readTabStyle() {
        // Reads the four icon attributes from the current theme, so it must run after setTheme.
        int[] attrs = {
                R.attr.ic_host_recent,
                R.attr.ic_host_device,
                R.attr.ic_host_sdcard,
                R.attr.ic_movehere
        };
        TypedArray typed = obtainStyledAttributes(attrs);
        recentIconRes = typed.getResourceId(0, 0);
        deviceIconRes = typed.getResourceId(1, 0);
        sdIconRes = typed.getResourceId(2, 0);
        moveIconRes = typed.getResourceId(3, 0);
        typed.recycle();
    }

    final void setStateText(final TextView text, final int length, final int id) {
        // An empty list fades the state text in over 300 ms; an id of -1 keeps whatever text is
        // already there. A non-empty list hides the text if it is visible.
        if (length == 0) {
            // Effect
            Animation loadAnimation = new AlphaAnimation(0, 1);
            loadAnimation.setDuration(300);
            text.startAnimation(loadAnimation);
            text.setVisibility(View.VISIBLE);
            // Set text
            if (id != -1) {
                text.setText(id);
            }
        } else {
            if (text.getVisibility() == View.VISIBLE) {
                text.setVisibility(View.GONE);
            }
        }
    }

    private void loadHistory() {
        // Get recent list
        DbConnection pool = new DbConnection(this, false);
        HistoryDao historyDao = new HistoryDao(pool.getDb());
        SaveItem[] saveItems = historyDao.getRecent(80);
        pool.close();
        histItems.clear();
        for (int i = 0; i < saveItems.length; ++i) {
            ListDirItem item = new ListDirItem(this, saveItems[i]);
            histItems.add(item);
        }
        // adapter setup
        histAdapter = new FileActivity.HistoryGridAdapter(histItems);
        histGrid.setAdapter(histAdapter);
        finishActionMode();
        // state text
        int count = histItems.size();
        setStateText(histStateText, count, -1);
    }

    private void refreshHistory() {
        // Get recent list
        DbConnection pool = new DbConnection(this, false);
        HistoryDao historyDao = new HistoryDao(pool.getDb());
        SaveItem[] saveItems = historyDao.getRecent(80);
        pool.close();
        histItems.clear();
        for (int i = 0; i < saveItems.length; ++i) {
            ListDirItem item = new ListDirItem(this, saveItems[i]);
            histItems.add(item);
        }
        // adapter reload
        if (histAdapter != null) {
            histAdapter.notifyDataSetChanged();
        }
        // state text
        int count = histItems.size();
        setStateText(histStateText, count, -1);
    }

    /**
     * Replaces the history card at pos with the save point picked in its save-item dialog.
     */
    final void updateSaveItem(ListDirItem item, int pos) {
        // pos must be a valid index into histItems.
        histItems.set(pos, item);
        histAdapter.notifyDataSetChanged();
    }

    final void navigateTo(int storage, String url, boolean reset, boolean isTop, boolean isMove, OnLoadedListener listener) {

        // Only storage 1 and 4 lead to a listing; other values do nothing.
        if (storage == 1) {
            loadLocalDir(url, reset, isTop, isMove, listener);
        } else if (storage == 4) {
            loadSafDir(url, reset, isTop, isMove, listener);
        }
    }

    private void updateHostPath(String path, String fileName) {
        // Keeps the Recent row in step with the reader's progress; the adapter is notified only
        // when the folder or file name changed. It needs row 0 and hostAdapter from loadHosts.
        String hostPath = hostItems.get(0).hostPath;
        String hostFileName = hostItems.get(0).fileName;
        // Replace the recent item
        if (!hostPath.equals(path) || !hostFileName.equals(fileName)) {
            hostItems.get(0).hostPath = path;
            hostItems.get(0).fileName = fileName;
            hostAdapter.notifyDataSetChanged();
        }
    }

    private void updateHistoryPos(SaveItem item) {
        // Exit
        if (currentPath == null) {
            return;
        }
        // Check current content
        if (currentAdapter instanceof ContentResultAdapter) {
            return;
        }
        // Check item is visible
        boolean isvisible = false;
        if (currentAdapter instanceof DirectoryAdapter && item.parentPath.equals(currentPath)) {
            isvisible = true;
        }
        if (currentAdapter instanceof NameResultAdapter && item.parentPath.startsWith(currentPath)) {
            isvisible = true;
        }
        if (!isvisible) {
            return;
        }
        // Refresh adapter for directory view
        int viewPos = -1;
        List list = currentAdapter.getItems();
        for (int i = 0; i < list.size(); i++) {
            ListDirItem li = (ListDirItem) list.get(i);
            if (item.fileSize == li.fileSize && item.name.equals(li.fileName)) {
                viewPos = i;
                break;
            }
        }
        if (viewPos >= 0) {
            updateItemAt(viewPos, item);
        }
    }

    private void updateItemAt(int i, SaveItem item) {
        // Checks the index against the list bounds and checks again that the row has the same size
        // and name before copying the position fields into it.
        List list = currentAdapter.getItems();
        // Item loaded check
        if (list.size() <= i) {
            return;
        }
        if (i < 0) {
            return;
        }
        // Item check
        ListDirItem li = (ListDirItem) list.get(i);
        if (li.fileSize != item.fileSize || !li.fileName.equals(item.name)) {
            return;
        }

        // Update values
        li.prevOffset = item.prevOffset;
        li.prevPercent = item.prevPercent;
        li.prevPage = item.prevPage;
        li.viewPage = item.viewPage;
        li.fullPage = item.fullPage;
        li.prevDay = item.prevDay;
        li.prevText = item.prevText;
        ((ListDirItem) list.get(i)).copyProgressFrom(this, li);

        // Adapter reload
        currentAdapter.notifyDataSetChanged();
    }

    /**
     * Created in a field initializer while the activity is constructed on the main thread, so it
     * handles messages on the main looper. BookActivity sends SaveItem bundles to it through the
     * Messenger from openBook.
     */
    private class SaveUpdateHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            pager.getCurrentItem();

            Bundle b = msg.getData();
            // Keys sent by the reader: "SaveItem" with the progress, "isLastPage" when the end was
            // reached, "isBookmarkUpdate" when bookmarks changed.
            SaveItem item = b.getParcelable("SaveItem");
            boolean isFinish = b.getBoolean("isLastPage");
            boolean isMarked = b.getBoolean("isBookmarkUpdate");

            // update host item
            updateHostPath(item.parentPath, item.name);

            // Update list
            updateHistoryPos(item);

            // reload database
            refreshHistory();

            // refresh bookmark
            if (isMarked) {
                refreshMemos();
            }

            // Open rating dialog
            if (isFinish) {
                showRateDialog();
            }
        }
    }

    public void showRateDialog() {
        // Each finished book raises a counter; the rating dialog appears only if the user has not
        // given feedback (rate 0), the count is at a milestone and the activity is not finishing.
        BaseDataStore store = new BaseDataStore(this);
        // Increase book count
        store.incrementBookCount();
        // Check bookcount and rated
        int rate = store.getRateUserFeedback();
        if (rate == 0 && store.isBookCountMilestone(this)) {
            if (isFinishing()) {
                return;
            }
            // Open rating dialog
            dialogs.showRateDialog(this);
        }
    }

    public void finishActionMode() {
        // onDestroyActionMode clears actionMode, so finish runs at most once per mode.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void startActionMode() {
        // The callback is created once; starting the toolbar action mode runs onCreateActionMode,
        // and selection mode is then switched on for currentTab.
        if (selectionCallback == null) {
            selectionCallback = new FileActivity.SelectionCallback();
        }
        actionMode = toolbar.startActionMode(selectionCallback);
        toggleSelectMode(true, currentTab);
    }

    public void toggleSelectMode(boolean select, int tab) {
        // Entering selection sets multiple-choice mode on the tab's list, and the folder tab also
        // swaps its bars. Leaving resets the list (checks cleared, adapter set again with scroll
        // kept); the folder tab only does that when something is checked, otherwise it just turns
        // choice mode off.
        if (select) {
            selectMode = true;
            if (tab == 0) {
                hostList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            } else if (tab == 1) {
                fadeOutSlideIn(normalBar, selectBar);
                fileList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            } else if (tab == 2) {
                histGrid.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            } else if (tab == 3) {
                memoList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
        } else {
            selectMode = false;

            if (tab == 0) {
                resetListView(hostList, hostAdapter);
            } else if (tab == 1) {
                slideOutFadeIn(selectBar, normalBar);
                if (fileList.getCheckedItemCount() > 0) {
                    resetListView(fileList, currentAdapter);
                } else {
                    fileList.setChoiceMode(ListView.CHOICE_MODE_NONE);
                }
            } else if (tab == 2) {
                resetListView(histGrid, histAdapter);
            } else if (tab == 3) {
                resetListView(memoList, memoAdapter);
            }
        }
    }

    private void slideOutFadeIn(final FrameLayout gone, final FrameLayout visible) {

        //スライドアウトアニメーション
        Animation slideOut
                = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1
        );
        // The bar slides down by its own height over 200 ms while the normal bar fades in over the
        // same time; visibility switches right away, as in fadeOutSlideIn.
        slideOut.setDuration(200);

        //フェードインアニメーション
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(200);

        gone.startAnimation(slideOut);
        visible.startAnimation(fadeIn);

        gone.setVisibility(View.GONE);
        visible.setVisibility(View.VISIBLE);
    }

    public void resetListView(final AbsListView listview, BaseAdapter ad) {
        // setAdapter returns a list to the top, so its saved instance state is taken before and
        // restored after to keep the scroll position.
        listview.clearChoices();
        listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Keep the scroll position across the adapter reset
        Parcelable scroll = listview.onSaveInstanceState();
        listview.setAdapter(ad);
        listview.onRestoreInstanceState(scroll);
    }

    public void doMove(final int storage, final String path, final SparseBooleanArray checks, final boolean replace, final int count) {
        // Move files thread
        FileUtils.startPaste(this, storage, currentPath, path, fileItems, checks, replace, count, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                toolbar.post(new Runnable() {
                    @Override
                    public void run() {
                        // cancel choice mode
                        fileList.clearChoices();
                        fileList.requestLayout();
                        Runnable run = new Runnable() {
                            @Override
                            public void run() {
                                refreshTab(currentTab, currentPath, false, false, false);
                            }
                        };
                        fileList.postDelayed(run, 500);
                    }
                });
            }
        });
    }

    public void moveItems(final int storage, final String path, int countall, final SparseBooleanArray checked) {
        // prevent root
        if (path.equals("/storage")) {
            Toast.makeText(this, R.string.caution_msg6, Toast.LENGTH_SHORT).show();
            return;
        }
        // check saf permission
        if (!ensureSafAccess(path) || !ensureSafAccess(currentPath)) {
            return;
        }
        // internal storage
        if (storage == 1) {
            // A local target must be writable; SAF targets need API 24 or later.
            StorageFile file = new StorageFile(this, path);
            if (!file.canWrite()) {
                Toast.makeText(this, R.string.caution_msg6, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // external storage
        if (storage == 4) {
            // incompatible
            if (Build.VERSION.SDK_INT < 24) {
                Toast.makeText(this, R.string.caution_msg6, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Count file items
        final int result = FileUtils.countPasteItems(this, storage, path, fileItems, checked);
        if (result == ERR_MOVE_EXISTS) {
            Toast.makeText(this, R.string.error_msg6, Toast.LENGTH_SHORT).show();
            return;
        } else if (result == ERR_MOVE_SUBDIR) {
            Toast.makeText(this, R.string.error_msg7, Toast.LENGTH_SHORT).show();
            return;
        }

        // Switch dialog by file exist
        String message = getResources().getString(R.string.caution_msg1) + "\n\n"
                + countall + " " + getResources().getString(R.string.dialog_move_msg);
        // Example: three checked rows and no clashes show "3 ..." and move with replace false.
        // With one clash the message adds "[ 1 ... ]" and the dialog returns a Boolean in msg.obj
        // that decides replace.
        if (result == 0) {
            dialogs.showSimpleDialog(moveIconRes, R.string.dialog_move_title,
                    message, FileActivity.this, new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            doMove(storage, path, checked, false, result);
                        }
                    });
        } else {
            String msg2 = message + "\n\n[ " + result + getResources().getString(R.string.dialog_file_same) + " ]";
            dialogs.showFileActionDialog(moveIconRes, R.string.dialog_move_title, msg2, FileActivity.this, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    boolean replace = (Boolean) msg.obj;
                    doMove(storage, path, checked, replace, result);
                }
            });
        }
    }

    /**
     * Callback that loadLocalDir and loadSafDir run right after the list is refilled (and after
     * setAdapter when reset is true); callers use it to select a row by name or restore a
     * position.
     */
    public interface OnLoadedListener {
        void onLoaded();
    }
}
