/*
 * Represents one row of a file list, joining an entry's location and size with reading progress, a
 * display summary, cover and thumbnail paths and a visibility flag. One constructor fills it from
 * a FileEntry, loading progress from a per-file SharedPreferences file when that file exists.
 * Another fills it from a SaveItem, copying saved progress directly. Both derive fileType from the
 * extension before building the summary and paths. Items travel between components as Parcelables,
 * with writeToParcel and readFromParcel keeping one fixed field order.
 */
package com.zalratec.textclip.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import app.database.FileUtils;

import com.zalratec.textclip.R;
import com.zalratec.textclip.etc.SaveItem;
import com.zalratec.textclip.init.AppPaths;

import java.io.File;

@SuppressLint({"ParcelCreator", "DefaultLocale"})
public class ListDirItem implements Cloneable, Parcelable {
	public String fileName;

	public String path;

	public String parentPath;

	public String contentUri;

	public int storage;

	public boolean isFile;

	public long fileSize;

	public int type;

	public int icon;

	public boolean hasProgress;

	public int prevOffset;

	public float prevPercent;

	public int prevPage;

	public int viewPage;

	public int fullPage;

	public String prevDay;

	public String prevText;

	public String summary;

	public String coverPath;

	public String thumbPath;

	public String password;

	public int visibility;

	public int status;

	public int order;

	public int fileType;

	// type: 0 = folder, 2 = file, 4 = other; fileType: 0 = txt, 10 = epub, 20 = pdf
	private void detectFileType() {
		// Only type-2 entries get a fileType. The name is lower-cased first, so "Book.EPUB" maps
		// to 10; an unmatched extension leaves fileType unchanged, which is 0 on a freshly built
		// object.
		if (type == 2) {
			String fileNameLc = fileName.toLowerCase();

			if (fileNameLc.endsWith(".txt"))
				fileType = 0;
			else if (fileNameLc.endsWith(".epub"))
				fileType = 10;
			else if (fileNameLc.endsWith(".pdf"))
				fileType = 20;
		}
	}

	// Only fileType 20 gets a cover path: the prevmark directory followed by the decimal form of
	// the long passed in, which both constructors supply as fileSize. Any other type yields null.
	private String buildCoverPath(Context ctx, int bookType, long time) {
		if (bookType == 20) {

			return AppPaths.getPrevmarkDir(ctx) + String.valueOf(time);
		} else {
			return null;
		}
	}

	private String buildThumbPath(Context ctx, int bookType, long time) {
		// Types 10 and 20 get a thumbnail path. For example, fileType 10 with fileSize 2048 gives
		// the thumb directory plus "2048", while the cover path stays null.
		if ((bookType == 10 ||
				bookType == 20)) {

			return AppPaths.getThumbDir(ctx) + String.valueOf(time);
		} else {
			return null;
		}
	}


	public ListDirItem() {

	}


	// Must read fields in exactly the order writeToParcel writes them; changing a field on one
	// side only shifts every later value. Booleans travel as a single byte, with any nonzero value
	// meaning true.
	private void readFromParcel(Parcel in) {


		//1 파일명
		fileName = in.readString();

		path = in.readString();

		parentPath = in.readString();

		contentUri = in.readString();

		storage = in.readInt();

		isFile = in.readByte() != 0;

		fileSize = in.readLong();

		type = in.readInt();

		fileType = in.readInt();

		icon = in.readInt();

		hasProgress = in.readByte() != 0;

		prevOffset = in.readInt();

		prevPercent = in.readFloat();

		prevPage = in.readInt();

		viewPage = in.readInt();

		fullPage = in.readInt();

		prevDay = in.readString();

		prevText = in.readString();

		summary = in.readString();

		coverPath = in.readString();

		thumbPath = in.readString();

		password = in.readString();

		visibility = in.readInt();

		status = in.readInt();

		order = in.readInt();

	}

	@Override
	public ListDirItem clone() throws CloneNotSupportedException {
		// Object.clone makes a shallow copy: primitives are duplicated and String references are
		// shared, which is harmless because Strings are immutable.
		return (ListDirItem) super.clone();
	}

	// Copies only the seven progress fields, then rebuilds summary and marks the row visible.
	// Example: viewPage 3 and fullPage 10 give "3/10\n" followed by the formatted percent, "%\n"
	// and from's formatted size; a prevPage of -1 drops the page line. Name, path, own fileSize,
	// cover and thumb paths are left as they were.
	public void copyProgressFrom(Context ctx, ListDirItem from) {
		prevOffset = from.prevOffset;
		prevPercent = from.prevPercent;
		prevPage = from.prevPage;
		viewPage = from.viewPage;
		fullPage = from.fullPage;
		prevDay = from.prevDay;
		prevText = from.prevText;

		if (prevPage == -1) {
			summary = "";
		} else {
			summary = viewPage + "/" + fullPage + "\n";
		}
		summary += FileUtils.formatPercent(prevPercent) + "%" + "\n" + FileUtils.formatFileSize(ctx, from.fileSize);

		visibility = View.VISIBLE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This field order is the wire format that readFromParcel reads back.
		dest.writeString(fileName);
		dest.writeString(path);
		dest.writeString(parentPath);
		dest.writeString(contentUri);
		dest.writeInt(storage);
		dest.writeByte((byte) (isFile ? 1 : 0));
		dest.writeLong(fileSize);
		dest.writeInt(type);
		dest.writeInt(fileType);
		dest.writeInt(icon);
		dest.writeByte((byte) (hasProgress ? 1 : 0));
		dest.writeInt(prevOffset);
		dest.writeFloat(prevPercent);
		dest.writeInt(prevPage);
		dest.writeInt(viewPage);
		dest.writeInt(fullPage);
		dest.writeString(prevDay);
		dest.writeString(prevText);
		dest.writeString(summary);
		dest.writeString(coverPath);
		dest.writeString(thumbPath);
		dest.writeString(password);
		dest.writeInt(visibility);
		dest.writeInt(status);
		dest.writeInt(order);
	}

	public static final Creator<ListDirItem> CREATOR = new Creator<ListDirItem>() {
		@Override
		public ListDirItem createFromParcel(Parcel source) {
			return new ListDirItem(source);
		}

		@Override
		public ListDirItem[] newArray(int size) {
			return new ListDirItem[size];
		}
	};


	public ListDirItem(Parcel in) {
		readFromParcel(in);
	}

	/**
	 * from FileEntry init
	 */
	public ListDirItem(Context ctx, FileEntry entry) {

		fileName = entry.getFileName();

		path = entry.getPath();

		parentPath = entry.getParentPath();

		contentUri = entry.getContentUri();

		storage = entry.getStorage();

		isFile = entry.isFile();

		fileSize = entry.getFileSize();

		type = entry.getType();

		// Type selects the theme icon attribute; a type other than 0, 2 or 4 keeps icon 0 and
		// hasProgress false.
		if (type == 0) {
			icon = FileUtils.getThemeAttrResourceId(ctx, R.attr.ic_list_folder);
			hasProgress = true;
		}

		if (type == 2) {
			icon = FileUtils.getThemeAttrResourceId(ctx, R.attr.ic_list_read);
			hasProgress = true;
		}

		if (type == 4) {
			icon = FileUtils.getThemeAttrResourceId(ctx, R.attr.ic_list_etc);
			hasProgress = false;
		}

		detectFileType();


		//isFile => prefs tracked
		if (isFile) {

			if (type == 2) {

				// Progress for each file lives in a prefs file named from fileSize and fileName.
				// Its XML file is checked on disk first, so books with no stored progress take the
				// zeroed branch below.
				String prefsName = FileUtils.buildPrefsName(fileSize, fileName);
				// Resolves from the files directory to the sibling shared_prefs folder, where
				// SharedPreferences keeps its XML files.
				String prefsFilePath = ctx.getFilesDir() + "/../shared_prefs/" + prefsName + ".xml";

				if (new File(prefsFilePath).exists()) {

					SharedPreferences prefs = ctx.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

					prevOffset = prefs.getInt("prevOffSet", 0);
					prevPercent = prefs.getFloat("prevPercent", 0.0F);
					prevPage = prefs.getInt("prevPage", 0);
					viewPage = prefs.getInt("viewPage", 0);
					fullPage = prefs.getInt("fullPage", 0);
					// prevDay stays null when the key is absent, which later sets visibility to
					// GONE.
					prevDay = prefs.getString("prevDay", null);
					prevText = prefs.getString("prevText", "");

					// In this constructor a prevPage of 0 suppresses the page line, while
					// copyProgressFrom and the SaveItem constructor test for -1.
					if (prevPage == 0) {
						summary = "";
					} else {
						summary = viewPage + "/" + fullPage + "\n";
					}
					summary += FileUtils.formatPercent(prevPercent) + "%" + "\n" + FileUtils.formatFileSize(ctx, fileSize);

					coverPath = buildCoverPath(ctx, fileType, fileSize);
					thumbPath = buildThumbPath(ctx, fileType, fileSize);

				} else {
					prevOffset = 0;
					prevPercent = 0.0F;
					prevPage = 0;
					viewPage = 0;
					fullPage = 0;
					prevDay = null;
					prevText = null;

					// Without stored progress the summary is only the formatted size, with no page
					// or percent lines.
					summary = FileUtils.formatFileSize(ctx, fileSize);

					coverPath = buildCoverPath(ctx, fileType, fileSize);
					thumbPath = buildThumbPath(ctx, fileType, fileSize);
				}

			} else {
				// A file but not type 2, so no progress and no cover or thumbnail.
				prevOffset = 0;
				prevPercent = 0.0F;
				prevPage = 0;
				viewPage = 0;
				fullPage = 0;
				prevDay = null;
				prevText = null;

				summary = FileUtils.formatFileSize(ctx, fileSize);

				coverPath = null;
				thumbPath = null;
			}
		} else {
			prevOffset = 0;
			prevPercent = 0.0F;
			prevPage = 0;
			viewPage = 0;
			fullPage = 0;
			prevDay = null;
			prevText = null;
			// Entries that are not files have a null summary, unlike files.
			summary = null;

			coverPath = null;
			thumbPath = null;
		}


		// 0 = visible, 8 = gone
		if (type == 2 && prevDay != null) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}

		status = 0;

		// Items built from a FileEntry get order -1; the SaveItem constructor uses the saved hit
		// count instead.
		order = -1;
	}

	/**
	 * from Saveitem init
	 */
	public ListDirItem(Context ctx, SaveItem save) {


		// file
		fileName = save.name;

		path = save.path;

		parentPath = save.parentPath;

		contentUri = save.contentUri;

		// 파일 사이즈
		storage = save.storage;

		// Everything built from a SaveItem counts as a file. icon stays -1, so no theme icon is
		// resolved.
		isFile = true;

		// 파일 시간
		fileSize = save.fileSize;

		// Type comes from save.fileType; detectFileType then sets fileType from the name only when
		// that value is 2.
		type = save.fileType;


		detectFileType();

		icon = -1;

		hasProgress = true;

		prevOffset = save.prevOffset;
		prevPercent = save.prevPercent;
		prevPage = save.prevPage;
		viewPage = save.viewPage;
		fullPage = save.fullPage;
		prevDay = save.prevDay;
		prevText = save.prevText;

		// Unlike the FileEntry path, summary always gets the percent and size lines here, even
		// when no progress was ever saved.
		if (prevPage == -1) {
			summary = "";
		} else {
			summary = viewPage + "/" + fullPage + "\n";
		}
		summary += FileUtils.formatPercent(prevPercent) + "%" + "\n" + FileUtils.formatFileSize(ctx, fileSize);

		coverPath = buildCoverPath(ctx, fileType, fileSize);
		thumbPath = buildThumbPath(ctx, fileType, fileSize);

		if (type == 2 && prevDay != null) {
			visibility = View.VISIBLE;
		} else {
			visibility = View.GONE;
		}

		status = 0;

		order = save.hitCount;
	}
}
