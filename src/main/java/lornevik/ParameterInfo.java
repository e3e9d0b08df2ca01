/*
 * Holds four strings describing a parameter; toString writes them as a JSON-style object, each
 * value quoted as given, so a null field prints as "null".
 */
package lornevik;

public class ParameterInfo {
	String name;
	String defaultValue;
	String unit;
	String dataType;
	
	public ParameterInfo(String name,String defaultValue,String unit,String dataType) {
		this.name=name;
		this.defaultValue=defaultValue;
		this.unit=unit;
		this.dataType=dataType;
	}
	
	public String toString(){
		return "{\"name\":\""+name+"\","+
			   "\"defaultValue\":\""+defaultValue+"\","+
			   "\"unit\":\""+unit+"\","+
			   "\"dataType\":\""+dataType+"\""+				
			   "}";
	}
}
