package mit.cadlab.dome3.plugin.catalog.serialization;

/**
 * Stand-in for the catalog serialization: hands out the ids of the saved elements.
 */
public class IDContainer {
    int last = 0;

    public String nextId() {
        last++;
        return Integer.toString(last);
    }
}
