/*
 * Describes one graph node read from an XML model: its id, name and type, the groups it belongs
 * to, its incoming and outgoing edges, and the dom4j element it was read from.
 */
package integrate;

import java.util.ArrayList;

import org.dom4j.Element;

public class Node{
	private String ID;
	private String name;
	private String type;
	/**
	 * The three lists are untyped and start empty. The setters replace the list itself, so a
	 * caller that passes in its own list shares it with this node.
	 */
	private ArrayList groupsBelong = new ArrayList();
	private ArrayList edgesIncoming = new ArrayList();
	private ArrayList edgesOutgoing = new ArrayList();
	
	//store corresponding node in the XML tree;
	private Element node;
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public ArrayList getGroupsBelong() {
		return groupsBelong;
	}
	public void setGroupsBelong(ArrayList groupsBelong) {
		this.groupsBelong = groupsBelong;
	}
	public ArrayList getEdgesIncoming() {
		return edgesIncoming;
	}
	public void setEdgesIncoming(ArrayList edgesIncoming) {
		this.edgesIncoming = edgesIncoming;
	}
	
	public ArrayList getEdgesOutgoing() {
		return edgesOutgoing;
	}
	public void setEdgesOutgoing(ArrayList edgesOutgoing) {
		this.edgesOutgoing = edgesOutgoing;
	}
	public Element getNode() {
		return node;
	}
	public void setNode(Element node) {
		this.node = node;
	}
	public String getID(){
		return ID;
	}
	public void setID(String id){
		this.ID = id;
	}
	
}
