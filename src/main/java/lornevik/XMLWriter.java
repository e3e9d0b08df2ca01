/*
 * An empty class with no fields or methods.
 */
package lornevik;

public class XMLWriter {
}
