/*
 * Describes one group (an activity partition) read from an XML model: its id, name and type, the
 * groups it belongs to, and the dom4j element it was read from.
 */
package integrate;

import java.util.ArrayList;

import org.dom4j.Element;

public class Group {
	private String ID;
	private String name;
	private String type;
	/**
	 * The list is untyped and starts empty, as in Node.
	 */
	private ArrayList groupsBelong = new ArrayList();
	
	//store corresponding group in the XML tree;
	private Element group;
	
	public void setID(String id){
		this.ID = id;
	}
	public void setGroup(Element group) {
		this.group = group;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setType(String type) {
		this.type = type;
	}
	public ArrayList getGroupsBelong() {
		return groupsBelong;
	}

}
