/*
 * Describes the joinpoint of a pointcut model: its id, its type (an action's or a flow's type)
 * and the dom4j element it was read from.
 */
package integrate;

import org.dom4j.Element;

public class Joinpoint {
	private String ID;
	private String type;
	
	//store corresponding node or edge in the XML tree;
	private Element joinpointElement;
	
	public void setID(String id){
		this.ID = id;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Element getJoinpointElement() {
		return joinpointElement;
	}
	public void setJoinpointElement(Element joinpointElement) {
		this.joinpointElement = joinpointElement;
	}

}
