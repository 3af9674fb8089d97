/*
 * Describes one graph edge read from an XML model: its id, name and type, the ids of its source
 * and target nodes, and the dom4j element it was read from.
 */
package integrate;

import org.dom4j.Element;

public class Edge {
	private String ID;
	private String name;
	private String type;
	private String sourceRef;
	private String targetRef;
	
	//store corresponding edge in the XML tree;
	private Element edge;
	
	public void setID(String id){
		this.ID = id;
	}
	public void setEdge(Element edge) {
		this.edge = edge;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setSourceRef(String sourceRef) {
		this.sourceRef = sourceRef;
	}
	public void setTargetRef(String targetRef) {
		this.targetRef = targetRef;
	}

}
