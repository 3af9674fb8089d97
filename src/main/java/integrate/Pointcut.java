/*
 * Collects what a pointcut model describes: its parameters, the nodes, edges and groups to match,
 * and its joinpoint.
 */
package integrate;

import java.util.ArrayList;

public class Pointcut {
	/**
	 * All four lists and the joinpoint start as empty objects rather than null, so callers can add
	 * to them without setting them first.
	 */
	private ArrayList parameters = new ArrayList();
	private ArrayList nodes = new ArrayList();
	private ArrayList edges = new ArrayList();
	private ArrayList groups = new ArrayList();
	private Joinpoint joinpoint = new Joinpoint();
	
	
	public ArrayList getNodes() {
		return nodes;
	}
	public void setNodes(ArrayList nodes) {
		this.nodes = nodes;
	}
	public ArrayList getEdges() {
		return edges;
	}
	public void setEdges(ArrayList edges) {
		this.edges = edges;
	}
	public ArrayList getGroups() {
		return groups;
	}
	public void setGroups(ArrayList groups) {
		this.groups = groups;
	}
	public Joinpoint getJoinpoint() {
		return joinpoint;
	}
	public void setJoinpoint(Joinpoint joinpoint) {
		this.joinpoint = joinpoint;
	}
	public ArrayList getParameters() {
		return parameters;
	}
	public void setParameters(ArrayList parameters) {
		this.parameters = parameters;
	}

}
