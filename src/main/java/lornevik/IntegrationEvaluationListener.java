/*
 * Turns DOME evaluation callbacks into log lines and, for interface parameters, into JSON change
 * records appended to the vector given at construction. Each recorded status or value change marks
 * the integration context's simulation as not done. evaluationEnded marks it done, and it stays so
 * until the next recorded change.
 */
package lornevik;

import java.util.List;
import java.util.Vector;

import mit.cadlab.dome3.plugin.catalog.core.CLog;
import mit.cadlab.dome3.plugin.catalog.runtime.EvaluationContext;
import mit.cadlab.dome3.plugin.catalog.runtime.EvaluationListener;

import org.json.simple.JSONObject;

public class IntegrationEvaluationListener implements EvaluationListener {
    private EvaluationContext context;
    private Vector changes;
    private IntegrationContext intcontext;
    
    public IntegrationEvaluationListener(EvaluationContext context, Vector changes,IntegrationContext intcontext)    {
        this.context = context;
        this.changes = changes;
        this.intcontext=intcontext;
    }

    public void mappingEvaluated(String qualifiedParamName)    {
        CLog.log("mapping evaluated: outputNode=" + qualifiedParamName);
    }

    public void evaluationStarted()    {
        CLog.log("evaluataion started: tracker=" + context.getEvaluationTracker());
    }

    public void evaluationEnded(boolean isSuccess)    {
        CLog.log("evaluataion ended: isSuccess=" + isSuccess + ", tracker=" + context.getEvaluationTracker());
        intcontext.setSimDone(true);
        CLog.log("Changes: " + intcontext.changes);
    }

    public void relationStarted(String relAlias)    {
        CLog.log("Listenner:: relation started: relAlias=" + relAlias);
    }

    public void relationEnded(String relAlias, boolean isSuccess)    {
        CLog.log("Listenner:: relation ended: relAlias=" + relAlias + ", isSuccess=" + isSuccess);
    }

    /**
     * Status 1 maps to "green", 2 to "red", anything else to "white". Only names starting with
     * "itf." are recorded; the prefix is dropped and the first underscore becomes a dot, so
     * "itf.a_b_c" is sent as "a.b_c".
     */
    public void parameterStatusChanged(int newStatus, String qualifiedParamName)    {
        String statusStr = "white";
        if (newStatus == 1)
            statusStr = "green";
        else if (newStatus == 2)
            statusStr = "red";
        if (qualifiedParamName.startsWith("itf.")){
            JSONObject j=new JSONObject();
            j.put("name", qualifiedParamName.substring(4,qualifiedParamName.length()).replaceFirst("_", "."));
            j.put("value", statusStr);
            j.put("type","status");
            changes.add(j);
            intcontext.setSimDone(false);
        }
        CLog.log("Listenner:: param status changed: newStatus=" + statusStr + ", paramName=" + qualifiedParamName);
        CLog.log("Changes: " + intcontext.changes);
    }

    public void parameterValueChanged(Object newValue, String qualifiedParamName)    {
        // The data type is looked up for every name, including ones that are then not recorded;
        // File parameters are never recorded.
        String datatype=context.getNamingService().getParameter(qualifiedParamName).getDataType();
        if (qualifiedParamName.startsWith("itf.") && !datatype.equals("File")){
            JSONObject j=new JSONObject();
            j.put("name", qualifiedParamName.substring(4,qualifiedParamName.length()).replaceFirst("_", "."));
            // Vector and matrix values arrive as lists of rows and are flattened to text, with
            // spaces between elements and semicolons between rows: [[1,2],[3,4]] becomes "[1 2;3
            // 4]". The log line below then shows this text.
            if (datatype.equals("Vector") || datatype.equals("Matrix")) {
            	List l=(List)newValue;
            	StringBuffer sb=new StringBuffer("[");
            	for (int i=0;i<l.size();i++){
            		List row=(List)l.get(i);
            		for (int k=0;k<row.size();k++){
            			sb.append(row.get(k));
            			if (k<row.size()-1)
            				sb.append(" ");
            		}
            		if (i<l.size()-1)
            			sb.append(";");
            	}
            	sb.append("]");
            	newValue=sb.toString();
            }
            j.put("value", newValue);
            j.put("type","value");
            changes.add(j);
            intcontext.setSimDone(false);
        }
        CLog.log("Listenner:: param value changed: newValue=" + newValue + ", paramName=" + qualifiedParamName);
        CLog.log("Changes: " + intcontext.changes);
    }
}
