/*
 * Holds where a remote model interface lives and the login for it, all fixed at construction.
 * getCRelationName joins the model and interface names as "model/iface". getIfacePath puts path in
 * front, so path "p", model "m" and interface "i" give "p/m/i". toString lists every field, the
 * password included, and ends with a newline.
 */
package lornevik;

public class ResourceInfo {
	String modelname;
	String ifacename;
	String serverIP;
	String space;
	String path;
	String accessLogin;
	String accessPassword;
	int id;
	
	public ResourceInfo(String modelname,String ifacename,String serverIP,String space,String path,String accessLogin,String accessPassword,int id ){
		this.modelname=modelname;
		this.ifacename=ifacename;
		this.serverIP=serverIP;
		this.space=space;
		this.path=path;
		this.accessLogin=accessLogin;
		this.accessPassword=accessPassword;
		this.id=id;
	}

	public String getCRelationName(){
		return modelname+"/"+ifacename;
	}
	
	public String getIfacePath(){
		return path+"/"+modelname+"/"+ifacename;
	}
	
	public String getServerIP() {
		return serverIP;
	}

	public String getSpace() {
		return space;
	}

	public String getAccessPassword() {
		return accessPassword;
	}

	public String getAccessLogin() {
		return accessLogin;
	}

	public String getModelname() {
		return modelname;
	}

	public String getIfacename() {
		return ifacename;
	}

	public String getPath() {
		return path;
	}

	public int getId() {
		return id;
	}
	
	public String toString() {
		return "modelname:"+modelname+", ifacename:"+ifacename+", id:"+id+", serverIP:"+serverIP+", space:"+space+
				", path:"+path+", accessLogin:"+accessLogin+", accessPassword:"+accessPassword+ "\n";
	}
	
	
}
