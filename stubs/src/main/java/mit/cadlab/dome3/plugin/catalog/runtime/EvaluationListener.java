package mit.cadlab.dome3.plugin.catalog.runtime;

/**
 * Stand-in for the catalog runtime: what an evaluation tells its listeners. Parameters are named
 * by their qualified names; status 2 means waiting to be recomputed, 1 recomputed.
 */
public interface EvaluationListener {

    void evaluationStarted();

    void evaluationEnded(boolean isSuccess);

    void mappingEvaluated(String qualifiedParamName);

    void relationStarted(String relAlias);

    void relationEnded(String relAlias, boolean isSuccess);

    void parameterStatusChanged(int newStatus, String qualifiedParamName);

    void parameterValueChanged(Object newValue, String qualifiedParamName);
}
