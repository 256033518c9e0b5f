/*
 * Shows the installed version, the newest released version and that release's feature notes read
 * from BaseDataStore, with review, update and close buttons. The constructor fills the texts and
 * shows the dialog, and only then wires the review and update buttons, because AlertDialog buttons
 * exist only after show. The update button is enabled only when the stored release code exceeds
 * the installed one. The review button stays visible only when the stored book count reaches 45.
 */
package com.zalratec.textclip.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.database.DisplayUtils;
import com.zalratec.textclip.R;
import com.zalratec.textclip.component.BaseDataStore;

public class UpdateInfoDialog extends AlertDialog.Builder{

    /** 대화 상자 */
    AlertDialog dialog;

    /** 텍스트뷰 */
	TextView curVersionText, newVersionText, featureText;

	/** 현재 버전 코드번호 */
	int curVersionCode;

	/** 신규 버전 코드번호 */
    int newVersionCode;

	/** 현재 버전 텍스트 */
	String curVersionLabel;

	/** 신규 버전 텍스트 */
	String newVersionLabel;

	/** 기능 설명 텍스트 (한글) */
	String featureTextKo;

	/** 기능 설명 텍스트 (영어) */
	String featureTextEn;

	/**
	 * Order matters: bindViews sets the view before create(), both version reads finish before
	 * fillTexts, and setupButtons follows show.
	 */
	public UpdateInfoDialog(Context context) {
		super(context);
		setTitle(R.string.app_name);
		setIcon(R.mipmap.ic_launcher);
		bindViews(context);
		setCancelable(true);
		readCurrentVersion(context);
		readNewVersion(context);
		fillTexts(context);

		// The null listeners are replaced in setupButtons by View listeners. A click handled that
		// way does not dismiss the dialog, so it stays open after the store page opens.
		setPositiveButton(R.string.dialog_review_msg, null);
		setNeutralButton(R.string.dialog_update_msg, null);
		setNegativeButton(R.string.dialog_close_msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				arg0.cancel();
			}
		});

		dialog = create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		setupButtons(context);

	}

	private void readCurrentVersion(Context context){
		PackageManager packageManager = context.getPackageManager();
		try {
			// On NameNotFoundException the trace is printed, curVersionLabel stays null and
			// curVersionCode stays 0, so any positive release code enables the update button.
			PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			curVersionLabel = context.getResources().getString(R.string.set_menu_versioninfo_curversion) + " " + pInfo.versionName;
			curVersionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void readNewVersion(Context context){
		BaseDataStore store = new BaseDataStore(context);
		int newcode = store.getRemoteReleaseCode();
		String name = store.getRemoteReleaseName();
		String featureKo = store.getRemoteReleaseLangKo();
		String featureEn = store.getRemoteReleaseLangEn();

		newVersionCode = newcode;
		newVersionLabel = context.getResources().getString(R.string.set_menu_versioninfo_newversion) + " " + name;
		featureTextKo = featureKo;
		featureTextEn = featureEn;
	}

	private void fillTexts(Context context){
		curVersionText.setText(curVersionLabel);
		newVersionText.setText(newVersionLabel);
		String language = DisplayUtils.getLanguage(context);
		// Only language "ko" gets the Korean notes; every other language falls back to English.
		if(language.equals("ko")){
			featureText.setText(featureTextKo);
		}else{
			featureText.setText(featureTextEn);
		}
	}

	private void bindViews(Context context){
		View view = View.inflate(context, R.layout.item_dialog_info, null);
		setView(view);
		curVersionText = (TextView)view.findViewById(R.id.info_curversion_txt);
		newVersionText = (TextView)view.findViewById(R.id.info_newversion_txt);
		featureText = (TextView)view.findViewById(R.id.info_feature_txt);

	}

	private void setupButtons(final Context context){
		// getButton returns the buttons only once the dialog has been shown.
		Button positive = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE);
		positive.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons open the market details page for this package id.
				final String appName = "com.zalratec.textclip";
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appName));
				context.startActivity(i);
			}
		});
		Button neutral = ((AlertDialog)dialog).getButton(DialogInterface.BUTTON_NEUTRAL);
		neutral.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String appName = "com.zalratec.textclip";
				Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=" + appName));
				context.startActivity(i);
			}
		});
		BaseDataStore store = new BaseDataStore(context);
		int count = store.getBookCount();
		// The review button is hidden below 45 books: a count of 44 hides it, and 45 keeps it.
		if(count<45)
			positive.setVisibility(View.GONE);
		// The update button is enabled only for a strictly newer release. For example, installed
		// 12 with release 13 enables it, and equal codes disable it.
		if(curVersionCode < newVersionCode)
			neutral.setEnabled(true);
		else
			neutral.setEnabled(false);
	}
}
