package mit.cadlab.dome3.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the DOME runtime's text utilities.
 */
public class Regex {

    /**
     * Splits text at each occurrence of the literal delimiter; empty pieces are kept.
     */
    public static List split(String delimiter, String text) {
        List pieces = new ArrayList();
        int start = 0;
        int at;
        while ((at = text.indexOf(delimiter, start)) != -1) {
            pieces.add(text.substring(start, at));
            start = at + delimiter.length();
        }
        pieces.add(text.substring(start));
        return pieces;
    }
}
