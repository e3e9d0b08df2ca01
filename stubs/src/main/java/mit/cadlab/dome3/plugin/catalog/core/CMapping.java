package mit.cadlab.dome3.plugin.catalog.core;

/**
 * Stand-in for the catalog model: the script that computes a parameter, such as "itf.A_x", "A.y",
 * "3.5" or "A.y*2+XP.k"; empty when nothing drives it.
 */
public class CMapping {
    String script = "";

    public String getMappingScript() {
        return script;
    }

    public void setMappingScript(String script) {
        this.script = script;
    }
}
