/*
 * Holds one DOME plugin model being built, plus the local folder it is saved in, and exposes the
 * model to callers as JSON. A model comes from makeNewModel or openModelInDirectory, and the JSON
 * and save methods read that field, so one of these must run first. saveModel writes the model
 * under localdir/model and zips that folder. extractZip, openModelInDirectory and locateFile go
 * the other way: they unpack an archive and reload the model with its setup files repointed.
 * cleanup removes the whole local folder once localdir is set.
 */
package lornevik;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import mit.cadlab.dome3.DomeInit;
import mit.cadlab.dome3.api.build.BooleanParameter;
import mit.cadlab.dome3.api.build.DataTypeConstants;
import mit.cadlab.dome3.api.build.EnumerationParameter;
import mit.cadlab.dome3.api.build.FileParameter;
import mit.cadlab.dome3.api.build.IntegerParameter;
import mit.cadlab.dome3.api.build.Interface;
import mit.cadlab.dome3.api.build.MatrixParameter;
import mit.cadlab.dome3.api.build.Parameter;
import mit.cadlab.dome3.api.build.PluginModel;
import mit.cadlab.dome3.api.build.RealParameter;
import mit.cadlab.dome3.api.build.VectorParameter;
import mit.cadlab.dome3.util.Converters;
import mit.cadlab.dome3.util.DomeException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This class provides a number of utility functions to be used in calling DOME's build APIs 
*/
public class BuildContext {
	
	String sessid;
	PluginModel model;
	/**
	 * Whenever set by saveModel or setLocalDirectory, modeldir is localdir followed by "/model";
	 * zipDir uses modeldir to make entry names relative.
	 */
	String localdir;
	String modeldir;
	
	public BuildContext(String sessid){
		this.sessid=sessid;
	}
	
	public PluginModel getModel(){
		return model;
	}
	
	public boolean hasModel(){
		return model!=null;
	}
	
	/**
	 * Initializes DOME on first use, then replaces any current model with a new one of the given
	 * type.
	 */
	public PluginModel makeNewModel(String type){
		if (!DomeInit.isInitialized())
			DomeInit.initializeDOME();
		model=new PluginModel(type);		
		return model;
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject getAllInterfaceJSON(){
		List ifacenames=model.getInterfaceNames();
		JSONObject jifaces=new JSONObject();
		for (int i=0;i<ifacenames.size();i++) {
			String name=(String)ifacenames.get(i);
			Interface iface=model.getInterface(name);
			HashMap map=iface.getInterfaceParamToModelParamNameMap();
			List inputs=iface.getInputParameters();
			List outputs=iface.getOutputParameters();
			List ind=iface.getIndeterminateParameters();
			JSONObject jiface=new JSONObject();
			jifaces.put(name, jiface);
			jiface.put("inputs", getJsonArrayForIfaceList(map,inputs));
			jiface.put("outputs", getJsonArrayForIfaceList(map,outputs));
			jiface.put("indeterminates", getJsonArrayForIfaceList(map,ind));
		}
		return jifaces;
	}
	
	@SuppressWarnings("unchecked")
	private JSONArray getJsonArrayForIfaceList(HashMap ifaceToModel,List list) {
		JSONArray jarr=new JSONArray();
		for (int j=0;j<list.size();j++) {
			JSONArray jp=new JSONArray();
			Parameter p=(Parameter)list.get(j);
			String iname=p.getName();
			jp.add(iname);
			jp.add(ifaceToModel.get(iname));
			jarr.add(jp);
		}
		return jarr;
	}
	
	/**
	 * For dir "/w" and name "m", the model is saved as /w/model/m, the whole /w/model folder is
	 * zipped into /w/m.zip, and "m.zip" is returned, a name relative to dir.
	 */
	public String saveModel(String dir,String name){
		model.setName(name);
		localdir=dir;		
		modeldir=localdir+"/model";
		File folder=new File(modeldir);
		folder.mkdirs();
		model.save(modeldir+"/"+name);
		try {
			String zipname=name+".zip";
			ZipOutputStream zos=new ZipOutputStream(new FileOutputStream(localdir+"/"+zipname));
			zipDir(modeldir,zos);
			zos.close();
			return zipname;
		} catch (IOException e) {
			throw new DomeException(e.getMessage());
		}
	}
	
	/**
	 * Deletes depth-first; it stops at the first child that cannot be deleted and returns false,
	 * leaving the rest in place. A plain file is deleted directly.
	 */
	public boolean deleteDir(File dir) {
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }	    
	    // The directory is now empty so delete it
	    return dir.delete();
	}
	
	/**
	 * Recurses into subfolders with the same stream, so every file below dir2zip goes into one
	 * archive; folders get no entries of their own.
	 */
	public void zipDir(String dir2zip, ZipOutputStream zos) {
        try {
            // Only the length of basePath is used, and swapping each "/" for one backslash keeps
            // that length, so the substring below strips the modeldir prefix: with modeldir
            // "/w/model", "/w/model/sub/a.dml" becomes entry "sub/a.dml". dir2zip must therefore
            // lie inside modeldir.
            String basePath=(modeldir+"/").replaceAll("/", "\\\\");            
            File zipDir = new File(dir2zip);
            // get a listing of the directory content
            String[] dirList = zipDir.list();
            byte[] readBuffer = new byte[2156];
            int bytesIn = 0;
            // loop through dirList, and zip the files
            for(int i=0; i<dirList.length; i++) {
                File f = new File(zipDir, dirList[i]);
                if (f.isDirectory()) {
                    String filePath = f.getPath();
                    zipDir(filePath, zos);
                    continue;
                }                
                FileInputStream fis = new FileInputStream(f);
                try {
                    String path=f.getPath().substring(basePath.length(),f.getPath().length());
                    ZipEntry anEntry = new ZipEntry(path);
                    zos.putNextEntry(anEntry);
                    while((bytesIn = fis.read(readBuffer)) != -1)
                    {
                        zos.write(readBuffer, 0, bytesIn);
                    }
                } finally {
                    fis.close();
                }
            }
        } catch(Exception e) {
            // zipDir declares no checked exceptions, so saveModel fails with the cause instead of
            // returning an incomplete archive.
            throw new DomeException(e.getMessage());
        }
    }
	
	/**
	 * Sets the same two folders that saveModel sets, so zipDir and cleanup work without saving
	 * first.
	 */
	public void setLocalDirectory(String dir){
		localdir=dir;
		modeldir=localdir+"/model";
	}
	
	/**
	 * Unpacks every file entry under destDir, creating parent folders as needed. A directory entry
	 * only gets its parent created; the folder itself appears once a file inside it is written. A
	 * later entry with the same path overwrites the earlier file.
	 */
	public void extractZip(String inFileName,String destDir) {
		ZipFile zip = null;
		try {
		      int BUFFER = 2048;
		      File srcfile=new File(inFileName);
		      File unzipDir=new File(destDir);		      		      
		      zip = new ZipFile(srcfile,ZipFile.OPEN_READ);
		      Enumeration
		        entries = zip.entries();
		      while(entries.hasMoreElements()) {		      			      			        
		        ZipEntry entry = (ZipEntry)entries.nextElement();
		        String currEle=entry.getName();
		        File destFile=new File(unzipDir,currEle);
		        // skip entries that would land outside the destination directory
		        if (!destFile.getCanonicalPath().startsWith(unzipDir.getCanonicalPath()+File.separator))
		        	continue;
		        File parent=destFile.getParentFile();
		        parent.mkdirs();		        		        
		        if (!entry.isDirectory()) {		        
		        	BufferedInputStream is = new BufferedInputStream(
		          	zip.getInputStream(entry));
		        	int currentByte;		      
		        	byte data[] = new byte[BUFFER];		       
		        	// write the current file to disk
		        	FileOutputStream fos = new FileOutputStream(destFile);		       
		        	BufferedOutputStream dest = new BufferedOutputStream(fos,
		          	BUFFER);		       
		        
		        	// read and write until last byte is encountered
		        	try {
		        		while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
		          		dest.write(data, 0, currentByte);
		        		}
		        		dest.flush();
		        	} finally {
		        		dest.close();
		        		is.close();
		        	}
		        }
		      }
		      zip.close();
		    } catch (IOException e) {
		      // the caller learns of a corrupt archive or a failed write; the folder may hold part
		      // of the archive
		      throw new DomeException(e.getMessage());
		    } finally {
		      // closing the archive again after a success does nothing
		      if (zip != null)
		        try { zip.close(); } catch (IOException e) { }
		    }
	}
	
	/**
	 * Loads the first listed file ending in ".dml", then repoints each setup file whose name is
	 * found anywhere below dir; setup files not found keep their stored path. When no ".dml" file
	 * exists it returns null and leaves the current model as it was. dir must be an existing
	 * folder.
	 */
	public PluginModel openModelInDirectory(String dir){
		File d=new File(dir);
		String[] list=d.list();
		for (int i=0;i<list.length;i++) {
			if (list[i].endsWith(".dml")) {
				System.out.println("openning "+dir+"/"+list[i]);
				if (!DomeInit.isInitialized())
					DomeInit.initializeDOME();
				model=new PluginModel(dir+"/"+list[i],true);
				List filenames=model.getAllSetupFileNames();
				for (int j=0;j<filenames.size();j++) {
					String name=(String)filenames.get(j);
					String newLoc=locateFile(d,name);
					if (newLoc!=null)
						model.getSetupFileParameter(name).setPath(newLoc);
				}
				return model;
			}
		}
		return null;
	}
	
	/**
	 * Searches depth-first in listing order and returns the path of the first plain file with that
	 * exact name, so a match inside an earlier subfolder wins over a later sibling; returns null
	 * when nothing matches.
	 */
	public String locateFile(File dir,String name) {
		String[] children=dir.list();
		for (int i=0;i<children.length;i++) {
			File child=new File(dir,children[i]);
			if (child.isDirectory()) {
				String result=locateFile(child,name);
				if (result!=null)
					return result;
			} else {
				if(child.getName().equals(name)) {
					return child.getPath();
				}
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public JSONArray makeJsonArray(List list) {
		JSONArray arr=new JSONArray();
		for (int i=0;i<list.size();i++)
			arr.add(list.get(i));
		return arr;
	}
	
	@SuppressWarnings("unchecked")
	public JSONArray getAllParametersJSON() {
		List params=model.getAllParameters();
		JSONArray list=new JSONArray();
		for (int i=0;i<params.size();i++){
			JSONObject jp=new JSONObject();
			Parameter p=(Parameter)params.get(i);			
			jp.put("name",p.getName());
			String type=p.getDataType();
			jp.put("type",type);
			jp.put("ref",model.getParameterMapping(p));
			if (type.equals(DataTypeConstants.REAL)) {
				RealParameter tp=(RealParameter)p;
				jp.put("value",Double.toString(tp.getValue()));
				jp.put("unit", tp.getUnitLabel());
			} else if (type.equals(DataTypeConstants.INTEGER)) {
				IntegerParameter tp=(IntegerParameter)p;
				jp.put("value",Integer.toString(tp.getValue()));
				jp.put("unit", tp.getUnitLabel());
			} else if (type.equals(DataTypeConstants.MATRIX)) {
				MatrixParameter tp=(MatrixParameter)p;
				jp.put("value",Converters.matrixToString((Vector<Vector>)tp.getValue()));
				jp.put("unit", tp.getUnitLabel());
			} else if (type.equals(DataTypeConstants.VECTOR)) {
				VectorParameter tp=(VectorParameter)p;				
				jp.put("value",Converters.vectorToString((Vector<Double>)tp.getValue()));
				jp.put("unit", tp.getUnitLabel());
			} else if (type.equals(DataTypeConstants.ENUMERATION)) {
				EnumerationParameter tp=(EnumerationParameter)p;
				JSONObject val=new JSONObject();
				for (int j=0;j<tp.getSize();j++)
					val.put(tp.getElementName(j), tp.getElementValue(j));
				jp.put("value", val.toString());
				jp.put("unit",tp.getElementName(tp.getLastSelection()));
			} else if (type.equals(DataTypeConstants.FILE)) {
				FileParameter tp=(FileParameter)p;
				jp.put("value", tp.getPath());
			} else if (type.equals(DataTypeConstants.BOOLEAN)) {
				BooleanParameter tp=(BooleanParameter)p;
				jp.put("value", Boolean.toString(tp.getValue()));
			}
			list.add(jp);
		}
		return list;
	}
	
	@SuppressWarnings("unchecked")
	public JSONObject getAllDependencyJSON(){
		List deps =model.getDependents();
		JSONObject list=new JSONObject();
		for (int i=0;i<deps.size();i++) {
			Parameter p=(Parameter)deps.get(i);
			List dep=model.getParametersDependency(p);
			JSONArray dj=new JSONArray();
			for (int j=0;j<dep.size();j++) {
				Parameter dvr=(Parameter)dep.get(j);
				dj.add(dvr.getName());
			}
			list.put(p.getName(), dj);
		}
		return list;
	}
	
	/**
	 * Removes the whole local folder, archive and model folder alike; does nothing until a local
	 * directory is set.
	 */
	public void cleanup(){
		if (localdir!=null) {
			deleteDir(new File(localdir));
		}
	}
}
