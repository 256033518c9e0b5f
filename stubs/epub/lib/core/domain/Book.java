// Stand-in for epub.lib.core.domain.Book (an EPUB library the app was built on, not published): an EPUB's package
// with its resources, spine and table of contents (the NCX, else the EPUB 3 nav document).
package epub.lib.core.domain;

import archive.lib.core.base.FileFetcher;
import archive.lib.core.error.FetchException;

import epub.lib.core.model.OpfPackage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Book extends OpfPackage {
    private final Map<String, Resource> resources = new LinkedHashMap<>();
    private final Map<String, Resource> byArchivePath = new HashMap<>();
    private final Spine spine;
    private final Resource tocResource;
    private final TableOfContents tableOfContents;

    public Book(FileFetcher fetcher, String encoding) throws FetchException, IOException, ParserConfigurationException, SAXException {
        super(fetcher, encoding);
        for (Map.Entry<String, Element> item : items.entrySet()) {
            String href = hrefPath(item.getValue().getAttribute("href"));
            String archivePath = archivePath(baseDir, href);
            Resource resource = new Resource(fetcher, item.getKey(), href, archivePath, encoding);
            resources.put(item.getKey(), resource);
            byArchivePath.put(archivePath, resource);
        }
        List<Resource> order = new ArrayList<>();
        for (String id : spineIds)
            if (resources.containsKey(id))
                order.add(resources.get(id));
        spine = new Spine(order);

        String navId = findItemWithProperty("nav");
        Resource nav = navId == null ? null : resources.get(navId);
        if (nav == null && guide.containsKey("toc"))
            nav = byArchivePath.get(archivePath(baseDir, hrefPath(guide.get("toc"))));
        tocResource = nav;

        String ncxId = tocId;
        if (!resources.containsKey(ncxId))
            for (Map.Entry<String, Element> item : items.entrySet())
                if ("application/x-dtbncx+xml".equals(item.getValue().getAttribute("media-type")))
                    ncxId = item.getKey();
        List<TocEntry> entries = new ArrayList<>();
        if (resources.containsKey(ncxId)) {
            Resource ncx = resources.get(ncxId);
            for (Element navMap : elements(readXml(fetcher, archivePathOf(ncx)), "navMap"))
                addNavPoints(navMap, dirOf(ncx), entries);
        } else if (navId != null) {
            Resource navDoc = resources.get(navId);
            for (Element navElement : elements(readXml(fetcher, archivePathOf(navDoc)), "nav")) {
                if (!navElement.getAttributeNS("http://www.idpf.org/2007/ops", "type").equals("toc"))
                    continue;
                for (Element ol : children(navElement, "ol"))
                    addNavItems(ol, dirOf(navDoc), entries);
            }
        }
        tableOfContents = new TableOfContents(entries);
    }

    private String archivePathOf(Resource resource) {
        return archivePath(baseDir, resource.getHref());
    }

    private String dirOf(Resource resource) {
        String path = archivePathOf(resource);
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    private TocEntry tocEntry(String title, String href, String dir) {
        int hash = href.indexOf('#');
        String fragment = hash < 0 ? "" : href.substring(hash + 1);
        Resource resource = byArchivePath.get(archivePath(dir, hrefPath(href)));
        return new TocEntry(title.replaceAll("\\s+", " ").trim(), resource, fragment);
    }

    private void addNavPoints(Element parent, String dir, List<TocEntry> into) {
        for (Element point : children(parent, "navPoint")) {
            String title = "";
            for (Element label : children(point, "navLabel"))
                title = label.getTextContent();
            String src = "";
            for (Element content : children(point, "content"))
                src = content.getAttribute("src");
            TocEntry entry = tocEntry(title, src, dir);
            into.add(entry);
            addNavPoints(point, dir, entry.getChildren());
        }
    }

    private void addNavItems(Element ol, String dir, List<TocEntry> into) {
        for (Element li : children(ol, "li")) {
            List<Element> links = children(li, "a");
            if (links.isEmpty())
                links = children(li, "span");
            TocEntry entry = tocEntry(links.isEmpty() ? "" : links.get(0).getTextContent(),
                    links.isEmpty() ? "" : links.get(0).getAttribute("href"), dir);
            into.add(entry);
            for (Element sub : children(li, "ol"))
                addNavItems(sub, dir, entry.getChildren());
        }
    }

    public Spine getSpine() {
        return spine;
    }

    /** The table-of-contents page among the resources (the EPUB 3 nav document, else the guide's toc), or null. */
    public Resource getTocResource() {
        return tocResource;
    }

    public TableOfContents getTableOfContents() {
        return tableOfContents;
    }
}
