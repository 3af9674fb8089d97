/*
 * Weaves advice activity models into a primary activity model at each place that matches a
 * pointcut pattern, with every model read as XML through dom4j and held in static fields.
 * Integrate first runs interpretPointcut to turn the pointcut document into a Pointcut. It then
 * runs findJoinpoints to collect one SubGraph of matched pointcut/primary element pairs per match.
 * For each SubGraph it clones the advice, fills in its parameter names, shifts its ids with IDAdd
 * and splices it in with weave, which ends in merge and Standardize. The model graph lives under
 * Model/packagedElement/packagedElement as node, edge and nested packagedElement (group) children
 * linked by id and idref, while the Extension section holds mirror entries, connectors and
 * diagrams that the edits update alongside the model. Because all state is static, these steps
 * depend on running in this order, and count carries over from one call to the next.
 */
package integrate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * All members are static and the documents are shared fields, so two integrations running at the
 * same time in one JVM would work on the same documents and the same SubGraph list.
 */
public class Integrate {
	
	/**
	 * Model that joinpoints are searched in; weaving writes into integratedDoc, which is a clone
	 * of it, so the elements held by each SubGraph still belong to this unchanged tree.
	 */
	private static Document primaryDoc;
	/**
	 * Pattern model; it is always the first document (doc1) in the compare methods, and its
	 * elements are the pointcut side of every MappingElement.
	 */
	private static Document pointcutDoc;
	/**
	 * Advice template; initializeAdvice clones it once per joinpoint, so each copy gets its own
	 * parameter names and its own id offset.
	 */
	private static Document adviceDoc;
	/**
	 * Result model; weave, merge, ExtensionMerge and Standardize all write into it.
	 */
	private static Document integratedDoc;
	/**
	 * Filled by interpretPointcut and then read by findJoinpoints for the joinpoint and by
	 * InitializeParameter for the parameter list.
	 */
	private static Pointcut pointcut;
	/**
	 * Raw list of SubGraph objects, one per primary element that matched the joinpoint, in the
	 * order the primary document lists them.
	 */
	private static ArrayList subGraphs;
	/**
	 * Offset added to the hex suffix of every advice id; it starts at 1 and is raised by one at
	 * the end of each IDAdd, so the first advice copy is shifted by 1, the second by 2, and so on;
	 * nothing resets it between calls.
	 */
	private static long count = 1;
	/**
	 * Model/Entry element of the advice copy being processed; IDAdd sets it and shifts its
	 * base_Action, and weave reads it again to find the entry node by that shifted id.
	 */
	private static Element Entry;
	/**
	 * Model/Exit element of the advice copy being processed, set and used the same way as Entry to
	 * find the exit node.
	 */
	private static Element Exit;

	/**
	 * Parses the four files, runs the three steps, writes the result to integratedFile and returns
	 * it. The document parsed from integratedFile is replaced by a clone of the primary before
	 * weaving, so only its path affects the output; if that file does not exist, FillWithFile
	 * prints a stack trace, returns null, and the null is then overwritten.
	 */
	public static Document Integrate(File primaryFile ,File pointcutFile, File adviceFile, File integratedFile) throws IOException
	{
		primaryDoc = FillWithFile(primaryFile);
		pointcutDoc = FillWithFile(pointcutFile);
		adviceDoc = FillWithFile(adviceFile);
		integratedDoc = FillWithFile(integratedFile);
		// A fresh list per call; count is not reset here, so a second call continues the id
		// offsets from where the first ended.
		subGraphs = new ArrayList();
		
		System.out.println("Begin Integrate.....");
		//1.load Pointcut Model
	    interpretPointcut();
	    
	    //2.locate joinpoints with pointcut file
	    System.out.println("Finding joinpoints.....");
	    // When the list stays empty the loop below does nothing and the result is the unchanged
	    // clone of the primary model.
	    findJoinpoints();
	    System.out.println("Found "+subGraphs.size()+" joinpoints");
	    
	    //3.for each joinpoint, initialize advice and do the weaving work
	    integratedDoc = (Document)primaryDoc.clone();
        // Each SubGraph holds elements of primaryDoc, not of the clone assigned above, which is
        // why weave looks the joinpoint up again by id inside integratedDoc.
        for(int i=0;i<subGraphs.size();i++)
        {
        	SubGraph subgraph = (SubGraph)subGraphs.get(i);
        	// The name is used only for the progress message; an unnamed joinpoint is reported by
        	// its tag name, such as node or edge.
        	String joinpointName = subgraph.getJoinpoint().attributeValue("name");
        	if (joinpointName==null) {
        		joinpointName = subgraph.getJoinpoint().getName();
        	}
        		
        	System.out.println("Initilizing joinpoint: "+joinpointName);
        	// The advice copy must already have its parameter names filled in and its ids shifted
        	// before weave splices it in, because weave finds the entry and exit nodes by their
        	// shifted ids.
        	Document initializedAdviceDoc = initializeAdvice(subgraph);
        	System.out.println("Weaving initialized advice"+i+".....");
            weave(subgraph,initializedAdviceDoc);
        }
        System.out.println("Integrate Finished$$$$");
        // Only this overload writes to disk; the Document overload just returns the result.
        writeTo(integratedDoc, integratedFile);
		return integratedDoc;
	}
	
	/**
	 * Same three steps on documents the caller has already parsed, returning the result without
	 * writing it; as in the File overload, id is replaced by a clone of pd before weaving.
	 */
	public static Document Integrate(Document pd, Document pcd, Document ad, Document id)
	{
		primaryDoc = pd;
		pointcutDoc = pcd;
		adviceDoc = ad;
		integratedDoc = id;
		subGraphs = new ArrayList();
		
		System.out.println("Begin Integrate.....");
		//1.load Pointcut Model
	    interpretPointcut();
	    
	    //2.locate joinpoints with pointcut file
	    System.out.println("Finding joinpoints.....");
	    findJoinpoints();
	    System.out.println("Found "+subGraphs.size()+" joinpoints");
	    
	    //3.for each joinpoint, initialize advice and do the weaving work
	    integratedDoc = (Document)primaryDoc.clone();
        for(int i=0;i<subGraphs.size();i++)
        {
        	SubGraph subgraph = (SubGraph)subGraphs.get(i);
        	String joinpointName = subgraph.getJoinpoint().attributeValue("name");
        	if (joinpointName==null) {
        		joinpointName = subgraph.getJoinpoint().getName();
        	}
        		
        	System.out.println("Initilizing joinpoint: "+joinpointName);
        	Document initializedAdviceDoc = initializeAdvice(subgraph);
        	System.out.println("Weaving initialized advice"+i+".....");
            weave(subgraph,initializedAdviceDoc);
        }
        System.out.println("Integrate Finished$$$$");
		return integratedDoc;
	}
	
	/**
	 * Returns the parsed document, or null after printing the stack trace when reading fails;
	 * callers use the result without a null check, so a failed read shows up later as a
	 * NullPointerException when the root element is taken.
	 */
	public static Document FillWithFile(File file)
	{
		Document document = null;
		try {
			//read document with dom4j, without resolving external entities
			SAXReader xmlReader = new SAXReader();
			// If the parser does not recognise one of these feature names, setFeature throws, the
			// catch below handles it, and the method returns null exactly as for an unreadable
			// file.
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = xmlReader.read(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return document;
	}
	
	/**
	 * Fills pointcut from pointcutDoc in four stages: it checks that some diagram is stereotyped
	 * Pointcut, locates the joinpoint element, copies every node, edge and group together with
	 * their links, and turns each Model/Argument into a Parameter. It needs Extension/diagrams,
	 * Model/Joinpoint and the nested activity packagedElement to be present; when any of them is
	 * missing, the next call on it throws NullPointerException.
	 */
	private static void interpretPointcut()
	{
		boolean isPointcut = false;
		/**
		 * check whether it is a pointcut
		 *
		 */
	    Element pointcutRoot = pointcutDoc.getRootElement();
	    Element extension = pointcutRoot.element("Extension");
		Element diagrams = extension.element("diagrams");
		
		Iterator diagramsIter = diagrams.elementIterator();
		// The first diagram whose stereotype is Pointcut ends the search; diagrams with no
		// stereotype are reported and skipped, and a later diagram can still qualify.
		while(diagramsIter.hasNext())
		{
			Element diagram = (Element)diagramsIter.next();
			Element properties = diagram.element("properties");
			// Each diagram must have a properties child, otherwise the attribute lookup throws
			// NullPointerException.
			if(properties.attribute("stereotype")==null)
			{
				System.err.println("It's not a Pointcut file");
				continue;
			}
			String stereotype = properties.attribute("stereotype").getValue();
			if(stereotype.equals("Pointcut"))
			{
				isPointcut = true;
				break;
			}
		}
		if(!isPointcut) 
		{
			System.err.println("It's not a Pointcut file");
			// This ends the whole JVM, not just this call, and neither overload of Integrate gets
			// to return.
			System.exit(1);
		}
		
		pointcut = new Pointcut();
	    /**
	     *get the joinpoint element
	     *
	     */
	    Joinpoint joinpoint = new Joinpoint();
	    Element model = pointcutRoot.element("Model");
	    Element joinpointElement = model.element("Joinpoint");
	    // Both the joinpoint kind and its id come from the first attribute of Model/Joinpoint: its
	    // name picks the search below, and its value is the id. For example, an attribute named
	    // someFlow with value A_3 makes the code look for the edge whose id is A_3.
	    String joinpointType = joinpointElement.attribute(0).getName();
	    String joinpointID = joinpointElement.attribute(0).getValue();
	    System.out.println("Got: Joinpoint in pointcut model"+joinpointType+" = "+joinpointID);
	    joinpoint.setID(joinpointID);
	    // The activity that holds nodes, edges and groups sits one packagedElement below the
	    // model's top packagedElement; every document is navigated along this same path.
	    Element packagedElement = model.element("packagedElement").element("packagedElement");
	    //get the joinpoint element
	    if(joinpointType.endsWith("Flow"))
	    {
	    	// The search stops at the first edge whose id matches; if none matches, the
	    	// joinpoint's type and element are never set.
	    	List edges = packagedElement.elements("edge");
	    	for(int i=0;i<edges.size();i++)
		    {
			    Element edgeElement = (Element)edges.get(i);
			    String edgeID = edgeElement.attributeValue("id");
			    String edgeType = edgeElement.attributeValue("type");
			    if(edgeID.equals(joinpointID))
			    {
			    	joinpoint.setType(edgeType);
			    	joinpoint.setJoinpointElement(edgeElement);
			    	break;
			    }
		    }
	    }
	    else
	    {
	    	// Same search over nodes for joinpoints that are not flows; each node must have an id
	    	// attribute, since equals is called on it.
	    	List nodes = packagedElement.elements("node");
		    for(int i=0;i<nodes.size();i++)
		    {
			    Element nodeElement = (Element)nodes.get(i);
			    String nodeID = nodeElement.attributeValue("id");
			    String nodeType = nodeElement.attributeValue("type");
			    if(nodeID.equals(joinpointID))
			    {
			    	joinpoint.setType(nodeType);
			    	joinpoint.setJoinpointElement(nodeElement);
			    	break;
			    }
		    }
	    }
	    pointcut.setJoinpoint(joinpoint);
	    
	    /**
	     *get nodes and edges
	     *
	     */
	    List nodes = packagedElement.elements("node"); 
	    List edges = packagedElement.elements("edge"); 
	    List groups = packagedElement.elements("packagedElement");
	    // Each node is copied with its id, name and type, the idrefs of its incoming and outgoing
	    // edges, and the ids of the groups that list it.
	    for(int i=0;i<nodes.size();i++)
	    {
		    Node node = new Node();
		    Element nodeElement = (Element)nodes.get(i);
		    String nodeID = nodeElement.attributeValue("id");
		    String nodeName = nodeElement.attributeValue("name");
		    String nodeType = nodeElement.attributeValue("type");
		    node.setID(nodeID);
		    node.setNode(nodeElement);
		    node.setName(nodeName);
		    node.setType(nodeType);
		    
		    // The incoming and outgoing children hold only an idref to an edge id; they are stored
		    // as strings and not resolved here.
		    List edgesIncoming = nodeElement.elements("incoming");
		    
		    for(int j=0;j<edgesIncoming.size();j++)
		    {
		    	Element edgeRefElement = (Element)edgesIncoming.get(j);
		    	String edgeRef = edgeRefElement.attributeValue("idref");
		    	node.getEdgesIncoming().add(edgeRef);
		    }
		    List edgesOutgoing = nodeElement.elements("outgoing");
		    
		    for(int j=0;j<edgesOutgoing.size();j++)
		    {
		    	Element edgeRefElement = (Element)edgesOutgoing.get(j);
		    	String edgeRef = edgeRefElement.attributeValue("idref");
		    	node.getEdgesOutgoing().add(edgeRef);
		    }
		    // Group membership is found by scanning every group's node references for this node's
		    // id, so a group that lists the node twice adds its id twice.
		    for(int j=0;j<groups.size();j++)
		    {
		    	Element groupElement = (Element)groups.get(j);
		    	String groupID = groupElement.attributeValue("id");
		    	List nodesBelong = groupElement.elements("node");
		    	for(int k=0;k<nodesBelong.size();k++)
		    	{
		    		Element nodeBelongElement = (Element)nodesBelong.get(k);
		    		String nodeRef = nodeBelongElement.attributeValue("idref");
		    		if(nodeRef.equals(nodeID))
		    		{
		    			node.getGroupsBelong().add(groupID);
		    		}
		    	}
		    }
		    pointcut.getNodes().add(node);
	    }
	    
	    // Edges keep their source and target as unresolved id strings.
	    for(int i=0;i<edges.size();i++)
	    {
		    Edge edge = new Edge();
		    Element edgeElement = (Element)edges.get(i);
		    String edgeID = edgeElement.attributeValue("id");
		    String edgeName = edgeElement.attributeValue("name");
		    String edgeType = edgeElement.attributeValue("type");
		    edge.setID(edgeID);
		    edge.setEdge(edgeElement);
		    edge.setName(edgeName);
		    edge.setType(edgeType);
		    
		    String sourceRef = edgeElement.attributeValue("source");
		    String targetRef = edgeElement.attributeValue("target");
		    edge.setSourceRef(sourceRef);
		    edge.setTargetRef(targetRef);
		    pointcut.getEdges().add(edge);
		    
	    }
	    // Groups are nested by reference: group G belongs to G2 when G2 has a packagedElement
	    // child whose idref equals G's id, and each such parent is recorded in G's groupsBelong.
	    for(int i=0;i<groups.size();i++)
	    {
		    Group group = new Group();
		    Element groupElement = (Element)groups.get(i);
		    String groupID = groupElement.attributeValue("id");
		    String groupName = groupElement.attributeValue("name");
		    String groupType = groupElement.attributeValue("type");
		    group.setID(groupID);
		    group.setGroup(groupElement);
		    group.setName(groupName);
		    group.setType(groupType);
		    for(int j=0;j<groups.size();j++)
		    {
		    	Element groupElement2 = (Element)groups.get(j);
		    	String groupID2 = groupElement2.attributeValue("id");
			    List groupsBelong = groupElement2.elements("packagedElement");
			    
			    for(int k=0;k<groupsBelong.size();k++)
			    {
			    	Element groupBelongElement = (Element)groupsBelong.get(k);
			    	String groupRef = groupBelongElement.attributeValue("idref");
			    	if(groupRef.equals(groupID))
			    	{
			    		group.getGroupsBelong().add(groupID2);
			    	}
			    }
		    }
		    
		    pointcut.getGroups().add(group);
	    }
	    /**
	     *get parameters
	     *
	     */
	    List arguments = pointcutRoot.element("Model").elements("Argument");
	    // Each Argument names, through base_ActivityPartition, an Extension entry or an Extension
	    // link; an argument found in neither is skipped without a message.
	    for(int i=0;i<arguments.size();i++)
	    {
		    Element argument = (Element)arguments.get(i);
		    String argumentID = argument.attributeValue("base_ActivityPartition");
		    Element argumentElement;
		    // Element entries are tried before links, so when both carry the same idref, the
		    // element entry is used.
		    if((argumentElement = FindElementFromExtension(argumentID, pointcutRoot.element("Extension")))!=null)
		    {
			    Parameter parameter = ProcessParameter(argumentElement, packagedElement);
			    pointcut.getParameters().add(parameter);
		    }
		    else if((argumentElement = FindLinkFromExtension(argumentID, pointcutRoot.element("Extension")))!=null)
		    {
			    Parameter parameter = ProcessParameter(argumentElement, packagedElement);
			    pointcut.getParameters().add(parameter);
		    }
	    }
	    System.out.println("Pointcut file interpreated successfully with "+pointcut.getParameters().size()+" parameters");
	}
	
	/**
	 * Builds a Parameter from an Extension entry: its idref is resolved to a model node, then an
	 * edge, then a group. The actual name is that model element's name, and the formal name is the
	 * text after the last ":=" in the entry's documentation; for example, documentation
	 * "p:=Customer" gives formal name Customer. When the idref matches nothing, parameterElement
	 * is null and reading its name throws NullPointerException.
	 */
	private static Parameter ProcessParameter(Element argumentElement,Element packagedElement)
	{
		String actualPara,formalPara;
		Element parameterElement;
		Parameter parameter = new Parameter();
		if((parameterElement=FindNodeByRef(argumentElement.attributeValue("idref"), packagedElement))==null)
	    {
	    	if((parameterElement=FindEdgeByRef(argumentElement.attributeValue("idref"), packagedElement))==null)
		    {
		    	parameterElement = FindGroupByID(argumentElement.attributeValue("idref"), packagedElement);
		    }
	    }
		
		actualPara = parameterElement.attributeValue("name");
		formalPara = argumentElement.element("properties").attributeValue("documentation");
		// With no ":=" in the documentation, lastIndexOf returns -1, so substring starts at 1 and
		// only the first character is removed.
		formalPara = formalPara.substring(formalPara.lastIndexOf(":=")+2);
		parameter.setFormalPara(formalPara);
	    parameter.setActualPara(actualPara);
	    parameter.setElement(parameterElement);
	    return parameter;
	}
	
	/**
	 * Tests every direct edge or node of the primary activity against the pointcut's joinpoint
	 * element. A new SubGraph is made for each candidate and kept only when the comparison
	 * succeeds, so the pairs recorded while a failed candidate was being compared are dropped with
	 * it.
	 */
	private static void findJoinpoints()
	{
		//primaryRoot
	    Element primaryRoot = primaryDoc.getRootElement();
		//get the Model
		Element model =  primaryRoot.element("Model");
		Element packagedElement = model.element("packagedElement").element("packagedElement");
		Joinpoint joinpoint = pointcut.getJoinpoint();
		
		/**
		 *for edge
		 *
		 */
		if(joinpoint.getType().endsWith("Flow"))
		{
			// The choice here uses the type attribute of the joinpoint element that
			// interpretPointcut found, while interpretPointcut itself chose between edges and
			// nodes by the joinpoint attribute's name.
			List edges =  packagedElement.elements("edge");
			for(int i=0;i<edges.size();i++)
			{
			    SubGraph subGraph = new SubGraph();
			    Element edgeElement =(Element)edges.get(i);
			    boolean result = compare2Edges(joinpoint.getJoinpointElement(), pointcutDoc, edgeElement, primaryDoc, subGraph);
			    if(result)
			    {
			    	subGraph.setJoinpointElement(edgeElement);
			    	subGraphs.add(subGraph);
			    	System.out.println("Found joinpoints in primary model: "+edgeElement.getName()+": "+edgeElement.attributeValue("name")+"!!!!!");
			    }
			}
		}
		else
		{
			List nodes =  packagedElement.elements("node");
			for(int i=0;i<nodes.size();i++)
			{
				SubGraph subGraph = new SubGraph();
			    Element nodeElement =(Element)nodes.get(i);
			    // Direction 0 makes the comparison check both the predecessors and the successors
			    // of the candidate node.
			    boolean result = compare2Nodes(joinpoint.getJoinpointElement(), pointcutDoc, nodeElement, primaryDoc, 0,subGraph);
			    if(result)
			    {
			    	subGraph.setJoinpointElement(nodeElement);
			    	subGraphs.add(subGraph);
			    	System.out.println("Found joinpoints in primary model: "+nodeElement.getName()+": "+nodeElement.attributeValue("name")+"!!!!!");
			    }
			}
		}
	}
	
	/**
	 * Decides whether primary node node2 matches pattern node node1 and records every matched pair
	 * in subGraph. A null type or name on the pattern node matches anything, and a name is matched
	 * as a pattern through compare. A direction of 0 or below checks predecessors and 0 or above
	 * checks successors; recursive calls pass -1 or 1, so each branch keeps moving in one
	 * direction along the chain. Group membership is checked last, and the node pair is added only
	 * when every check passes; pairs added by successful recursive calls stay in subGraph even if
	 * a later check here fails.
	 */
	private static boolean compare2Nodes(Element node1, Document doc1, Element node2, Document doc2, int direction,SubGraph subGraph)
	{
		System.out.println("Comparing "+node1.attributeValue("name")+" with "+node2.attributeValue("name"));
		//node1
		String nodeID1 = node1.attributeValue("id");
		String nodeName1 = node1.attributeValue("name");
		String nodeType1 = node1.attributeValue("type");
		
		//node2
		String nodeID2 = node2.attributeValue("id");
		String nodeName2 = node2.attributeValue("name");
		String nodeType2 = node2.attributeValue("type");
		
		// For example, a pattern type of null accepts any node, while a non-null pattern type must
		// equal the primary type exactly.
		if((nodeType1 != null) && (!nodeType1.equals(nodeType2)))
		{
			System.out.println("Type not match");
			return false;
		}
		// The pattern may use "*" and "||", so "Check*" matches a primary node named CheckStock.
		if((nodeName1 != null) && (!compare(nodeName1, nodeName2)))
		{
			System.out.println("Name not match");
			return false;
		}
		
		//Document1
		Element root1 = doc1.getRootElement();
		Element model1 = root1.element("Model");
		Element packagedElement1 = model1.element("packagedElement").element("packagedElement");
		List edges1 = packagedElement1.elements("edge"); 
	    List nodes1 = packagedElement1.elements("node");
		
		//Document2
		Element root2 = doc2.getRootElement();
		Element model2 = root2.element("Model");
		Element packagedElement2 = model2.element("packagedElement").element("packagedElement");
		List edges2 = packagedElement2.elements("edge"); 
	    List nodes2 = packagedElement2.elements("node");
	    
	    //find edges(incoming/outgoing)
		if(direction<=0)
		{
			// Each incoming edge of the pattern node needs at least one incoming edge of the
			// primary node whose source node matches recursively; one primary edge may satisfy
			// several pattern edges.
			List edgesIncoming1 = node1.elements("incoming");
			List edgesIncoming2 = node2.elements("incoming");
			for(int i=0;i<edgesIncoming1.size();i++)
			{
				Element edgeIncoming1 = null;
				Element edgeRefElement1 = (Element)edgesIncoming1.get(i);
				String edgeRef1 = edgeRefElement1.attributeValue("idref");
				// When the idref names no edge, edgeIncoming1 stays null and reading its source on
				// the next line throws NullPointerException.
				for(int j=0;j<edges1.size();j++)
				{
					Element edgeElement = (Element)edges1.get(j);
					String edgeID = edgeElement.attributeValue("id");
					if(edgeID.equals(edgeRef1))
					{
						edgeIncoming1 = edgeElement;
						break;
					}
				}
				//find source
				String sourceRef1 = edgeIncoming1.attributeValue("source");
				Element source1 = null;
				for(int j=0;j<nodes1.size();j++)
				{
					Element nodeElement = (Element)nodes1.get(j);
					String nodeID = nodeElement.attributeValue("id");
					if(nodeID.equals(sourceRef1))
					{
						source1 = nodeElement;
					}
				}
				boolean found = false;
				for(int j=0;j<edgesIncoming2.size();j++)
				{
					Element edgeIncoming2 = null;
					Element edgeRefElement2 = (Element)edgesIncoming2.get(j);
					String edgeRef2 = edgeRefElement2.attributeValue("idref");
					for(int k=0;k<edges2.size();k++)
					{
						Element edgeElement = (Element)edges2.get(k);
						String edgeID = edgeElement.attributeValue("id");
						if(edgeID.equals(edgeRef2))
						{
							edgeIncoming2 = edgeElement;
							break;
						}
					}
					//find source
					Element source2 = null;
					String sourceRef2 = edgeIncoming2.attributeValue("source");
					for(int k=0;k<nodes2.size();k++)
					{
						Element nodeElement = (Element)nodes2.get(k);
						String nodeID = nodeElement.attributeValue("id");
						if(nodeID.equals(sourceRef2))
						{
							source2 = nodeElement;
						}
					}
					// A primary edge whose source id names no node is skipped, and the search
					// moves on to the next incoming edge.
					if(source2!=null && compare2Nodes(source1, doc1, source2, doc2, -1,subGraph))
					{
						found = true;
						break;
					}
				
				}
				if(!found)
				{
					System.out.print("no equal source node found");
					return false;
				}
			
			}
		}
		// Mirror of the incoming check: each outgoing edge of the pattern node needs some outgoing
		// edge of the primary node whose target matches, compared with direction 1.
		if(direction>=0)
		{
		    List edgesOutgoing1 = node1.elements("outgoing");
			List edgesOutgoing2 = node2.elements("outgoing");
			for(int i=0;i<edgesOutgoing1.size();i++)
			{
				Element edgeOutgoing1 = null;
				Element edgeRefElement1 = (Element)edgesOutgoing1.get(i);
				String edgeRef1 = edgeRefElement1.attributeValue("idref");
				for(int j=0;j<edges1.size();j++)
				{
					Element edgeElement = (Element)edges1.get(j);
					String edgeID = edgeElement.attributeValue("id");
					if(edgeID.equals(edgeRef1))
					{
						edgeOutgoing1 = edgeElement;
						break;
					}
				}
				//find target
				String targetRef1 = edgeOutgoing1.attributeValue("target");
				Element target1 = null;
				for(int j=0;j<nodes1.size();j++)
				{
					Element nodeElement = (Element)nodes1.get(j);
					String nodeID = nodeElement.attributeValue("id");
					if(nodeID.equals(targetRef1))
					{
						target1 = nodeElement;
					}
				}
				boolean found = false;
				for(int j=0;j<edgesOutgoing2.size();j++)
				{
					Element edgeOutgoing2 = null;
					Element edgeRefElement2 = (Element)edgesOutgoing2.get(j);
					String edgeRef2 = edgeRefElement2.attributeValue("idref");
					for(int k=0;k<edges2.size();k++)
					{
						Element edgeElement = (Element)edges2.get(k);
						String edgeID = edgeElement.attributeValue("id");
						if(edgeID.equals(edgeRef2))
						{
							edgeOutgoing2 = edgeElement;
							break;
						}
					}
					//find target
					Element target2 = null;
					String targetRef2 = edgeOutgoing2.attributeValue("target");
					for(int k=0;k<nodes2.size();k++)
					{
						Element nodeElement = (Element)nodes2.get(k);
						String nodeID = nodeElement.attributeValue("id");
						if(nodeID.equals(targetRef2))
						{
							target2 = nodeElement;
						}
					}
					if(target2!=null && compare2Nodes(target1, doc1, target2, doc2, 1,subGraph))
					{
						found = true;
						break;
					}
				}
				if(!found)
				{
					System.out.println("no equal target node found");
					return false;
				}
			}
		}
		// For each pattern group that lists node1, some primary group that lists node2 must match
		// by type and name; pattern groups that do not list node1 place no condition.
		List groups1 = packagedElement1.elements("packagedElement");
		List groups2 = packagedElement2.elements("packagedElement");
		for(int j=0;j<groups1.size();j++)
		{
			Element groupBelong1 = null;
			Element groupElement1 = (Element)groups1.get(j);
			String groupID1 = groupElement1.attributeValue("id");
		    List nodesBelong1 = groupElement1.elements("node");
		    for(int k=0;k<nodesBelong1.size();k++)
		    {
		    	Element nodeElement = (Element)nodesBelong1.get(k);
		    	String nodeRef = nodeElement.attributeValue("idref");
		    	if(nodeRef.equals(nodeID1))
		    	{
		    		boolean found = false;
		    		groupBelong1 = groupElement1;
		    		System.out.println("***Group1: "+groupBelong1.attributeValue("name"));
		    		for(int i=0;i<groups2.size();i++)
		    		{
		    			Element groupElement2 = (Element)groups2.get(i);
		    			List nodesBelong2= groupElement2.elements("node");
		    			for(int w=0;w<nodesBelong2.size();w++)
		    			{
		    				Element nodeElement2 = (Element)nodesBelong2.get(w);
		    				String nodeRef2 = nodeElement2.attributeValue("idref");
		    				if(nodeRef2.equals(nodeID2))
		    				{
		    					// compare2Groups records a pair on every success, so the same
		    					// group pair can be added once for each node that is compared.
		    					if(compare2Groups(groupBelong1, groupElement2, subGraph))
		    					{
		    						found = true;
		    						break;
		    					}
		    				}
		    				if(found)
		    				{
		    					break;
		    				}
		    				
		    			}
		    			if(found)
		    			{
		    				break;
		    			}
						
		    		}
		    		if(!found)
		    		{
		    			System.out.println("no equal group found");
		    			return false;
		    		}
		    	}
		    }
			
		}
		// Reached only when the type, name, neighbour and group checks have all passed.
		MappingElement me = new MappingElement();
		me.setPointcutElement(node1);
		me.setPrimaryElement(node2);
		subGraph.getNodePairs().add(me);
	    return true;
	}
	
	/**
	 * Matches a pattern group against a primary group and records the pair on success. Unlike
	 * nodes, the pattern type is not optional: it must equal the primary type exactly, and a
	 * missing pattern type throws NullPointerException.
	 */
	private static boolean compare2Groups(Element group1, Element group2, SubGraph subGraph)
	{
		//group1
		String groupName1 = group1.attributeValue("name");
		String groupType1 = group1.attributeValue("type");
		
		//group2
		String groupName2 = group2.attributeValue("name");
		String groupType2 = group2.attributeValue("type");
		
		// For example, group types that differ only in letter case do not match.
		if(!groupType1.equals(groupType2))
			return false;
		if(!compare(groupName1, groupName2))
			return false;
		
		MappingElement me = new MappingElement();
		me.setPointcutElement(group1);
		me.setPrimaryElement(group2);
		subGraph.getGroupPairs().add(me);
		return true;
	}
	
	/**
	 * Matches a primary edge against the pattern edge: the types must be equal, both endpoints
	 * must be resolved in their own documents, the source must match upstream (direction -1) and
	 * the target downstream (direction 1). The edge pair is recorded only when both endpoints
	 * match, but node pairs recorded during a successful source check remain even when the target
	 * check then fails.
	 */
	private static boolean compare2Edges(Element edge1, Document doc1, Element edge2, Document doc2, SubGraph subGraph)
	{
		System.out.println("Comparing "+edge1.attributeValue("id")+" with "+edge2.attributeValue("id"));
		//edge1
		String edgeType1 = edge1.attributeValue("type");
		String sourceRef1 = edge1.attributeValue("source");
		String targetRef1 = edge1.attributeValue("target");
		
		//edge2
		String edgeType2 = edge2.attributeValue("type");
		String sourceRef2 = edge2.attributeValue("source");
		String targetRef2 = edge2.attributeValue("target");
		
		// The pattern edge must have a type attribute, since equals is called on it.
		if(!edgeType1.equals(edgeType2))
			return false;
		
		Element source1 = null, target1 = null, source2 = null, target2 = null;
		//Document1
		Element root1 = doc1.getRootElement();
		Element model1 = root1.element("Model");
		Element packagedElement1 = model1.element("packagedElement").element("packagedElement");
	    List nodes1 = packagedElement1.elements("node");
	    // Because of the else-if, an edge whose source and target are the same node sets only the
	    // source, so its target stays null and the edge never matches.
	    for(int i=0;i<nodes1.size();i++)
	    {
	    	Element nodeElement = (Element)nodes1.get(i);
	    	String nodeID = nodeElement.attributeValue("id");
	    	if(nodeID.equals(sourceRef1))
	    	{
	    		source1 = nodeElement;
	    	}
	    	else if(nodeID.equals(targetRef1))
	    	{
	    		target1 = nodeElement;
	    	}
	    }
		//Document2
		Element root2 = doc2.getRootElement();
		Element model2 = root2.element("Model");
		Element packagedElement2 = model2.element("packagedElement").element("packagedElement");
	    List nodes2 = packagedElement2.elements("node");
	    for(int i=0;i<nodes2.size();i++)
	    {
	    	Element nodeElement = (Element)nodes2.get(i);
	    	String nodeID = nodeElement.attributeValue("id");
	    	if(nodeID.equals(sourceRef2))
	    	{
	    		source2 = nodeElement;
	    	}
	    	else if(nodeID.equals(targetRef2))
	    	{
	    		target2 = nodeElement;
	    	}
	    }
	    //comparing source and target
	    if(source1==null || source2==null)
	    	return false;
	    // A dangling source or target reference in either document rejects the edge rather than
	    // throwing.
	    if(target1==null || target2==null)
	    	return false;
	    // With the short-circuit, the target is compared only after the source has matched.
	    if(compare2Nodes(source1, doc1, source2, doc2, -1,subGraph) && compare2Nodes(target1, doc1, target2, doc2, 1,subGraph))
	    {
	    	MappingElement me = new MappingElement();
			me.setPointcutElement(edge1);
			me.setPrimaryElement(edge2);
			subGraph.getEdgePairs().add(me);
	    }
	    else
	    	return false;
		return true;
	}
	
	/**
	 * Builds the advice copy for one joinpoint. It works on a clone so that adviceDoc stays
	 * unchanged as the template for the next joinpoint. A missing Advice stereotype only prints a
	 * warning, whereas a missing Pointcut stereotype ends the program.
	 */
	private static Document initializeAdvice(SubGraph subgraph)
	{
		boolean isAdvice = false;
		Document initializeAdviceDoc = (Document)adviceDoc.clone();
		
		Element initializeAdviceRoot = initializeAdviceDoc.getRootElement();
	    Element extension = initializeAdviceRoot.element("Extension");
		Element diagrams = extension.element("diagrams");
		
		Iterator diagramsIter = diagrams.elementIterator();
		while(diagramsIter.hasNext())
		{
			Element diagram = (Element)diagramsIter.next();
			Element properties = diagram.element("properties");
			if(properties.attribute("stereotype")==null)
			{
				System.err.println("No stereo Type of Advice");
				continue;
			}
			String stereotype = properties.attribute("stereotype").getValue();
			if(stereotype.equals("Advice"))
			{
				isAdvice = true;
				break;
			}
		}
		if(!isAdvice) 
			System.err.println("It's not a Advice file");
		
		
		/**
		 *get parameters initialized
		 *
		 */
	    List arguments = initializeAdviceRoot.element("Model").elements("Parameter");
	    // Each Model/Parameter points through base_ActivityPartition to an advice node, edge or
	    // group, tried in that order, and the element found has its name replaced by
	    // InitializeParameter.
	    for(int i=0;i<arguments.size();i++)
	    {
		    Element argument = (Element)arguments.get(i);
		    String argumentID = argument.attributeValue("base_ActivityPartition");
		    Element argumentElement;
		    Element model = initializeAdviceRoot.element("Model");
		    Element packagedElement = model.element("packagedElement").element("packagedElement");
		    
		    if((argumentElement = FindNodeByRef(argumentID, packagedElement))!=null)
		    {
		    	InitializeParameter(argumentElement, subgraph);
		    }
		    else if((argumentElement = FindEdgeByRef(argumentID, packagedElement))!=null)
		    {
		    	InitializeParameter(argumentElement, subgraph);
		    }
		    else if((argumentElement = FindGroupByID(argumentID, packagedElement))!=null)
		    {
		    	InitializeParameter(argumentElement, subgraph);
		    }
	    }
	    // the parameters refer to the advice's own ids, so these are shifted only now
		IDAdd(initializeAdviceDoc);
	    
		return initializeAdviceDoc;
	}
	
	/**
	 * Shifts every model id of the advice copy, and every reference to one, by adding count to the
	 * hex number after the last underscore while keeping the prefix. For example, N_1A with count
	 * 1 becomes 26 + 1 = 27, which is "1b" and then N_1B; N_FF with count 2 becomes N_101. Ids and
	 * the references that point to them are shifted by the same amount, so the copy's links still
	 * agree with each other. The Extension section follows through ExtensionIDAdd, and count is
	 * raised last.
	 */
	private static void IDAdd(Document doc)
	{
		Element root = doc.getRootElement();
		Element model = root.element("Model");
		Element packagedElement = model.element("packagedElement").element("packagedElement");
		// The Entry and Exit markers are shifted along with the nodes so that weave can still
		// match them against the shifted node ids.
		Entry = root.element("Model").element("Entry");
		String EntryID = Entry.attributeValue("base_Action");  
		// When the id has no underscore, the prefix is empty and the whole id is parsed as hex; a
		// suffix that is not hex throws NumberFormatException.
		String EntryIDFore = EntryID.substring(0,EntryID.lastIndexOf("_")+1);
		EntryID = EntryID.substring(EntryID.lastIndexOf("_")+1);
		long temp = Long.parseLong(EntryID, 16);
		temp = temp+count;
		String tempAdd = Long.toHexString(temp);
		// Long.toHexString gives lowercase digits, so the result is upper-cased to keep the
		// shifted ids in uppercase hex.
		tempAdd = tempAdd.toUpperCase();
		Entry.setAttributeValue("base_Action", EntryIDFore+tempAdd);
		
		Exit = root.element("Model").element("Exit");
		String ExitID = Exit.attributeValue("base_Action");  
		String ExitIDFore = ExitID.substring(0,ExitID.lastIndexOf("_")+1);
		ExitID = ExitID.substring(ExitID.lastIndexOf("_")+1);
		temp = Long.parseLong(ExitID, 16);
		temp = temp+count;
		tempAdd = Long.toHexString(temp);
		tempAdd = tempAdd.toUpperCase();
		Exit.setAttributeValue("base_Action", ExitIDFore+tempAdd);
		
		List nodes =  packagedElement.elements("node");
		for(int i=0;i<nodes.size();i++)
		{
		    Element nodeElement =(Element)nodes.get(i);
		    String nodeID = nodeElement.attributeValue("id");  
		    String nodeIDFore = nodeID.substring(0,nodeID.lastIndexOf("_")+1);
		    nodeID = nodeID.substring(nodeID.lastIndexOf("_")+1);
		    temp = Long.parseLong(nodeID, 16);
		    temp = temp+count;
		    tempAdd = Long.toHexString(temp);
		    tempAdd = tempAdd.toUpperCase();
			nodeElement.setAttributeValue("id", nodeIDFore+tempAdd);
			List edgesIncoming = nodeElement.elements("incoming");
			for(int j=0;j<edgesIncoming.size();j++)
			{
				Element edgeIncoming = (Element)edgesIncoming.get(j);
				String edgeIncomingID = edgeIncoming.attributeValue("idref");
				String edgeIncomingIDFore = edgeIncomingID.substring(0,edgeIncomingID.lastIndexOf("_")+1);
				edgeIncomingID = edgeIncomingID.substring(edgeIncomingID.lastIndexOf("_")+1);
			    temp = Long.parseLong(edgeIncomingID, 16);
			    temp = temp+count;
			    tempAdd = Long.toHexString(temp);
			    tempAdd = tempAdd.toUpperCase();
				edgeIncoming.setAttributeValue("idref", edgeIncomingIDFore+tempAdd);
			}
			List edgesOutgoing = nodeElement.elements("outgoing");
			for(int j=0;j<edgesOutgoing.size();j++)
			{
				Element edgeOutgoing = (Element)edgesOutgoing.get(j);
				String edgeOutgoingID = edgeOutgoing.attributeValue("idref");  
				String edgeOutgoingFore = edgeOutgoingID.substring(0,edgeOutgoingID.lastIndexOf("_")+1);
				edgeOutgoingID = edgeOutgoingID.substring(edgeOutgoingID.lastIndexOf("_")+1);
			    temp = Long.parseLong(edgeOutgoingID, 16);
			    temp = temp+count;
			    tempAdd = Long.toHexString(temp);
			    tempAdd = tempAdd.toUpperCase();
				edgeOutgoing.setAttributeValue("idref", edgeOutgoingFore+tempAdd);
			}
		}
		List edges =  packagedElement.elements("edge");
		for(int i=0;i<edges.size();i++)
		{
			Element edgeElement =(Element)edges.get(i);
			String edgeID = edgeElement.attributeValue("id");  
		    String edgeIDFore = edgeID.substring(0,edgeID.lastIndexOf("_")+1);
		    edgeID = edgeID.substring(edgeID.lastIndexOf("_")+1);
		    temp = Long.parseLong(edgeID, 16);
		    temp = temp+count;
		    tempAdd = Long.toHexString(temp);
		    tempAdd = tempAdd.toUpperCase();
		    edgeElement.setAttributeValue("id", edgeIDFore+tempAdd);
		    // Source and target are optional on an edge and are shifted only when they are
		    // present.
		    if(edgeElement.attribute("source")!= null)
		    {
		    	String sourceRef = edgeElement.attributeValue("source");
		    	String sourceRefFore = sourceRef.substring(0,sourceRef.lastIndexOf("_")+1);
		    	sourceRef = sourceRef.substring(sourceRef.lastIndexOf("_")+1);
			    temp = Long.parseLong(sourceRef, 16);
			    temp = temp+count;
			    tempAdd = Long.toHexString(temp);
			    tempAdd = tempAdd.toUpperCase();
				edgeElement.setAttributeValue("source", sourceRefFore+tempAdd);
		    }
		    if(edgeElement.attribute("target")!= null)
		    {
		    	String targetRef = edgeElement.attributeValue("target");
		    	String targetRefFore = targetRef.substring(0,targetRef.lastIndexOf("_")+1);
		    	targetRef = targetRef.substring(targetRef.lastIndexOf("_")+1);
			    temp = Long.parseLong(targetRef, 16);
			    temp = temp+count;
			    tempAdd = Long.toHexString(temp);
			    tempAdd = tempAdd.toUpperCase();
				edgeElement.setAttributeValue("target", targetRefFore+tempAdd);
		    }
		    
		}
		// Only the node references inside groups are shifted; the groups' own id attributes keep
		// their values.
		List groups = packagedElement.elements("packagedElement");
		for(int i=0;i<groups.size();i++)
		{
			Element groupElement = (Element)groups.get(i);
			List nodesBelong = groupElement.elements("node");
			for(int k=0;k<nodesBelong.size();k++)
			{
				Element nodeElement = (Element)nodesBelong.get(k);
				String nodeRef = nodeElement.attributeValue("idref");
				String nodeRefFore = nodeRef.substring(0,nodeRef.lastIndexOf("_")+1);
		    	nodeRef = nodeRef.substring(nodeRef.lastIndexOf("_")+1);
			    temp = Long.parseLong(nodeRef, 16);
			    temp = temp+count;
			    tempAdd = Long.toHexString(temp);
			    tempAdd = tempAdd.toUpperCase();
				nodeElement.setAttributeValue("idref", nodeRefFore+tempAdd);
			}
		}
		ExtensionIDAdd(doc);
		// count is raised only after the whole document, including its Extension section, has been
		// processed, so every id in one copy gets the same offset.
		count = count+1;
	}
	
	/**
	 * Applies the same hex shift to the Extension section of the advice copy: entries of the five
	 * node-like types with their ControlFlow and ObjectFlow links (id, start, end) and their
	 * owner; every connector's idref, source and target; and the subject of each element in the
	 * first diagram. Entries of any other type are left unchanged.
	 */
	private static void ExtensionIDAdd(Document doc)
	{
		Element root = doc.getRootElement();
		Element extension = root.element("Extension");
		List elements = extension.element("elements").elements("element");
		for(int i=0;i<elements.size();i++)
		{
			Element element = (Element)elements.get(i);
			String elementType = element.attributeValue("type");
			if(elementType.equals("uml:Decision")||elementType.equals("uml:Action")||elementType.equals("uml:StateNode")||elementType.equals("uml:Synchronization")||elementType.equals("uml:Event"))
			{
				String elementRef = element.attributeValue("idref");
				String elementRefFore = elementRef.substring(0,elementRef.lastIndexOf("_")+1);
		    	elementRef = elementRef.substring(elementRef.lastIndexOf("_")+1);
		    	long temp = Long.parseLong(elementRef, 16);
		    	temp = temp+count;
		    	String tempAdd = Long.toHexString(temp);
		    	tempAdd = tempAdd.toUpperCase();
		    	element.setAttributeValue("idref", elementRefFore + tempAdd);
		    	
		    	Element links = element.element("links");
		    	// A missing links child leaves flows null, which skips both loops; the same
		    	// variable is then reused for the ObjectFlow list.
		    	List flows = null;
		    	if(links!=null)
		    		flows = links.elements("ControlFlow");
		    	for(int j=0;flows!=null&&j<flows.size();j++)
				{
		    		Element controlFlow = (Element)flows.get(j);
					String idRef = controlFlow.attributeValue("id");
			    	String idRefFore = idRef.substring(0,idRef.lastIndexOf("_")+1);
			    	idRef = idRef.substring(idRef.lastIndexOf("_")+1);
			    	temp = Long.parseLong(idRef, 16);
			    	temp = temp+count;
			    	tempAdd = Long.toHexString(temp);
			    	tempAdd = tempAdd.toUpperCase();
			    	controlFlow.setAttributeValue("id", idRefFore + tempAdd);
			    	
			    	String startRef = controlFlow.attributeValue("start");
			    	String startRefFore = startRef.substring(0,startRef.lastIndexOf("_")+1);
			    	startRef = startRef.substring(startRef.lastIndexOf("_")+1);
			    	temp = Long.parseLong(startRef, 16);
			    	temp = temp+count;
			    	tempAdd = Long.toHexString(temp);
			    	tempAdd = tempAdd.toUpperCase();
			    	controlFlow.setAttributeValue("start", startRefFore + tempAdd);
			    	
			    	String endRef = controlFlow.attributeValue("end");
			    	String endRefFore = endRef.substring(0,endRef.lastIndexOf("_")+1);
			    	endRef = endRef.substring(endRef.lastIndexOf("_")+1);
			    	temp = Long.parseLong(endRef, 16);
			    	temp = temp+count;
			    	tempAdd = Long.toHexString(temp);
			    	tempAdd = tempAdd.toUpperCase();
			    	controlFlow.setAttributeValue("end", endRefFore + tempAdd);
				}
		    	if(links!=null)
		    		flows = links.elements("ObjectFlow");
		    	for(int j=0;flows!=null&&j<flows.size();j++)
				{
		    		Element objectFlow = (Element)flows.get(j);
		    		String idRef = objectFlow.attributeValue("id");
			    	String idRefFore = idRef.substring(0,idRef.lastIndexOf("_")+1);
			    	idRef = idRef.substring(idRef.lastIndexOf("_")+1);
			    	temp = Long.parseLong(idRef, 16);
			    	temp = temp+count;
			    	tempAdd = Long.toHexString(temp);
			    	tempAdd = tempAdd.toUpperCase();
			    	objectFlow.setAttributeValue("id", idRefFore + tempAdd);
			    	
			    	String startRef = objectFlow.attributeValue("start");
			    	String startRefFore = startRef.substring(0,startRef.lastIndexOf("_")+1);
			    	startRef = startRef.substring(startRef.lastIndexOf("_")+1);
			    	temp = Long.parseLong(startRef, 16);
			    	temp = temp+count;
			    	tempAdd = Long.toHexString(temp);
			    	tempAdd = tempAdd.toUpperCase();
			    	objectFlow.setAttributeValue("start", startRefFore + tempAdd);
			    	
			    	String endRef = objectFlow.attributeValue("end");
			    	String endRefFore = endRef.substring(0,endRef.lastIndexOf("_")+1);
			    	endRef = endRef.substring(endRef.lastIndexOf("_")+1);
			    	temp = Long.parseLong(endRef, 16);
			    	temp = temp+count;
			    	tempAdd = Long.toHexString(temp);
			    	tempAdd = tempAdd.toUpperCase();
			    	objectFlow.setAttributeValue("end", endRefFore + tempAdd);
				}
		    	
		    	String ownerRef = element.attributeValue("owner");
		    	if(ownerRef!=null)
		    	{
		    		String ownerRefFore = ownerRef.substring(0,ownerRef.lastIndexOf("_")+1);
			    	ownerRef = ownerRef.substring(ownerRef.lastIndexOf("_")+1);
			    	temp = Long.parseLong(ownerRef, 16);
			    	temp = temp+count;
			    	tempAdd = Long.toHexString(temp);
			    	tempAdd = tempAdd.toUpperCase();
			    	element.setAttributeValue("owner", ownerRefFore + tempAdd);
		    	}
		    	
		    	
			}
		}
		// Each connector must have source and target children with an idref, since both are read
		// without a null check.
		List connectors = extension.element("connectors").elements("connector");
		for(int i=0;i<connectors.size();i++)
		{
			Element connector = (Element)connectors.get(i);
			String connectorRef = connector.attributeValue("idref");
			String connectorRefFore = connectorRef.substring(0,connectorRef.lastIndexOf("_")+1);
	    	connectorRef = connectorRef.substring(connectorRef.lastIndexOf("_")+1);
	    	long temp = Long.parseLong(connectorRef, 16);
	    	temp = temp+count;
	    	String tempAdd = Long.toHexString(temp);
	    	tempAdd = tempAdd.toUpperCase();
	    	connector.setAttributeValue("idref",connectorRefFore + tempAdd);

			Element source = connector.element("source");
			String sourceRef = source.attributeValue("idref");
			String sourceRefFore = sourceRef.substring(0,sourceRef.lastIndexOf("_")+1);
	    	sourceRef = sourceRef.substring(sourceRef.lastIndexOf("_")+1);
	    	temp = Long.parseLong(sourceRef, 16);
	    	temp = temp+count;
	    	tempAdd = Long.toHexString(temp);
	    	tempAdd = tempAdd.toUpperCase();
	    	source.setAttributeValue("idref",sourceRefFore + tempAdd);
			
			Element target = connector.element("target");
			String targetRef = target.attributeValue("idref");
			String targetRefFore = targetRef.substring(0,targetRef.lastIndexOf("_")+1);
	    	targetRef = targetRef.substring(targetRef.lastIndexOf("_")+1);
	    	temp = Long.parseLong(targetRef, 16);
	    	temp = temp+count;
	    	tempAdd = Long.toHexString(temp);
	    	tempAdd = tempAdd.toUpperCase();
	    	target.setAttributeValue("idref",targetRefFore + tempAdd);
		}
		// Only the first diagram under diagrams is shifted; elements of any other diagram keep
		// their original subjects.
		List diagramElements = extension.element("diagrams").element("diagram").element("elements").elements("element");
		for(int i=0;i<diagramElements.size();i++)
		{
			Element diagramElement = (Element)diagramElements.get(i);
			String subject = diagramElement.attributeValue("subject");
			if(subject!= null) 
			{
				String subjectFore = subject.substring(0,subject.lastIndexOf("_")+1);
		    	subject = subject.substring(subject.lastIndexOf("_")+1);
		    	long temp = Long.parseLong(subject, 16);
		    	temp = temp+count;
		    	String tempAdd = Long.toHexString(temp);
		    	tempAdd = tempAdd.toUpperCase();
		    	diagramElement.setAttributeValue("subject", subjectFore  + tempAdd);
			}
				
		}
	}
	
	/**
	 * Fills in one advice parameter. It looks for the pointcut Parameter whose formal name equals
	 * the element's current name, takes the primary element that this SubGraph matched to that
	 * parameter's pointcut element, and writes that element's name onto the advice element. For
	 * example, an advice node named Customer, with a pointcut parameter whose formal name is
	 * Customer and whose element matched a primary node named Client, is renamed Client.
	 */
	private static void InitializeParameter(Element element, SubGraph subgraph)
	{
		ArrayList parameters = pointcut.getParameters();
		String name = element.attributeValue("name");
		for(int i=0;i<parameters.size();i++)
		{
		
			Parameter parameter = (Parameter)parameters.get(i);
			String formalPara = parameter.getFormalPara();
			// The first parameter with that formal name wins; when none matches, a message is
			// printed and the element keeps its name.
			if(formalPara.equals(name))
			{
				Element pointcutElement = parameter.getElement();
				Element primaryElement = subgraph.getPrimaryElementByPointcutElement(pointcutElement);
				String actualPara = primaryElement.attributeValue("name");
				element.setAttributeValue("name", actualPara);
				System.out.println("Initialized parameter: "+formalPara+" by "+actualPara);
				return;
			}
		}
		System.err.println("No corresponding parameter found in pointcut doc");
	}
	
	/**
	 * Splices one prepared advice copy into integratedDoc. It reads the advice type, finds the
	 * entry and exit nodes with the edges attached to them, reconnects those edges to elements
	 * around the joinpoint, removes the entry and exit nodes and the replaced primary edge, and
	 * then merges the rest of the advice.
	 */
	private static void weave(SubGraph subgraph,Document initializedAdviceDoc)
	{
		Element joinpointElement = subgraph.getJoinpoint();
		String joinpointID = subgraph.getJoinpoint().attributeValue("id");
	    Element integratedRoot = integratedDoc.getRootElement();
		Element integratedModel = integratedRoot.element("Model");
		Element integratedPackagedElement = integratedModel.element("packagedElement").element("packagedElement");
		List integratedNodes = integratedPackagedElement.elements("node");
		List integratedEdges = integratedPackagedElement.elements("edge");
		Element entry = null;
		Element exit = null;
		Element outgoingOfEntry = null;
		Element incomingOfExit = null;
		String adviceType = null;
		
		Element initializedAdviceRoot = initializedAdviceDoc.getRootElement();
		// Rules are read from the model's top packagedElement rather than the inner activity. A
		// body ending in "type:=Before" gives "Before", and when several rules carry a type, the
		// last one read wins.
		List ownedRules = initializedAdviceRoot.element("Model").element("packagedElement").elements("ownedRule");
		for(int i=0;i<ownedRules.size();i++)
		{
			Element ownedRule = (Element)ownedRules.get(i);
			Element specification = ownedRule.element("specification");
			String body = specification.attributeValue("body");
			if(body.contains("type:="))
			{
				body = body.substring(body.lastIndexOf("type:="));
				if(body.startsWith("type"))
				{
					int pos = body.lastIndexOf(":=");
					adviceType = body.substring(pos+2);
				}
			}
		}
		// A missing type only prints a message; for a node joinpoint, adviceType.equals below then
		// throws NullPointerException.
		if(adviceType==null)
			System.err.println("Advice Type not found");
		
		Element initializedAdviceModel = initializedAdviceRoot.element("Model");
		Element initializedAdvicePackagedElement = initializedAdviceModel.element("packagedElement").element("packagedElement");
		List initializedAdviceNodes = initializedAdvicePackagedElement.elements("node");
		
		Entry = initializedAdviceRoot.element("Model").element("Entry");
		Exit = initializedAdviceRoot.element("Model").element("Exit");
		// The entry and exit nodes are the unnamed advice nodes whose ids equal the shifted
		// base_Action of Model/Entry and Model/Exit; the first outgoing edge of the entry and the
		// first incoming edge of the exit are the ones that get reconnected.
		for(int i=0;i<initializedAdviceNodes.size();i++)
		{
			Element nodeElement = (Element)initializedAdviceNodes.get(i);
			String nodeName = nodeElement.attributeValue("name");
			String nodeId = nodeElement.attributeValue("id");
			if(nodeName==null&&nodeId.equals(Entry.attributeValue("base_Action")))
		    {	
			    entry = nodeElement;
			    Element outgoingEdge = entry.element("outgoing");
			    String edgeRef = outgoingEdge.attributeValue("idref");
			    outgoingOfEntry = FindEdgeByRef(edgeRef, initializedAdvicePackagedElement);
			}
			else if(nodeName==null&&nodeId.equals(Exit.attributeValue("base_Action")))
			{
				exit = nodeElement;
				Element incomingEdge = exit.element("incoming");
				String edgeRef = incomingEdge.attributeValue("idref");
				incomingOfExit = FindEdgeByRef(edgeRef, initializedAdvicePackagedElement);
			}
		}
		if(entry == null || exit == null||outgoingOfEntry == null||incomingOfExit ==null)
		{
			System.err.print("entry or exit not found in advice");
		}
		
		// The element's tag name decides the kind: an edge joinpoint is replaced by the advice,
		// while a node joinpoint gets the advice before or after it.
		if(joinpointElement.getName().endsWith("edge"))
		{
			// The SubGraph element belongs to primaryDoc, so the same id is looked up in
			// integratedDoc to edit the clone's own elements.
			joinpointElement=FindEdgeByRef(joinpointID, integratedPackagedElement);
			String sourceID = joinpointElement.attributeValue("source");
			String targetID = joinpointElement.attributeValue("target");
			Element source = null;
			Element target = null;
			for(int i=0;i<integratedNodes.size();i++)
			{
				Element nodeElement = (Element)integratedNodes.get(i);
				String nodeID = nodeElement.attributeValue("id");
				if(nodeID.equals(sourceID))
					source = nodeElement;
				else if(nodeID.equals(targetID))
					target = nodeElement;
			}
			if(source==null||target==null)
			{
				System.err.print("Source or target is null");
			}
			// For example, with primary edge A→B as joinpoint and advice Entry→X→Exit, the advice
			// edges become A→X and X→B, the Entry and Exit nodes go away, and the original A→B
			// edge is removed, leaving A→X→B.
			changeSource(outgoingOfEntry, source);
			changeTarget(incomingOfExit, target);
			detachNode(entry, initializedAdvicePackagedElement);
			detachNode(exit, initializedAdvicePackagedElement);
			detachEdge(joinpointElement, integratedDoc);
			
		}
		else
		{
			joinpointElement = FindNodeByRef(joinpointID, integratedPackagedElement);
			// Before advice is placed between the joinpoint and its predecessor: A→J becomes
			// A→advice→J, and the old A→J edge is removed.
			if(adviceType.equals("Before"))
			{
				List incomingEdges = joinpointElement.elements("incoming");
				Element incomingEdge = null;
				Element sourceOfIncomingEdge = null;
				// Each pass overwrites incomingEdge and its source, so when the joinpoint has
				// several incoming edges, only the last one is replaced.
				for(int i=0;i<incomingEdges.size();i++)
				{
					Element edgeRefElement = (Element)incomingEdges.get(i);
					String edgeRef = edgeRefElement.attributeValue("idref");
					for(int j=0;j<integratedEdges.size();j++)
					{
						Element edgeElement = (Element)integratedEdges.get(j);
						String edgeID = edgeElement.attributeValue("id");
						if(edgeID.equals(edgeRef))
						{
							incomingEdge = edgeElement;
							break;
						}
					}
					// After the messages, execution continues, and reading the source of the null
					// edge on the next line throws NullPointerException.
					if(incomingEdge == null)
					{
						System.err.println(joinpointElement.attributeValue("id")+" "+"incomingEdge of joinpoint could't find");
						
						System.err.println(edgeRefElement.attributeValue("idref"));
						System.err.println(edgeRefElement.attribute(0).getName());
						System.err.println(edgeRefElement.attribute(0).getValue());
					}
					String sourceID = incomingEdge.attributeValue("source");
					for(int j=0;j<integratedNodes.size();j++)
					{
						Element nodeElement = (Element)integratedNodes.get(j);
						String nodeID = nodeElement.attributeValue("id");
						if(nodeID.equals(sourceID))
						{
							sourceOfIncomingEdge = nodeElement;
							break;
						}
					}
					if(sourceOfIncomingEdge==null)
					{
						System.err.print("source node of incomingEdge of joinpoint could't find");
					}
				}
				// The advice's first edge now starts at the predecessor, and its last edge ends at
				// the joinpoint; both nodes gain the matching outgoing and incoming references.
				changeSource(outgoingOfEntry, sourceOfIncomingEdge);
				changeTarget(incomingOfExit, joinpointElement);
				detachEdge(incomingEdge, integratedDoc);
				detachNode(entry, initializedAdvicePackagedElement);
				detachNode(exit, initializedAdvicePackagedElement);
			}
			else if(adviceType.equals("After"))
			{
				// After advice mirrors Before on the outgoing side: J→B becomes J→advice→B, and
				// when there are several outgoing edges only the last one is replaced.
				List outgoingEdges = joinpointElement.elements("outgoing");
				Element outgoingEdge = null;
				Element targetOfoutgoingEdge = null;
				for(int i=0;i<outgoingEdges.size();i++)
				{
					Element edgeRefElement = (Element)outgoingEdges.get(i);
					String edgeRef = edgeRefElement.attributeValue("idref");
					for(int j=0;j<integratedEdges.size();j++)
					{
						Element edgeElement = (Element)integratedEdges.get(j);
						String edgeID = edgeElement.attributeValue("id");
						if(edgeID.equals(edgeRef))
						{
							outgoingEdge = edgeElement;
							break;
						}
					}
					if(outgoingEdge == null)
					{
						System.err.print("outgoingEdge of joinpoint could't find");
					}
					String targetID = outgoingEdge.attributeValue("target");
					for(int j=0;j<integratedNodes.size();j++)
					{
						Element nodeElement = (Element)integratedNodes.get(j);
						String nodeID = nodeElement.attributeValue("id");
						if(nodeID.equals(targetID))
						{
							targetOfoutgoingEdge = nodeElement;
							break;
						}
					}
					if(targetOfoutgoingEdge==null)
					{
						System.err.print("target node of outgoingEdge of joinpoint could't find");
					}
				}
				changeSource(outgoingOfEntry, joinpointElement);
				changeTarget(incomingOfExit, targetOfoutgoingEdge);
				detachEdge(outgoingEdge, integratedDoc);
				detachNode(entry, initializedAdvicePackagedElement);
				detachNode(exit, initializedAdvicePackagedElement);
			}
				
		}
		
		// merge runs for every advice type, including a node joinpoint whose type is neither
		// Before nor After, where no edges were reconnected.
		merge(integratedDoc,initializedAdviceDoc,joinpointID);
	
	}
	
	/**
	 * Copies the remaining advice activity into the integrated activity: clones of all nodes and
	 * edges are added, and groups are matched by name. An advice group whose name already exists
	 * in the integrated activity adds its node references to that group; otherwise the whole group
	 * is cloned in. ExtensionMerge then copies the Extension content, and Standardize removes the
	 * Extension entries left without a model element.
	 */
	private static void merge(Document integratedDoc, Document initializedAdviceDoc, String joinpointID)
	{
		//integratedDoc
		Element integratedRoot = integratedDoc.getRootElement();
		Element integratedModel  = integratedRoot.element("Model");
	    Element integratedPackagedElement = integratedModel.element("packagedElement").element("packagedElement");
	    
	    //initializedAdviceDoc
	    Element initializedAdviceRoot = initializedAdviceDoc.getRootElement();
		Element initializedAdviceModel  = initializedAdviceRoot.element("Model");
	    Element initializedAdvicePackagedElement = initializedAdviceModel.element("packagedElement").element("packagedElement");
	    
	    List nodes = initializedAdvicePackagedElement.elements("node");
	    for(int i=0;i<nodes.size();i++)
	    {
	    	Element next = (Element)nodes.get(i);
	    	Element sub = (Element)next.clone();
	    	integratedPackagedElement.add(sub);
	    }
	    List edges = initializedAdvicePackagedElement.elements("edge");
	    for(int i=0;i<edges.size();i++)
	    {
	    	Element next = (Element)edges.get(i);
	    	Element sub = (Element)next.clone();
	    	integratedPackagedElement.add(sub);
	    }
		List groups = initializedAdvicePackagedElement.elements("packagedElement");
		for(int i=0;i<groups.size();i++)
		{
			Element next = (Element)groups.get(i);
			String name = next.attributeValue("name");
			Element sameGroup;
			// An advice group without a name never matches an existing group, because
			// FindGroupByName skips unnamed groups and equals(null) is false, so it is cloned in
			// as a new group.
			if((sameGroup = FindGroupByName(name, integratedPackagedElement))!=null)
			{
				List nodesInGroup = next.elements("node");
				for(int j=0;j<nodesInGroup.size();j++)
				{
					Element nodeRef = (Element)nodesInGroup.get(j);
					Element nodeRefCopy = (Element)nodeRef.clone();
					sameGroup.add(nodeRefCopy);
				}
					
			}
			else
			{
				Element sub = (Element)next.clone();
		    	integratedPackagedElement.add(sub);
			}
		}
		
		// ExtensionMerge runs before Standardize, so the diagram entry of a joinpoint edge that
		// was just removed is still present and can be used to pick the target diagram.
		ExtensionMerge( integratedDoc, initializedAdviceDoc,  joinpointID);
		
		Standardize(integratedDoc);
	}
	
	/**
	 * Copies the advice's Extension content into integratedDoc: entries of the five node-like
	 * types, every connector, and every element of the advice's first diagram, the last of these
	 * going into the integrated diagram that shows the joinpoint. It requires some integrated
	 * diagram to have an element whose subject is joinpointID; otherwise integratedDiagramElements
	 * stays null and the first add throws NullPointerException.
	 */
	private static void ExtensionMerge(Document integratedDoc, Document initializedAdviceDoc,String joinpointID)
	{
		//integratedDoc
		Element integratedRoot = integratedDoc.getRootElement();
		Element integratedExtension  = integratedRoot.element("Extension");
		Element integratedElements = integratedExtension.element("elements");
		Element integratedConnectors = integratedExtension.element("connectors");
		Element integratedDiagramElements = null;
		List integratedDiagrams = integratedExtension.element("diagrams").elements("diagram");
		
		//initializedAdviceDoc
		Element initializedAdviceRoot = initializedAdviceDoc.getRootElement();
		Element initializedAdviceExtension = initializedAdviceRoot.element("Extension");
		Element initializedAdviceElements = initializedAdviceExtension.element("elements");
		Element initializedAdviceConnectors =  initializedAdviceExtension.element("connectors");
		Element initializedAdviceDiagramElements = initializedAdviceExtension.element("diagrams").element("diagram").element("elements");
		
		List initializedAdviceElement = initializedAdviceElements.elements("element");
		for(int i=0;i<initializedAdviceElement.size();i++)
		{
			Element next = (Element)initializedAdviceElement.get(i);
			String elementType = next.attributeValue("type");
			if(elementType.equals("uml:Decision")||elementType.equals("uml:Action")||elementType.equals("uml:StateNode")||elementType.equals("uml:Synchronization")||elementType.equals("uml:Event"))
			{
				Element sub = (Element)next.clone();
		    	integratedElements.add(sub);
			}
		}
		List initializedAdviceConnector = initializedAdviceConnectors.elements("connector");
		for(int i=0;i<initializedAdviceConnector.size();i++)
		{
			Element next = (Element)initializedAdviceConnector.get(i);
			Element sub = (Element)next.clone();
	    	integratedConnectors.add(sub);
		}
		
		// The first diagram that contains the joinpoint wins, and both loops stop there.
		for(int i=0;i<integratedDiagrams.size();i++)
		{
			Element diagram = (Element)integratedDiagrams.get(i);
			List diagramElements = diagram.element("elements").elements("element");
			for(int j=0;j<diagramElements.size();j++)
			{
				Element element = (Element)diagramElements.get(j);
				String subject = element.attributeValue("subject");
				if(subject!=null)
				{
					// For a node joinpoint the subject is the node's id; for an edge joinpoint it
					// is the removed edge's id, whose diagram entry has not been cleared yet.
					if(subject.equals(joinpointID))
					{
						integratedDiagramElements = diagram.element("elements");
						break;
					}
				}
			}
			if(integratedDiagramElements!=null)
				break;
		}
		
		List initializedAdviceDiagramElement = initializedAdviceDiagramElements.elements("element");
		for(int i=0;i<initializedAdviceDiagramElement.size();i++)
		{
			Element next = (Element)initializedAdviceDiagramElement.get(i);
			Element sub = (Element)next.clone();
	    	integratedDiagramElements.add(sub);
		}
		
	}
	
	/**
	 * Removes Extension entries that no longer have a model element. Entries of type Decision,
	 * Action or StateNode whose idref names no node are removed, as are connectors whose idref
	 * names no edge, together with the first diagram's elements that show them. This clears the
	 * entries for the detached entry and exit nodes and for replaced primary edges.
	 * Synchronization and Event entries are not checked.
	 */
	private static void Standardize(Document doc)
	{
		//integratedDoc
		Element root = doc.getRootElement();
		Element model  = root.element("Model");
	    Element packagedElement = model.element("packagedElement").element("packagedElement");
	    Element extension = root.element("Extension");
	    Element elements = extension.element("elements");
	    Element connectors = extension.element("connectors");
	    // Only the first diagram is cleaned, so elements for removed items in other diagrams stay.
	    Element diagramElements = extension.element("diagrams").element("diagram").element("elements");
	    
	    List elementList = elements.elements("element");
		for(int i=0;i<elementList.size();i++)
		{
			Element next = (Element)elementList.get(i);
			String elementID = next.attributeValue("idref");
			String elementType = next.attributeValue("type");
			if(elementType.equals("uml:Decision")||elementType.equals("uml:Action")||elementType.equals("uml:StateNode"))
			{
				// An entry with no idref yields a null lookup, so it is removed here as well.
				if(FindNodeByRef(elementID, packagedElement)==null)
				{
					next.detach();
					List diagramElementList = diagramElements.elements("element");
					for(int j=0;j<diagramElementList.size();j++)
					{
						Element diagramElement = (Element)diagramElementList.get(j);
						String id = diagramElement.attributeValue("subject");
						if(elementID.equals(id))
						{
							diagramElement.detach();
						}
					}
				}
			}
		}
		// Each connector must have an idref, since connectorID.equals is called on it when a
		// diagram element is found.
		List connectorList = connectors.elements("connector");
		for(int i=0;i<connectorList.size();i++)
		{
			Element next = (Element)connectorList.get(i);
			String connectorID = next.attributeValue("idref");
			if(FindEdgeByRef(connectorID, packagedElement)==null)
			{
				next.detach();
				List diagramElementList = diagramElements.elements("element");
				for(int j=0;j<diagramElementList.size();j++)
				{
					Element diagramElement = (Element)diagramElementList.get(j);
					String id = diagramElement.attributeValue("subject");
					if(connectorID.equals(id))
					{
						diagramElement.detach();
					}
				}
			}
		}
		
	}
	
	/**
	 * Linear search of the direct node children of the activity; the first node with that id is
	 * returned, nodes without an id are skipped, and a null reference matches nothing.
	 */
	private static Element FindNodeByRef(String nodeRef,Element packagedElement)
	{
		List nodes = packagedElement.elements("node");
		for(int i=0;i<nodes.size();i++)
		{
		    Element nodeElement = (Element)nodes.get(i);
		    String nodeID = nodeElement.attributeValue("id");
		    if(nodeID!=null)
		    {
			    
			    if(nodeID.equals(nodeRef))
			    {
			    	return nodeElement;
			    }
		    }
		}
		return null;
	}
	
	/**
	 * Same search over the direct edge children, returning the first edge with that id or null.
	 */
	private static Element FindEdgeByRef(String edgeRef,Element packagedElement)
	{
		List edges = packagedElement.elements("edge");
		for(int i=0;i<edges.size();i++)
		{
		    Element edgeElement = (Element)edges.get(i);
		    String edgeID = edgeElement.attributeValue("id");
		    if(edgeID!=null)
		    {
			    if(edgeID.equals(edgeRef))
			    {
			    	return edgeElement;
			    }
		    }
		}
		return null;
	}
	
	/**
	 * Same search over the direct packagedElement children, which are the groups, matched by id.
	 */
	private static Element FindGroupByID(String id,Element packagedElement)
	{
		List groups = packagedElement.elements("packagedElement");
		for(int i=0;i<groups.size();i++)
		{
			Element groupElement = (Element)groups.get(i);
			String groupID = groupElement.attributeValue("id");
			if(groupID!=null)
			{
				if(groupID.equals(id))
			    {
			    	return groupElement;
			    }
			}
			
		}
		return null;
	}
	
	/**
	 * Matches groups by name instead of id; merge uses this to fold an advice group into the
	 * integrated group that has the same name.
	 */
	private static Element FindGroupByName(String name,Element packagedElement)
	{
		List groups = packagedElement.elements("packagedElement");
		for(int i=0;i<groups.size();i++)
		{
			Element groupElement = (Element)groups.get(i);
			String groupName = groupElement.attributeValue("name");
			if(groupName!=null)
			{
				if(groupName.equals(name))
			    {
			    	return groupElement;
			    }
			}
		}
		return null;
	}
	
	/**
	 * Searches Extension/elements entries by idref; Extension must have an elements child.
	 */
	private static Element FindElementFromExtension(String elementRef,Element extension)
	{
		List elements = extension.element("elements").elements("element");
		for(int i=0;i<elements.size();i++)
		{
		    Element element = (Element)elements.get(i);
		    String elementID = element.attributeValue("idref");
		    if(elementID!=null)
		    {
			    if(elementID.equals(elementRef))
			    {
			    	return element;
			    }
		    }
		    
		}
		return null;
	}
	
	/**
	 * Searches Extension/links entries by idref; when Extension has no links child, the lookup
	 * throws NullPointerException.
	 */
	private static Element FindLinkFromExtension(String edgeRef, Element extension)
	{
		List elements = extension.element("links").elements("link");
		for(int i=0;i<elements.size();i++)
		{
		    Element element = (Element)elements.get(i);
		    String elementID = element.attributeValue("idref");
		    if(elementID!=null)
		    {
			    if(elementID.equals(edgeRef))
			    {
			    	return element;
			    }
		    }
		}
		return null;
	}
	
	/**
	 *Matches target against source, which may hold several patterns separated by "||"
	 */
	private static boolean compare(String source, String target)
	{
		// Alternatives are split off from the right, so they are tried from last to first. For
		// example, "Get*||*Order" against PlaceOrder first tests "*Order", which matches by
		// suffix, and returns true without trying "Get*".
		String fore = source;
		String back = "";
		while(fore.contains("||"))
		{
			int pos = fore.lastIndexOf("||");
			back = fore.substring(pos+2);
			fore = fore.substring(0,pos);
			if(simpleCompare(back, target))
				return true;
		}
		return simpleCompare(fore, target);
	}
	
	/**
	 *Matches target against a single pattern with an optional leading or trailing "*" wildcard
	 */
	private static boolean simpleCompare(String source, String target)
	{
		// "*" alone accepts any target, a leading star matches by suffix ("*Order") and a trailing
		// star matches by prefix ("Get*"). A star anywhere else, as in "Ge*t", gives false, and
		// without a star the two strings must be equal. When a pattern starts with a star, only
		// the leading one acts as a wildcard, so "*x*" tests for the literal suffix "x*".
		if(source.contains("*"))
		{
			if(source.equals("*"))
				return true;
			else if(source.charAt(0)=='*')
			{
				if(target.endsWith(source.substring(1)))
					return true;
			}
			else if(source.charAt(source.length()-1)=='*')
			{
				if(target.startsWith(source.substring(0,source.length()-1)))
				{
					return true;
				}
			}
				
		}
		else if(source.equals(target))
			return true;
		
		
		return false;
	}
	
	/**
	 * Points the edge at its new source and adds an outgoing reference to that node; the reference
	 * on the old source is left in place, and weave detaches the old source, the entry node,
	 * afterwards.
	 */
	private static void changeSource(Element edge,Element source)
	{
		edge.setAttributeValue("source", source.attributeValue("id"));
	    Element outgoing = source.addElement("outgoing");
	    outgoing.addAttribute("xmi:idref", edge.attributeValue("id"));
	}
	
	/**
	 * Target-side counterpart of changeSource: sets the edge's target and adds an incoming
	 * reference on the new target node.
	 */
	private static void changeTarget(Element edge,Element target)
	{
		edge.setAttributeValue("target", target.attributeValue("id"));
		Element incoming = target.addElement("incoming");
		incoming.addAttribute("xmi:idref", edge.attributeValue("id"));
	}
	
	/**
	 * Removes a primary edge from doc, along with the first matching outgoing reference on its
	 * source, the first matching incoming reference on its target, and its links in the Extension
	 * entries. Both endpoints must exist in doc, otherwise reading their references throws
	 * NullPointerException.
	 */
	private static void detachEdge(Element edge,Document doc)
	{
		Element root = doc.getRootElement();
		Element model  = root.element("Model");
        Element packagedElement = model.element("packagedElement").element("packagedElement");
        String edgeID = edge.attributeValue("id");
        String sourceID = edge.attributeValue("source");
        String targetID = edge.attributeValue("target");
        Element source = FindNodeByRef(sourceID, packagedElement);
        List outgoingEdges = source.elements("outgoing");
        for(int i=0;i<outgoingEdges.size();i++)
        {
        	Element outgoingEdge = (Element)outgoingEdges.get(i);
        	String outgoingEdgeIdref = outgoingEdge.attributeValue("idref");
        	if(outgoingEdgeIdref.equals(edgeID))
        	{
        		outgoingEdge.detach();
        		break;
        	}
        }
        Element target = FindNodeByRef(targetID, packagedElement);
        List incomingEdges = target.elements("incoming");
        for(int i=0;i<incomingEdges.size();i++)
        {
        	Element incomingEdge = (Element)incomingEdges.get(i);
        	String incomingEdgeIdref = incomingEdge.attributeValue("idref");
        	if(incomingEdgeIdref.equals(edgeID))
        	{
        		incomingEdge.detach();
        		break;
        	}
        }
        // The ids are read before edge.detach, so the Extension cleanup still knows which links
        // and endpoints belong to the edge.
        ExtensionDetachEdge(edgeID,doc,sourceID,targetID);
        edge.detach();
	}
	
	/**
	 * Removes the first link whose id equals edgeID from the Extension entries of the edge's
	 * source and target; its connector is left for Standardize to remove. Each matching entry must
	 * have a links child, and each link must have an id.
	 */
	private static void ExtensionDetachEdge(String edgeID,Document doc,String sourceID,String targetID)
	{
		Element root = doc.getRootElement();
		Element extension = root.element("Extension");
		List elements = extension.element("elements").elements("element");
		for(int i=0;i<elements.size();i++)
		{
			Element element = (Element)elements.get(i);
			String elementID = element.attributeValue("idref");
			if(elementID!=null)
			{
				if(elementID.equals(sourceID))
				{
					// An entry for a self-loop edge matches both branches, and the second search
					// finds no link left to remove.
					List links = element.element("links").elements();
					for(int j=0;j<links.size();j++)
					{
						Element link = (Element)links.get(j);
						if(link.attributeValue("id").equals(edgeID))
						{
							link.detach();
							break;
						}
					}
				}
				if(elementID.equals(targetID))
				{
					List links = element.element("links").elements();
					for(int j=0;j<links.size();j++)
					{
						Element link = (Element)links.get(j);
						if(link.attributeValue("id").equals(edgeID))
						{
							link.detach();
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes a node from every direct group that references it and then from its parent. Each
	 * node reference inside a group must have an idref, since equals is called on it.
	 */
	private static void detachNode(Element node,Element packagedElement)
	{
		String id = node.attributeValue("id");
		List partitions = packagedElement.elements("packagedElement");
		for(int i=0;i<partitions.size();i++)
		{
			Element partition = (Element)partitions.get(i);
			List nodesInPartition = partition.elements("node");
			for(int j=0;j<nodesInPartition.size();j++)
			{
				Element nodeInPartition = (Element)nodesInPartition.get(j);
				if(nodeInPartition.attributeValue("idref").equals(id))
				{
					nodeInPartition.detach();
				}
			}
		}
        node.detach();
	}
	
	/**
	 * Writes the document as pretty-printed XML whose declaration and bytes both use gb2312; the
	 * stream is closed in finally even when writing fails.
	 */
	public static void writeTo(Document doc, File outFile) throws UnsupportedEncodingException, IOException
	{
		// createNewFile does nothing when the file already exists, and opening the
		// FileOutputStream then truncates it.
		outFile.createNewFile();
		// a byte stream, so that the writer encodes in the encoding that the declaration names
		FileOutputStream out = new FileOutputStream(outFile);
		try {
			// Pretty printing changes whitespace and indentation but not the model content.
			OutputFormat format = OutputFormat.createPrettyPrint();
			format.setEncoding("gb2312");
			XMLWriter writer = new XMLWriter(out,format);
			writer.write(doc);
			writer.flush(); 
		} finally {
			out.close();
		}
	}
	
}
