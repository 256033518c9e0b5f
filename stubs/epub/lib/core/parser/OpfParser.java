// Stand-in for epub.lib.core.parser.OpfParser (an EPUB library the app was built on, not published): reads the
// package document an EPUB's META-INF/container.xml points to.
package epub.lib.core.parser;

import archive.lib.core.base.FileFetcher;
import archive.lib.core.error.FetchException;

import epub.lib.core.model.OpfPackage;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class OpfParser {
    public OpfPackage parse(FileFetcher fetcher, String encoding) throws FetchException, IOException, ParserConfigurationException, SAXException {
        return new OpfPackage(fetcher, encoding);
    }
}
