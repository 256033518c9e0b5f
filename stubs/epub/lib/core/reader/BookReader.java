// Stand-in for epub.lib.core.reader.BookReader (an EPUB library the app was built on, not published): reads an
// EPUB into a Book.
package epub.lib.core.reader;

import archive.lib.core.base.FileFetcher;
import archive.lib.core.error.FetchException;

import epub.lib.core.domain.Book;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class BookReader {
    public Book readBook(FileFetcher fetcher, String encoding) throws FetchException, IOException {
        try {
            return new Book(fetcher, encoding);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }
}
