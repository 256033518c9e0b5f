// Stand-in for epub.lib.core.model.OpfPackage (an EPUB library the app was built on, not published): the package
// document (OPF) of an EPUB, found through META-INF/container.xml: manifest, spine, cover and guide.
package epub.lib.core.model;

import archive.lib.core.base.FileFetcher;
import archive.lib.core.error.FetchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OpfPackage {
    protected final FileFetcher fetcher;
    protected final String encoding;
    protected final String opfPath;
    /** The folder of the OPF in the archive, "" at the top. */
    protected final String baseDir;
    /** Manifest items by id. */
    protected final Map<String, Element> items = new LinkedHashMap<>();
    protected final List<String> spineIds = new ArrayList<>();
    /** The spine's toc attribute (id of the NCX), or "". */
    protected final String tocId;
    /** Guide references: type to href. */
    protected final Map<String, String> guide = new LinkedHashMap<>();
    private String coverId = "";

    public OpfPackage(FileFetcher fetcher, String encoding) throws FetchException, IOException, ParserConfigurationException, SAXException {
        this.fetcher = fetcher;
        this.encoding = encoding;
        Document container = readXml(fetcher, "META-INF/container.xml");
        NodeList rootfiles = container.getElementsByTagNameNS("*", "rootfile");
        if (rootfiles.getLength() == 0)
            throw new FetchException("no rootfile in META-INF/container.xml");
        opfPath = normalize(decode(((Element) rootfiles.item(0)).getAttribute("full-path")));
        int slash = opfPath.lastIndexOf('/');
        baseDir = slash < 0 ? "" : opfPath.substring(0, slash);

        Document opf = readXml(fetcher, opfPath);
        for (Element item : elements(opf, "item"))
            items.put(item.getAttribute("id"), item);
        for (Element itemref : elements(opf, "itemref"))
            spineIds.add(itemref.getAttribute("idref"));
        List<Element> spine = elements(opf, "spine");
        tocId = spine.isEmpty() ? "" : spine.get(0).getAttribute("toc");
        for (Element reference : elements(opf, "reference"))
            guide.put(reference.getAttribute("type"), reference.getAttribute("href"));
        for (Element meta : elements(opf, "meta"))
            if ("cover".equals(meta.getAttribute("name")))
                coverId = meta.getAttribute("content");
    }

    public EpubEntry getOpfEntry() {
        return new EpubEntry(fetcher, opfPath, opfPath, encoding);
    }

    /** The cover image: the item marked cover-image (EPUB 3), else the one the cover meta names (EPUB 2); or null. */
    public EpubEntry getCoverImageEntry() {
        String id = findItemWithProperty("cover-image");
        if (id == null && items.containsKey(coverId))
            id = coverId;
        return id == null ? null : entry(items.get(id).getAttribute("href"));
    }

    /** The cover page: the guide's cover reference, else the first spine item; or null. */
    public EpubEntry getCoverPageEntry() {
        String href = guide.get("cover");
        if (href == null && !spineIds.isEmpty() && items.containsKey(spineIds.get(0)))
            href = items.get(spineIds.get(0)).getAttribute("href");
        return href == null ? null : entry(href);
    }

    protected String findItemWithProperty(String property) {
        for (Map.Entry<String, Element> item : items.entrySet())
            if (Arrays.asList(item.getValue().getAttribute("properties").trim().split("\\s+")).contains(property))
                return item.getKey();
        return null;
    }

    private EpubEntry entry(String href) {
        String path = hrefPath(href);
        return new EpubEntry(fetcher, path, archivePath(baseDir, path), encoding);
    }

    /** An href without its fragment, decoded and normalized. */
    protected static String hrefPath(String href) {
        int hash = href.indexOf('#');
        return normalize(decode(hash < 0 ? href : href.substring(0, hash)));
    }

    /** The archive path of path, relative to dir. */
    protected static String archivePath(String dir, String path) {
        return normalize(dir.isEmpty() ? path : dir + "/" + path);
    }

    private static String decode(String href) {
        try {
            return URLDecoder.decode(href.replace("+", "%2B"), "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return href;
        }
    }

    private static String normalize(String path) {
        Deque<String> parts = new ArrayDeque<>();
        for (String part : path.split("/")) {
            if (part.isEmpty() || part.equals("."))
                continue;
            if (part.equals("..") && !parts.isEmpty() && !parts.peekLast().equals(".."))
                parts.removeLast();
            else
                parts.addLast(part);
        }
        return String.join("/", parts);
    }

    /** Parses an archive entry as namespace-aware XML; external DTDs are not fetched. */
    protected static Document readXml(FileFetcher fetcher, String path) throws FetchException, IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try (InputStream in = fetcher.openStream(path)) {
            return builder.parse(new InputSource(in));
        }
    }

    /** Elements of that local name, in document order, in any namespace. */
    protected static List<Element> elements(Node root, String localName) {
        NodeList list = root instanceof Document
                ? ((Document) root).getElementsByTagNameNS("*", localName)
                : ((Element) root).getElementsByTagNameNS("*", localName);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++)
            result.add((Element) list.item(i));
        return result;
    }

    /** Child elements of that local name. */
    protected static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(n.getLocalName()))
                result.add((Element) n);
        return result;
    }
}
