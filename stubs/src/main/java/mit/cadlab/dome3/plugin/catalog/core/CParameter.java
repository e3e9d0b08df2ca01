package mit.cadlab.dome3.plugin.catalog.core;

/**
 * Stand-in for the catalog model: a parameter of a relation, named "alias.name", or of the
 * interface, named "itf.name". Relation inputs and interface outputs carry a mapping script.
 */
public abstract class CParameter {
    String name;
    String dataType = "Real";
    String defaultValue = "0";
    String unit = "1";
    CRelation relation;
    CMapping mapping = new CMapping();

    CParameter(String name, CRelation relation) {
        this.name = name;
        this.relation = relation;
    }

    public String getName() {
        return name;
    }

    public String getQualifiedName() {
        return ((relation == null) ? "itf" : relation.alias) + "." + name;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String toString() {
        return getQualifiedName();
    }
}
