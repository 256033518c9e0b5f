/*
 * Lets the user bind hardware keys to one of five actions, stored in SettingsStore as five string
 * sets of key codes, one set per action. The constructor builds the view, loads the saved sets
 * into one list sorted by key code, wires the add button and shows the dialog. A key pressed while
 * the dialog has focus is held in keyCode. The add button then inserts or replaces the row for
 * that code, and each row's overflow menu removes it. After every change, all five sets are
 * rebuilt from the whole list and written back.
 */
package com.zalratec.textclip.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zalratec.textclip.R;
import com.zalratec.textclip.component.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * 하드 키 매핑 대화상자
 *
 */

public class HardkeyMapDialog extends AlertDialog.Builder {

    /** 설정 저장소 */
    private SettingsStore prefs;

    /** 리스트 어댑터 */
    private KeymapAdapter keyAdapter;

    /** 키입력 값 임시저장 */
    private int keyCode;

    /** 키매핑 값들 */
    private ArrayList<KeyMapping> mappings = new ArrayList<KeyMapping>();

    /** 키매핑 문자열 값들 */
    private String[] keymapNames;

    /** 버튼 및 위젯 */
    private TextView keyInputView;
    /**
     * The checked button in this group picks the action id given to the captured key.
     */
    private RadioGroup typeGroup;
    private RadioButton nextRadio, prevRadio, forwardRadio, backRadio, volumeRadio;
    private FloatingActionButton addButton;
    /**
     * The list carries one header view above the data rows, so on-screen child indexes are offset
     * from list indexes.
     */
    private ListView keyList;

	/**
	 * The dialog shows itself, so callers only construct it and pass a listener. bindViews must
	 * run first because setupList and setupAddButton use the fields it fills, and because it calls
	 * setView before create().
	 */
	public HardkeyMapDialog(final Context context, final DismissListener listener)
	{
		super(context);
		prefs = new SettingsStore(context);
		keymapNames = context.getResources().getStringArray(R.array.hardkey_keymap_array);
		setCancelable(true);
		bindViews(context);
        setupList(context);
        setupAddButton(context);
        // create() builds from the builder state set above, and the listeners below are attached
        // to this instance rather than to the builder.
        AlertDialog dialog = create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface arg0) {
                // This runs for every dismissal, including the back key and a touch outside,
                // because a cancel also ends in a dismiss.
                listener.onDismissed();
            }
        });
        
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyval, KeyEvent arg2) {
                // Returning false for MENU and BACK leaves them to default handling, so BACK still
                // cancels the dialog instead of being captured as a mapping.
                if (
                    keyval == KeyEvent.KEYCODE_MENU || 
                    keyval == KeyEvent.KEYCODE_BACK
                    ) 
                {
                    return false;
                }
                // Every other key is consumed and becomes the pending key, and a later press
                // replaces it. The label strips the prefix, so KEYCODE_VOLUME_UP shows as
                // VOLUME_UP.
                keyCode = keyval;
                keyInputView.setText(KeyEvent.keyCodeToString(keyval).replace("KEYCODE_", ""));
                return true;
            }
        });
        dialog.show();

	}
	
	private void setupAddButton(final Context context){
	    addButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // A keyCode of 0 (KEYCODE_UNKNOWN) means no key was captured since the dialog
                // opened, so the input label shakes and nothing is stored.
                if(keyCode==0){
                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.anim_widget_shake);
                    keyInputView.startAnimation(shake);
                }else{
                    // The checked radio maps to ids 1 to 5 in the order next, prev, forward, back,
                    // volume. With none checked, the id stays 0: the adapter still uses it as an
                    // index into keymapNames, but no get*Keys filter saves it.
                    int keymapId = 0;
                    if(typeGroup.getCheckedRadioButtonId()==nextRadio.getId()){
                        keymapId =1;
                    }else if(typeGroup.getCheckedRadioButtonId()==prevRadio.getId()){
                        keymapId=2;
                    }else if(typeGroup.getCheckedRadioButtonId()== forwardRadio.getId()){
                        keymapId=3;
                    }else if(typeGroup.getCheckedRadioButtonId()== backRadio.getId()){
                        keymapId=4;
                    }else if(typeGroup.getCheckedRadioButtonId()== volumeRadio.getId()){
                        keymapId=5;
                    }
                    KeyMapping mapping = new KeyMapping(keyCode, keymapId);
                    
                    // A linear search by key code means a key already in the list gets its action
                    // replaced in place instead of gaining a second row.
                    int index = -1;
                    for (int i = 0; i < mappings.size(); i++) {
                        KeyMapping current = mappings.get(i);
                        if(keyCode==current.keyCode){
                            index = i;
                            break;
                        }
                    }
                    if(index==-1){
                        // New rows are appended at the end, so the list is in key-code order only
                        // as it was loaded.
                        mappings.add(mapping);
                        keyAdapter.notifyDataSetChanged();
                    }else{
                        mappings.set(index, mapping);
                        keyAdapter.notifyDataSetChanged();
                        // 화면에 보이는 행만 애니메이션 처리
                        View view = keyList.getChildAt(index+keyList.getHeaderViewsCount()-keyList.getFirstVisiblePosition());
                        // getChildAt counts only on-screen children, header included. For example,
                        // index 3 with one header and first visible position 2 gives child 2. A
                        // row scrolled off screen gives null and gets no fade.
                        if(view!=null){
                            TextView keyMapText = (TextView)view.findViewById(R.id.pop_hardkey_keymap);
                            // The fade runs from opaque to transparent over 300 ms. Without
                            // fillAfter, the text returns to full opacity when it ends, showing
                            // the new action name.
                            AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
                            fadeOut.setDuration(300);
                            keyMapText.startAnimation(fadeOut);
                        }
                    }
                    if(mappings.size()>0){
                        // The header is found through keyList because it was added there as a list
                        // header view.
                        keyList.findViewById(R.id.pop_hardkey_list_header).setVisibility(View.VISIBLE);
                    }else{
                        keyList.findViewById(R.id.pop_hardkey_list_header).setVisibility(View.INVISIBLE);
                    }
                    // All five sets are rebuilt from the full list and overwritten, so a code
                    // moved to another action also leaves its old set.
                    prefs.setHardkeyNext(getNextKeys(mappings));
                    prefs.setHardkeyPrev(getPrevKeys(mappings));
                    prefs.setHardkeyForward(getForwardKeys(mappings));
                    prefs.setHardkeyBack(getBackKeys(mappings));
                    prefs.setHardkeyNvol(getVolumeKeys(mappings));
                }
            }
        });
	}
	
	/**
	 * Each saved entry is parsed as a decimal key code and tagged with the action id of its set. A
	 * non-numeric entry makes Integer.parseInt throw NumberFormatException out of the constructor.
	 * A code present in two sets yields two rows.
	 */
	private ArrayList<KeyMapping> loadMappings(){
	    ArrayList<KeyMapping> mappings = new ArrayList<HardkeyMapDialog.KeyMapping>();
	    Set<String> nexts = prefs.getHardkeyNext();
	    if(!nexts.isEmpty()){
	        for (String next : nexts) {
	            mappings.add(new KeyMapping(Integer.parseInt(next), 1));
            }
	    }
        Set<String> prevs = prefs.getHardkeyPrev();
        if(!prevs.isEmpty()){
            for (String prev : prevs) {
                mappings.add(new KeyMapping(Integer.parseInt(prev), 2));
            }
        }
        Set<String> forwards = prefs.getHardkeyForward();
        if(!forwards.isEmpty()){
            for (String forward : forwards) {
                mappings.add(new KeyMapping(Integer.parseInt(forward), 3));
            }
        }
        Set<String> backs = prefs.getHardkeyBack();
        if(!backs.isEmpty()){
            for (String back : backs) {
                mappings.add(new KeyMapping(Integer.parseInt(back), 4));
            }
        }
        Set<String> vols = prefs.getHardkeyNvol();
        if(!vols.isEmpty()){
            for (String vol : vols) {
                mappings.add(new KeyMapping(Integer.parseInt(vol), 5));
            }
        }
        // Rows are sorted ascending by key code, e.g. saved codes 25, 24, 4 load as 4, 24, 25.
        Collections.sort(mappings, new Comparator<KeyMapping>() {
	        
            @Override
            public int compare(KeyMapping arg0, KeyMapping arg1) {
                return arg0.keyCode-arg1.keyCode;
            }
        });
        return mappings;
	    
	}
	
	/**
	 * Rows with action id 1 are collected as key-code strings. The HashSet drops repeats, and an
	 * empty list yields an empty set, which clears that stored set. The four methods below differ
	 * only in the id they match, 2 to 5.
	 */
	private Set<String> getNextKeys(List<KeyMapping> current){
	    Set<String> nexts = new HashSet<String>();
	    for (int i = 0; i < current.size(); i++) {
            KeyMapping mapping = current.get(i);
            if(mapping.keymapId==1)
                nexts.add(String.valueOf(mapping.keyCode));
        }
	    return nexts;
	}
	private Set<String> getPrevKeys(List<KeyMapping> current){
        Set<String> nexts = new HashSet<String>();
        for (int i = 0; i < current.size(); i++) {
            KeyMapping mapping = current.get(i);
            if(mapping.keymapId==2)
                nexts.add(String.valueOf(mapping.keyCode));
        }
        return nexts;
    }
	private Set<String> getForwardKeys(List<KeyMapping> current){
        Set<String> dataSet = new HashSet<String>();
        for (int i = 0; i < current.size(); i++) {
            KeyMapping mapping = current.get(i);
            if(mapping.keymapId==3)
                dataSet.add(String.valueOf(mapping.keyCode));
        }
        return dataSet;
    }
	private Set<String> getBackKeys(List<KeyMapping> current){
        Set<String> dataSet = new HashSet<String>();
        for (int i = 0; i < current.size(); i++) {
            KeyMapping mapping = current.get(i);
            if(mapping.keymapId==4)
                dataSet.add(String.valueOf(mapping.keyCode));
        }
        return dataSet;
    }
    private Set<String> getVolumeKeys(List<KeyMapping> current){
        Set<String> dataSet = new HashSet<String>();
        for (int i = 0; i < current.size(); i++) {
            KeyMapping mapping = current.get(i);
            if(mapping.keymapId==5)
                dataSet.add(String.valueOf(mapping.keyCode));
        }
        return dataSet;
    }
	private void setupList(final Context context){
	    // The adapter keeps this same list object, so add, set and remove through mappings or the
	    // adapter's items change one data set, and notifyDataSetChanged refreshes the rows.
	    mappings = loadMappings();
	    keyAdapter = new KeymapAdapter(context, R.layout.item_dialog_hardkey_row, mappings);
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View header = inflater.inflate(R.layout.item_dialog_hardkey_header, null);
	    // The header is added before setAdapter, as ListView requires on older platform versions.
	    // INVISIBLE rather than GONE keeps its space in the list.
	    keyList.addHeaderView(header);
	    if(mappings.size()>0){
	        header.setVisibility(View.VISIBLE);
	    }else{
	        header.setVisibility(View.INVISIBLE);
	    }
	    keyList.setAdapter(keyAdapter);
	}
	
	
	private void bindViews(Context context){
	    // setView on the builder makes this layout the content of the dialog that create() builds
	    // later.
	    View view = View.inflate(context, R.layout.item_dialog_hardkey, null);
		setView(view);
		keyInputView =(TextView) view.findViewById(R.id.pop_hardkey_intput);
		typeGroup = (RadioGroup) view.findViewById(R.id.pop_hardkey_rdgup);
		nextRadio = (RadioButton)view.findViewById(R.id.pop_hardkey_rdo_next);
		prevRadio = (RadioButton)view.findViewById(R.id.pop_hardkey_rdo_prev);
		forwardRadio = (RadioButton)view.findViewById(R.id.pop_hardkey_rdo_frwd);
		backRadio = (RadioButton)view.findViewById(R.id.pop_hardkey_rdo_back);
		volumeRadio = (RadioButton)view.findViewById(R.id.pop_hardkey_rdo_nvol);
		addButton = (FloatingActionButton)view.findViewById(R.id.pop_hardkey_add);
		keyList = (ListView) view.findViewById(R.id.pop_hardkey_list);

	}
	/**
	 * The constructor's dismiss listener calls this once the dialog is dismissed, by whatever
	 * path.
	 */
	public interface DismissListener{
	    public void onDismissed();
	}
	/**
	 * 
	 * 키매핑 저장용 자료구조 
	 * 
	 *
	 */
	private class KeyMapping{
	    /**
	     * keymapId is 1 to 5 for the five radio actions, or 0 when no radio was checked at add
	     * time.
	     */
	    final int keyCode,keymapId;
	    
        KeyMapping(int keyCode, int keymapId) {
            this.keyCode = keyCode;
            this.keymapId = keymapId;
        }
	    
	}
	
	/**
	 * 
	 * 키매핑 어댑터 
	 * 
	 *
	 */
	private class KeymapAdapter extends ArrayAdapter<KeyMapping>{

	    /**
	     * This is the same list object as mappings, so removing through items also changes
	     * mappings.
	     */
	    private List<KeyMapping> items;
	    private KeymapAdapter(Context context, int textViewResourceId, List<KeyMapping> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }
	    
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // Check if an existing view is being reused, otherwise inflate the view
	        if (convertView == null) {
	           convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_hardkey_row, parent, false);
	        }
	        
	        // position counts data rows only, because the ListView's header wrapper subtracts the
	        // header count before calling this adapter.
	        KeyMapping item = items.get(position);

	        if (item != null) {
	          TextView keyNameText = (TextView) convertView.findViewById(R.id.pop_hardkey_keyname);
	          TextView keyMapText = (TextView) convertView.findViewById(R.id.pop_hardkey_keymap);
	          ImageButton overflowBtn = (ImageButton) convertView.findViewById(R.id.pop_hardkey_overflow);
	          
	          keyNameText.setText(KeyEvent.keyCodeToString(item.keyCode).replace("KEYCODE_", ""));
	          // keymapNames is indexed directly by action id, so the array resource needs an entry
	          // for every id from 0 to 5, in that order.
	          keyMapText.setText(keymapNames[item.keymapId]);
	          
	          overflowBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Any item chosen from this menu removes the row; the item itself is not
                    // inspected.
                    PopupMenu menu = new PopupMenu(getContext(), v);
                    MenuInflater inflater = menu.getMenuInflater();
                    inflater.inflate(R.menu.menu_popup_hardkey, menu.getMenu());
                    
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        
                        @Override
                        public boolean onMenuItemClick(MenuItem menuitem) {
                            // The row is removed by the position captured when it was last bound.
                            items.remove(position);
                            if(items.size()>0){
                                keyList.findViewById(R.id.pop_hardkey_list_header).setVisibility(View.VISIBLE);
                            }else{
                                keyList.findViewById(R.id.pop_hardkey_list_header).setVisibility(View.INVISIBLE);
                            }
                            
                            // This is the same rewrite of all five stored sets as after an
                            // addition, now from the shortened list.
                            prefs.setHardkeyNext(getNextKeys(items));
                            prefs.setHardkeyPrev(getPrevKeys(items));
                            prefs.setHardkeyForward(getForwardKeys(items));
                            prefs.setHardkeyBack(getBackKeys(items));
                            prefs.setHardkeyNvol(getVolumeKeys(items));
                            keyAdapter.notifyDataSetChanged();
                            return true;
                        }
                    });
                    menu.show();
                }
            });
	        }

	        return convertView;
	    }
	}
}
