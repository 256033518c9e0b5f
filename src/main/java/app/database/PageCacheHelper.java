/*
 * Helpers for page layout and EPUB reading. They store a layout cache key, list and timestamp in
 * SharedPreferences, open a book as a directory or zip fetcher, extract a cover image into a cache
 * file, resolve paths inside the package, size inline images to the text view, and rewrite HTML
 * and spanned text. All methods are static and share no state; they connect through the key
 * string, the cache path built from the source file's size and name, and the fetcher returned by
 * createPageLoader. The HTML passes work on markup strings, while the span passes work on text
 * that already carries spans.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.Xml;
import android.widget.TextView;

import com.zalratec.textclip.component.SettingsStore;
import com.zalratec.textclip.etc.PageSize;
import com.zalratec.textclip.etc.ReadPosition;
import com.zalratec.textclip.init.AppPaths;

import archive.lib.core.base.FetchProvider;
import archive.lib.core.base.FileFetcher;
import archive.lib.core.base.OutputStreamFetchProvider;
import archive.lib.core.error.FetchException;
import archive.lib.core.impl.UriStreamFetchProvider;
import archive.lib.core.impl.ZipFileFetcher;
import archive.lib.core.local.DirectoryFileFetcher;

import epub.lib.core.model.EpubEntry;
import epub.lib.core.model.OpfPackage;
import epub.lib.core.parser.OpfParser;

import lombok.SneakyThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static, so callers pass in the preferences, context or view that each step
 * needs.
 */
public class PageCacheHelper {
	/**
	 * Writes with apply, so a following loadCacheKey sees the new value in memory while the disk
	 * write may still be pending.
	 */
	public static void saveCacheKey(SharedPreferences pref, String text) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("page_cache_key", text);
		editor.apply();
	}

	/**
	 * Returns null when no key has been stored.
	 */
	public static String loadCacheKey(SharedPreferences pref) {
		return pref.getString("page_cache_key", null);
	}

	/**
	 * Replaces the whole stored set under one key, written with apply.
	 */
	public static void saveCacheList(SharedPreferences pref, Set<String> cacheList) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putStringSet("page_cache_list", cacheList);
		editor.apply();
	}

	/**
	 * Copies the stored set into a new list before sorting, since the set returned by getStringSet
	 * must not be modified; a missing entry yields an empty list.
	 */
	public static ArrayList<Integer> loadCacheList(SharedPreferences pref) {
		Set<String> buffer = pref.getStringSet("page_cache_list", new HashSet<String>());
		ArrayList list = new ArrayList(buffer);
		Collections.sort(list);
		return list;
	}

	/**
	 * Stores the current time in milliseconds as a decimal string and uses commit, so the write is
	 * finished before the method returns, unlike the other save methods.
	 */
	public static void saveCacheTimestamp(SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("page_cache_date", String.valueOf(System.currentTimeMillis()));
		editor.commit();
	}

	/**
	 * Joins the view size, the image-fit flag, the source type, the SDK level and every text
	 * layout setting into one "#"-separated string. Any change to size, font, spacing, margins or
	 * line corrections therefore yields a different key, and a stored pagination can be checked by
	 * string comparison. Width and height are read from the view at call time; before layout they
	 * are 0 and go into the key as such.
	 */
	public static String buildPageListCacheKey(Context context, int sourceFileType, TextView textView, boolean isFitImage) {
		// get key values
		int width = textView.getWidth();
		int height = textView.getHeight();
		SettingsStore pref = new SettingsStore(context);
		int textSize = pref.getTextSize();
		int textCharSpacing = pref.getTextCharSpacing();
		int textLineSpacing = pref.getTextLineSpacing();
		String textFontName = pref.getTextFontName();
		boolean textBold = pref.isTextBold();
		int textMarginLeft = pref.getTextMarginLeft();
		int textMarginRight = pref.getTextMarginRight();
		int textMarginTop = pref.getTextMarginTop();
		int textMarginBottom = pref.getTextMarginBottom();
		boolean isIndentLineCorrected = pref.isIndentLineCorrected(10);
		boolean isPeriodLineCorrected = pref.isPeriodLineCorrected(10);
		boolean isEmptyLineCorrected = pref.isEmptyLineCorrected(10);

		// add to list
		ArrayList<Object> keyValues = new ArrayList<>();
		// The constant leading value comes first, so changing it makes every previously stored key
		// differ; a key starts like "4#<sdk>#<type>#<width>#<height>#true#...".
		keyValues.add(4);
		keyValues.add(Build.VERSION.SDK_INT);
		keyValues.add(sourceFileType);
		keyValues.add(width);
		keyValues.add(height);
		keyValues.add(isFitImage);
		keyValues.add(textSize);
		keyValues.add(textCharSpacing);
		keyValues.add(textLineSpacing);
		keyValues.add(textFontName);
		keyValues.add(textBold);
		keyValues.add(textMarginLeft);
		keyValues.add(textMarginRight);
		keyValues.add(textMarginTop);
		keyValues.add(textMarginBottom);
		keyValues.add(isIndentLineCorrected);
		keyValues.add(isPeriodLineCorrected);
		keyValues.add(isEmptyLineCorrected);

		// concat with separator
		String s =  TextUtils.join("#", keyValues);
		Log.i("debug isPageListCache", "key:" + s);
		return s;
	}

	/**
	 * Compares the source file's modification time with that of the cache directory holding its
	 * extracted files. If the directory is missing nothing happens. If the source is newer, the
	 * cached path is deleted; otherwise the directory's time is set to now.
	 */
	public static void invalidateStaleCache(Context context, String sourceFileName) {
		// check if zip file is modified
		String cacheName = buildCacheFileName(context, sourceFileName);
		File zipfile = new File(sourceFileName);
		// The parent of the cache file name is the size-named directory from buildCacheFileName,
		// so the time check uses that directory.
		File cachefile = new File(cacheName).getParentFile();
		Log.i("debug EpubFile", "chkCacheInvalid zipfile:" + zipfile.getPath());
		Log.i("debug EpubFile", "chkCacheInvalid cachefile:" + cachefile.getPath());
		Log.i("debug EpubFile", "chkCacheInvalid cacheName:" + cacheName);
		if (!cachefile.exists())
			return;
		if (zipfile.lastModified() > cachefile.lastModified())
			FileUtils.deleteRecursive(cacheName);
		else
			cachefile.setLastModified(System.currentTimeMillis());
	}

	/**
	 * Reports false instead of throwing. Any exception while building or validating the fetcher is
	 * printed and swallowed, including the one raised when a null fetcher for an unsupported type
	 * reaches isValid.
	 */
	public static boolean canLoadPage(Context appContext, int sourceFileType, String sourceFileName, String sourceFileUriString) {
		try {
			FileFetcher loader = createPageLoader(appContext, sourceFileType, sourceFileName, sourceFileUriString);
			return loader.isValid();
		} catch (Exception ignore) {
			ignore.printStackTrace();
			return false;
		}
	}

	/**
	 * Type 1 wraps a directory path and type 4 a zip read through a content Uri; any other type
	 * returns null, so callers must handle a null fetcher.
	 */
	public static FileFetcher createPageLoader(Context appContext, int sourceFileType, String sourceFileName, String sourceFileUriString) throws FetchException {
		// create fetcher
		FileFetcher fetcher = null;
		if (sourceFileType == 1) {
			fetcher = new DirectoryFileFetcher(sourceFileName);
		}
		if (sourceFileType == 4) {
			// The provider is lazy: the Uri is parsed and a new UriStreamFetchProvider is made
			// each time the fetcher calls createProvider, not when this method runs.
			OutputStreamFetchProvider zipStreamProvider = new OutputStreamFetchProvider() {
				@Override
				public FetchProvider createProvider() {
					Uri uri = Uri.parse(sourceFileUriString);
					return new UriStreamFetchProvider(appContext, uri);
				}
			};
			fetcher = new ZipFileFetcher(sourceFileName, zipStreamProvider);
		}
		return fetcher;
	}

	/**
	 * Puts each source in its own directory named after the file's byte length, followed by the
	 * file's name. For example, a 12345-byte "/books/a.epub" gives imageDir + "12345/a.epub". A
	 * missing file has length 0 and lands under "0/".
	 */
	public static String buildCacheFileName(Context context, String zipfilename) {
		File file = new File(zipfilename);
		String cacheDir = AppPaths.getImageDir(context) + String.valueOf(file.length()) + "/";
		return cacheDir + file.getName();
	}

	/**
	 * Returns the OPF entry's directory inside the package, or "" when the OPF sits at the root;
	 * "OEBPS/content.opf" gives "OEBPS", and "content.opf" gives "".
	 */
	public static String getBaseDirectory(OpfPackage opfSectionGroup) {
		String opfpath = opfSectionGroup.getOpfEntry().getPath();
		File opffile = new File(opfpath);
		String dir = opffile.getParent();
		if (dir == null)
			dir = "";
		return dir;
	}

	/**
	 * Prefixes paths taken from the OPF with its directory, so "images/cover.jpg" becomes
	 * "OEBPS/images/cover.jpg"; the path stays unchanged when the base is "".
	 */
	public static String resolveEntryPath(OpfPackage opfSectionGroup, String innerpath) {
		String base = getBaseDirectory(opfSectionGroup);
		if (!base.isEmpty())
			innerpath = base + "/" + innerpath;
		return innerpath;
	}

	/**
	 * Extracts the cover image into outFile. It prefers the manifest's cover image entry.
	 * Otherwise it reads the cover page, takes the first <image> link (xlink:href, then href) or
	 * else the first <img> src, and resolves it against the page's directory. When neither entry
	 * exists, or the page yields no link, FileNotFoundException is thrown.
	 */
	public static void cacheImageToFile(Context context,
										int fileType, String fileName, String fileUriString,
										File outFile)
			throws FetchException, IOException,
			ParserConfigurationException, SAXException
	{
		// open opf file
		FileFetcher loader = createPageLoader(context, fileType, fileName, fileUriString);
		OpfPackage opfSectionGroup = new OpfParser().parse(loader, "UTF-8");
		String innerpath = null;
		EpubEntry opfEntry = opfSectionGroup.getCoverImageEntry();
		if (opfEntry != null) {
			innerpath = resolveEntryPath(opfSectionGroup, opfEntry.getPath());
			// Only the path is used from here on, so the entry is closed at once.
			opfEntry.close();
		} else {
			EpubEntry spineEntry = opfSectionGroup.getCoverPageEntry();
			if (spineEntry != null) {
				// readStreamToString returns null on a read failure, and that null is turned into
				// an IOException here.
				String xhtml = readStreamToString(spineEntry.getCharset(), spineEntry.getInputStream());
				if (xhtml == null)
					throw new IOException();
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				// The resolver returns an empty source for every external entity, so a DOCTYPE in
				// the page does not make the parser load a DTD.
				builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
				InputSource is = new InputSource();
				is.setCharacterStream(new StringReader(xhtml));
				Document xmldoc = builder.parse(is);
				String srcpath = null;
				// The first <image> element is searched before any <img>, so an SVG-style image
				// link wins over an HTML one.
				NodeList nl1 = xmldoc.getElementsByTagName("image");
				if (nl1.getLength() > 0) {
					Element e1 = (Element) nl1.item(0);
					if (e1.hasAttribute("xlink:href"))
						srcpath = e1.getAttribute("xlink:href");
					else if (e1.hasAttribute("href"))
						srcpath = e1.getAttribute("href");
				}
				if (srcpath == null) {
					NodeList nl2 = xmldoc.getElementsByTagName("img");
					if (nl2.getLength() > 0) {
						Element e2 = (Element) nl2.item(0);
						if (e2.hasAttribute("src"))
							srcpath = e2.getAttribute("src");
					}
				}
				if (srcpath == null)
					throw new FileNotFoundException();
				// The link is resolved against the cover page's own directory rather than the
				// OPF's.
				innerpath = resolveImagePath(opfSectionGroup, spineEntry, srcpath);
				spineEntry.close();
			}
		}

		// get image
		if (innerpath == null)
			throw new FileNotFoundException();
		// The opened entry is written into outFile's directory under outFile's name; its timestamp
		// is then set to now if the file was created.
		loader.saveEntry(loader.openEntry(innerpath), outFile.getParent(), null, outFile.getName());
		if (outFile.exists())
			outFile.setLastModified(System.currentTimeMillis());
	}

	/**
	 * inJustDecodeBounds makes decodeFile read only the image header, filling outWidth, outHeight
	 * and outMimeType without allocating pixels; the null bitmap it returns is ignored.
	 */
	public static BitmapFactory.Options readImageBoundsOptions(String filename) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, opt);
		return opt;
	}

	/**
	 * Reads the whole stream into memory in 4096-byte chunks and decodes it with the given
	 * charset, defaulting to UTF-8 when charset is null. On any IOException, including an unknown
	 * charset name, it prints the trace and returns null.
	 */
	public static String readStreamToString(String charset, InputStream in) {
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();

			int len;
			int readSize = 4096;
			byte[] buf = new byte[readSize];
			while ((len = in.read(buf)) != -1)
			{
				out.write(buf,0,len);
			}
			return out.toString(charset == null ? "UTF-8" : charset);
		} catch(IOException e){
			e.printStackTrace();
		} finally{
			// Both streams are closed here, after the result has been built, so the caller does
			// not close in itself.
			try {
				in.close();
				out.close();
			} catch (IOException ignore) {
				ignore.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Turns a link found inside a chapter into a path from the package root. It URL-decodes the
	 * link and joins the OPF directory, the chapter directory and the link. It then canonicalizes
	 * with a leading "/" so that "." and ".." collapse, and strips that slash. For example, base
	 * "OEBPS", chapter "Text/c.xhtml" and link "../Images/a%20b.jpg" give "OEBPS/Images/a b.jpg".
	 */
	public static String resolveImagePath(OpfPackage opfSectionGroup, EpubEntry currentHrefEntry, String srcpath) throws IOException {
		srcpath = URLDecoder.decode(srcpath, "UTF-8");
		String spinedir = parentPathOrEmpty(currentHrefEntry.getPath());
		String filepath = getBaseDirectory(opfSectionGroup) + "/" + spinedir + "/" + srcpath;
		return new File("/" + filepath).getCanonicalPath().substring(1);
	}

	/**
	 * Gives an entry's directory relative to the package root; base "OEBPS" and "Text/c.xhtml"
	 * give "OEBPS/Text". An empty base makes the result start with "/", and an entry with no
	 * directory leaves a trailing "/".
	 */
	public static String buildSubdirectoryPath(OpfPackage opfSectionGroup, String innerpath) {
		String dir = getBaseDirectory(opfSectionGroup);
		dir = dir + "/" + parentPathOrEmpty(innerpath);
		return dir;
	}

	/**
	 * File.getParent returns null for a bare name; it is turned into "" so callers can join the
	 * result with "/".
	 */
	private static String parentPathOrEmpty(String entryPath) {
		String parent = new File(entryPath).getParent();
		return parent == null ? "" : parent;
	}

	/**
	 * SneakyThrows rethrows checked encoding and IO exceptions undeclared. Joins baseDir with the
	 * decoded href and collapses "." and ".."; "OEBPS/Text" with "../Images/x.png" gives
	 * "OEBPS/Images/x.png".
	 */
	@SneakyThrows
	public static String resolveRelativePath(String baseDir, String href) {
		String filepath = baseDir + "/" + URLDecoder.decode(href, "UTF-8");
		return new File("/" + filepath).getCanonicalPath().substring(1);
	}

	/**
	 * Only the header is read; BitmapFactory reports -1 for width and height when the file can't
	 * be decoded.
	 */
	public static PageSize readImageSize(File file) {
		BitmapFactory.Options opt = readImageBoundsOptions(file.getPath());
		int width = opt.outWidth;
		int height = opt.outHeight;
		return new PageSize(width, height);
	}

	/**
	 * Computes the on-screen size of an inline image. The usable area is the view minus padding,
	 * with the height also reduced by the font descent. When the image is more than 3 times
	 * smaller than that area in both directions, the box becomes a fraction of the full view size,
	 * and the smaller the image, the smaller the box. The image is then fitted into the box
	 * keeping its aspect ratio.
	 */
	public static PageSize fitImageSize(TextView textView, PageSize viewSize, PageSize imageSize, Paint paint) {
		float imageWidth = imageSize.getWidth();
		float imageHeight = imageSize.getHeight();
		float maxWidth = viewSize.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
		float maxHeight = viewSize.getHeight() - textView.getPaddingTop() - textView.getPaddingBottom() - paint.descent();
		// These are the ratios of area to image. A 15x15 image in a 1200x1800 view without padding
		// gives about 80 and 120, which falls into the "> 70" tier and a 100x150 box. Ratios of 3
		// or less in either direction keep the padded area.
		float widthRatio = maxWidth / imageWidth;
		float heightRatio = maxHeight / imageHeight;

		// the smaller the image is compared to the view, the smaller the area it is enlarged to
		if (widthRatio > 100.0F && heightRatio > 100.0F) {
			maxWidth = viewSize.getWidth() / 50;
			maxHeight = viewSize.getHeight() / 50;
		} else if (widthRatio > 70.0F && heightRatio > 70.0F) {
			maxWidth = viewSize.getWidth() / 12;
			maxHeight = viewSize.getHeight() / 12;
		} else if (widthRatio > 10.0F && heightRatio > 10.0F) {
			maxWidth = viewSize.getWidth() / 8;
			maxHeight = viewSize.getHeight() / 8;
		} else if (widthRatio > 6.0F && heightRatio > 6.0F) {
			maxWidth = viewSize.getWidth() / 3;
			maxHeight = viewSize.getHeight() / 3;
		} else if (widthRatio > 3.0F && heightRatio > 3.0F) {
			maxWidth = viewSize.getWidth() / 1.4F;
			maxHeight = viewSize.getHeight() / 1.4F;
		}

		// keep the aspect ratio within the area
		float aspect = imageWidth / imageHeight;
		int width;
		int height;
		// Images at least as wide, relative to their height, as the box fill its width; 15x15 in a
		// 100x150 box has aspect 1 ≥ 0.67 and gets 100x100.
		if (aspect >= maxWidth / maxHeight) {
			width = (int) maxWidth;
			height = (int) Math.floor(maxWidth / aspect);
		} else {
			// Taller images fit the box height minus one text line; a 10x40 image in a 100x150 box
			// with a 30-pixel line gets 30x120.
			float availableHeight = maxHeight - textView.getLineHeight();
			width = (int) Math.floor(aspect * availableHeight);
			height = (int) availableHeight;
		}
		return new PageSize(width, height);
	}

	/**
	 * Replaces everything from the first "<head" through the first "</head>" with an empty head,
	 * so "<html><head><title>T</title></head><body>" becomes "<html><head></head><body>". If
	 * either marker is missing, the string is returned unchanged.
	 */
	public static String removeHead(String html) {
		int start = html.indexOf("<head");
		int end = html.indexOf("</head>");
		if (start != -1 && end != -1) {
			end += 7;  // length of "</head>"
			html = new StringBuilder(html).replace(start, end, "<head></head>").toString();
		}
		return html;
	}

	/**
	 * Works on a copy of the text. For each image span, it removes all alignment spans overlapping
	 * the image's range and sets one centered alignment over exactly those characters.
	 */
	public static CharSequence centerImageSpans(CharSequence text) {
		SpannableString string = new SpannableString(text);
		ImageSpan[] spans = string.getSpans(0, string.length(), ImageSpan.class);
		for (int i = 0; i < spans.length; i++) {
			ImageSpan span = spans[i];
			int start = string.getSpanStart(span);
			int end = string.getSpanEnd(span);
			AlignmentSpan[] alignSpans = string.getSpans(start, end, AlignmentSpan.class);
			for (int j = 0; j < alignSpans.length; j++)
				string.removeSpan(alignSpans[j]);
			string.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), start, end, 33);
		}
		return string;
	}

	/**
	 * On a copy of the text, drops the bullet spans whose first character is a no-break space; all
	 * other bullet spans stay.
	 */
	public static CharSequence removeBulletSpansOnNbsp(CharSequence text) {
		SpannableString string = new SpannableString(text);
		BulletSpan[] spans = string.getSpans(0, string.length(), BulletSpan.class);
		for (int i = 0; i < spans.length; i++) {
			BulletSpan span = spans[i];
			if (string.charAt(string.getSpanStart(span)) == '\u00a0')
				string.removeSpan(span);
		}
		return string;
	}

	/**
	 * On a copy of the text, swaps each quote span for a StyleSpan(3) over the same start and end,
	 * so the quote stripe gives way to a text style.
	 */
	public static CharSequence replaceQuoteSpansWithBoldItalic(CharSequence text) {
		SpannableString string = new SpannableString(text);
		QuoteSpan[] spans = string.getSpans(0, string.length(), QuoteSpan.class);
		for (int i = 0; i < spans.length; i++) {
			QuoteSpan span = spans[i];
			StyleSpan styleSpan = new StyleSpan(3);
			int start = string.getSpanStart(span);
			int end = string.getSpanEnd(span);
			string.removeSpan(span);
			string.setSpan(styleSpan, start, end, 33);
		}
		return string;
	}

	/**
	 * Renames <image> elements to <img> and copies their link into src. When both xlink:href and
	 * href exist, href is copied last and wins. Text without "<image", or any parse or transform
	 * error, returns the input unchanged, because html is only reassigned after serialization
	 * succeeds.
	 */
	public static String convertImageTagsToImg(String html) {
		if (!html.contains("<image"))
			return html;
		try {
			// Uses the same empty entity resolver as the cover parsing, so a DOCTYPE does not
			// trigger a DTD load.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(html));
			Document xmldoc = builder.parse(is);
			NodeList nl = xmldoc.getElementsByTagName("image");
			for (int i = 0; i < nl.getLength(); i++) {
				Node node = nl.item(i);
				xmldoc.renameNode(node, null, "img");
				Element element = (Element) node;
				if (element.hasAttribute("xlink:href"))
					element.setAttribute("src", element.getAttribute("xlink:href"));
				if (element.hasAttribute("href"))
					element.setAttribute("src", element.getAttribute("href"));
			}
			DOMSource source = new DOMSource(xmldoc);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			StringWriter writer = new StringWriter();
			transformer.transform(source, new StreamResult(writer));
			html = writer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return html;
	}

	/**
	 * Returns the character offset in xml of the first start tag whose id equals the given value,
	 * or -1 when the document ends without one. Relaxed mode lets the pull parser accept
	 * HTML-style markup, and the parser's line and column are converted to an offset by
	 * XmlPositionUtils. Checked exceptions escape through SneakyThrows.
	 */
	@SneakyThrows
	public static int findOffsetOfId(String xml, String id) {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		StringReader reader = new StringReader(xml);
		parser.setFeature(Xml.FEATURE_RELAXED, true);
		parser.setInput(reader);
		int eventType = XmlPullParser.START_DOCUMENT;
		while (true) {
			if (eventType == XmlPullParser.START_TAG) {
				for (int i = 0; i < parser.getAttributeCount(); i++) {
					if (parser.getAttributeName(i).equals("id") && parser.getAttributeValue(i).equals(id))
						return XmlPositionUtils.toOffset(xml, parser.getLineNumber(), parser.getColumnNumber());
				}
			} else if (eventType == XmlPullParser.END_DOCUMENT) {
				return -1;
			}
			eventType = parser.next();
		}
	}

	// prefix each <li> inside an <ol> with its number and indent nested lists
	public static String insertOrderedListNumbers(String html) {
		// Fast path: text without "<ol" is returned as is, without parsing.
		if (!html.contains("<ol"))
			return html;
		StringBuilder builder = new StringBuilder(html);
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			StringReader reader = new StringReader(html);
			parser.setFeature(Xml.FEATURE_RELAXED, true);
			parser.setInput(reader);
			// Each open <ol> gets a counter on the stack, so each nested list numbers its own
			// items from 1. The three lists record, for each <li> in document order, its offset,
			// its number and how many <ol> enclose it.
			Stack<int[]> counters = new Stack<>();
			ArrayList<Integer> offsets = new ArrayList<>();
			ArrayList<String> numbers = new ArrayList<>();
			ArrayList<Integer> depths = new ArrayList<>();
			int maxDepth = 0;
			int eventType = XmlPullParser.START_DOCUMENT;
			while (true) {
				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("ol"))
						counters.push(new int[]{0});
					// An <li> outside any <ol> is skipped, because the stack is empty.
					if (!counters.isEmpty() && parser.getName().equals("li")) {
						// Offsets are taken against the unmodified text, since nothing is inserted
						// until the whole document has been read.
						int offset = XmlPositionUtils.toOffset(builder.toString(), parser.getLineNumber(), parser.getColumnNumber());
						String number = String.valueOf(++counters.peek()[0]);
						offsets.add(offset);
						numbers.add(number);
						depths.add(counters.size());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					// Popping restores the parent list's counter, so an outer list numbered 1, 2,
					// then a nested 1, 2, continues with 3.
					if (parser.getName().equals("ol"))
						counters.pop();
				} else if (eventType == XmlPullParser.END_DOCUMENT) {
					if (!depths.isEmpty())
						maxDepth = Collections.max(depths);
					// Inserting from the last offset back to the first means each insert only
					// shifts text after the positions still to be handled.
					for (int i = offsets.size() - 1; i >= 0; i--) {
						int offset = offsets.get(i);
						String prefix;
						// If any list is nested, numbers are left out and only indentation is
						// added, four no-break spaces for each level beyond the first. In a flat
						// list, item 2 gets "&nbsp;2&nbsp;"; at depth 2, an inner item gets
						// "&nbsp;&nbsp;&nbsp;&nbsp;".
						if (maxDepth > 1)
							prefix = "";
						else
							prefix = "&nbsp;" + numbers.get(i) + "&nbsp;";
						int depth = depths.get(i);
						for (int level = 1; level < depth; level++)
							prefix = "&nbsp;&nbsp;&nbsp;&nbsp;" + prefix;
						// On SDK 23 and below, one line break is placed before each prefix, or two
						// when lists nest.
						if (Build.VERSION.SDK_INT <= 23) {
							if (maxDepth > 1)
								prefix = "<br/><br/>" + prefix;
							else
								prefix = "<br/>" + prefix;
						}
						builder.insert(offset, prefix);
					}
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException | IOException e) {
			e.printStackTrace();
			// On a parse error the original text is returned, not the partly built result.
			return html;
		}
		return builder.toString();
	}

	// replace short blank runs between two object replacement characters with NUL characters
	public static CharSequence blankOutGapsBetweenObjects(CharSequence text) {
		// Records the index of every U+FFFC object replacement character.
		ArrayList<Integer> objectPositions = new ArrayList<>();
		char[] chars = text.toString().toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == '\ufffc')
				objectPositions.add(i);
		}
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		for (int i = objectPositions.size() - 2; i >= 0; i--) {
			int start = objectPositions.get(i) + 1;
			int end = objectPositions.get(i + 1);
			String gap = text.subSequence(start, end).toString();
			if (start != end && gap.length() <= 30 && gap.replace('\u00a0', '\0').trim().length() == 0) {
				for (int pos = start; pos < end; pos++) {
					// Each character is deleted and a NUL is inserted at the same index, so the
					// length and all recorded indices stay valid.
					builder.delete(pos, pos + 1);
					builder.insert(pos, Character.toString('\0'));
				}
			}
		}
		return builder;
	}

	/**
	 * Returns sorted, duplicate-free break offsets: 0 and the text length always, plus the start
	 * of each level-0 position. A length of 500 with level-0 starts 0, 120 and 300 gives [0, 120,
	 * 300, 500]; positions at other levels are ignored.
	 */
	public static ArrayList<Integer> collectBreakPositions(CharSequence text, ArrayList<ReadPosition> positions) {
		HashSet<Integer> set = new HashSet<>();
		set.add(0);
		set.add(text.length());
		for (int i = 0; i < positions.size(); i++) {
			ReadPosition position = positions.get(i);
			if (position.getLevel() == 0)
				set.add(position.getStart());
		}
		ArrayList<Integer> list = new ArrayList<>(set);
		Collections.sort(list);
		return list;
	}
}
