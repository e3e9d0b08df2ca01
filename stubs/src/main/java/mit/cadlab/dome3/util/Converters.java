/*
 * Writes rows as bracketed text, with spaces between cells and semicolons between rows, and parses
 * that text back into rows of Doubles, throwing DomeException for any unparsable cell.
 */
package mit.cadlab.dome3.util;

import java.util.Vector;

/**
 * Stand-in for the DOME runtime's value converters, between vectors and matrices and their text
 * form "[1.0 2.0;3.0 4.0]".
 */
public class Converters {

    public static String matrixToString(Vector<Vector> rows) {
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < rows.size(); i++) {
            Vector row = rows.get(i);
            for (int j = 0; j < row.size(); j++) {
                sb.append(row.get(j)).append(j < row.size() - 1 ? " " : "");
            }
            sb.append(i < rows.size() - 1 ? ";" : "");
        }
        return sb.append("]").toString();
    }

    public static String vectorToString(Vector<Double> values) {
        Vector<Vector> rows = new Vector<Vector>();
        rows.add(values);
        return matrixToString(rows);
    }

    /**
     * Reads the text form back into rows of Doubles; a vector is a single row.
     */
    public static Vector<Vector> stringToMatrix(String text) {
        Vector<Vector> rows = new Vector<Vector>();
        String body = text.trim().replaceAll("^\\[|\\]$", "").trim();
        if (body.equals("")) {
            return rows;
        }
        String[] lines = body.split(";");
        for (int i = 0; i < lines.length; i++) {
            Vector row = new Vector();
            String[] cells = lines[i].trim().split("[\\s,]+");
            for (int j = 0; j < cells.length; j++) {
                try {
                    row.add(Double.valueOf(cells[j]));
                } catch (NumberFormatException e) {
                    throw new DomeException("Invalid number '" + cells[j] + "' in " + text);
                }
            }
            rows.add(row);
        }
        return rows;
    }
}
