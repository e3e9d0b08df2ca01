/*
 * A raw HashMap subclass that adds only a no-argument constructor.
 */
package lornevik;

import java.util.HashMap;

public class ModelStorage extends HashMap {
	
	public ModelStorage(){
		super();
	}
}
