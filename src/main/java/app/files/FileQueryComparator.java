/*
 * Orders files by where the query first occurs in their lowercased names, earlier matches first; a
 * name lacking the query gets index -1 and sorts before every match.
 */
package app.files;

import java.io.File;
import java.util.Comparator;

public class FileQueryComparator implements Comparator<File> {

    private final String query;

    public FileQueryComparator(String query) {
        this.query = query.toLowerCase();
    }

    @Override
    public int compare(File f1, File f2) {
        Integer index1 = f1.getName().toLowerCase().indexOf(query);
        Integer index2 = f2.getName().toLowerCase().indexOf(query);
        return index1.compareTo(index2);
    }

}
