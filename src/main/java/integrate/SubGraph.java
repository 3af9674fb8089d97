/*
 * Records one match of a pointcut against the primary model as three lists of MappingElement
 * pairs, for nodes, edges and groups, plus the joinpoint element. The private lookups scan one
 * pair list for the pointcut element whose id attribute matches and return its primary partner.
 * getPrimaryElementByPointcutElement uses the element's tag name to choose which lookup to run.
 */
package integrate;

import java.util.ArrayList;

import org.dom4j.Element;

public class SubGraph {
	
	private ArrayList nodePairs = new ArrayList();
	private ArrayList edgePairs = new ArrayList();
	private ArrayList groupPairs = new ArrayList();
	private Element joinpointElement;
	
	public Element getJoinpoint() {
		return joinpointElement;
	}

	public void setJoinpointElement(Element joinpointElement) {
		this.joinpointElement = joinpointElement;
	}

	public ArrayList getNodePairs() {
		return nodePairs;
	}

	public void setNodePairs(ArrayList nodePairs) {
		this.nodePairs = nodePairs;
	}

	public ArrayList getEdgePairs() {
		return edgePairs;
	}

	public void setEdgePairs(ArrayList edgePairs) {
		this.edgePairs = edgePairs;
	}

	public ArrayList getGroupPairs() {
		return groupPairs;
	}

	public void setGroupPairs(ArrayList groupPairs) {
		this.groupPairs = groupPairs;
	}
	
	/**
	 * Returns the same field as getJoinpoint.
	 */
	public Element getJoinpointElement() {
		return joinpointElement;
	}
	/**
	 * This is a linear scan in which the first pair whose pointcut id equals the argument wins,
	 * and null means no pair matched. Every stored pointcut element needs an id attribute, because
	 * a missing one yields null and the equals call then throws.
	 */
	private Element getPrimaryGroupByPointcutGroupID(String pointcutGroupID){
		for(int i= 0;i< groupPairs.size();i++){
			MappingElement me = (MappingElement)groupPairs.get(i);
			String pointcutid  = me.getPointcutElement().attributeValue("id");
			if(pointcutid.equals(pointcutGroupID))
				return me.getPrimaryElement();
		}
		return null;
	}
	
	private Element getPrimaryNodeByPointcutNodeID(String pointcutNodeID){
		for(int i= 0;i< nodePairs.size();i++){
			MappingElement me = (MappingElement)nodePairs.get(i);
			String pointcutid  = me.getPointcutElement().attributeValue("id");
			if(pointcutid.equals(pointcutNodeID))
				return me.getPrimaryElement();
		}
		return null;
	}
	
	private Element getPrimaryEdgeByPointcutEdgeID(String pointcutEdgeID){
		for(int i= 0;i< edgePairs.size();i++){
			MappingElement me = (MappingElement)edgePairs.get(i);
			String pointcutid  = me.getPointcutElement().attributeValue("id");
			if(pointcutid.equals(pointcutEdgeID))
				return me.getPrimaryElement();
		}
		return null;
	}
	public Element getPrimaryElementByPointcutElement(Element pointcutElement){
		//get the type
		String type = pointcutElement.getName();
		String id = pointcutElement.attributeValue("id");

		// node, edge and packagedElement are resolved through the node, edge and group pairs. Any
		// other name gives null.
		if(type.equals("node"))
			return getPrimaryNodeByPointcutNodeID(id);
		else if(type.equals("edge"))
			return getPrimaryEdgeByPointcutEdgeID(id);
		else if(type.equals("packagedElement"))
			return getPrimaryGroupByPointcutGroupID(id);
		return null;
	}

}
