/*
 * Weaves the small models under src/test/resources/models through Integrate's public calls: the
 * primary ATM activity Start -> Pre Check -> Withdraw Cash -> Receipt Post -> End, a Before advice
 * (Security: Check PIN in partition Actor) and an After advice (Logging: an action named after its
 * parameter Subject).
 */
package integrate;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test reads its models again through Integrate.FillWithFile, so the edits that some tests
 * make to a document stay within that test.
 */
public class IntegrateTest {
	/**
	 * TemporaryFolder gives each test a new, empty folder and deletes it afterwards, so the copy
	 * at 600 never finds a file already there.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The path is relative, so it resolves against the JVM's working directory, and the tests find
	 * their models only when run from the project root.
	 */
	public static File model(String name) {
		return new File("src/test/resources/models/" + name);
	}

	/**
	 * dom4j's element(name) returns the first child of that name, or null, so a model that lacks
	 * any of these three levels fails here with a NullPointerException.
	 */
	public static Element activity(Document doc) {
		return doc.getRootElement().element("Model").element("packagedElement").element("packagedElement");
	}

	/**
	 * name.equals skips nodes that have no name attribute, and the result keeps document order,
	 * which the tests rely on when they index into it, as at 481.
	 */
	public static List named(Document doc, String name) {
		List nodes = new ArrayList();
		for (Object node : activity(doc).elements("node"))
			if (name.equals(((Element) node).attributeValue("name")))
				nodes.add(node);
		return nodes;
	}

	static Element only(Document doc, String name) {
		List nodes = named(doc, name);
		// The message is the name itself, so a failure tells which node was missing or duplicated.
		assertEquals(name, 1, nodes.size());
		return (Element) nodes.get(0);
	}

	/** The node that the first flow leaving the given node leads to. */
	static Element next(Document doc, Element node) {
		// Edges are scanned in document order and the first one leaving the node decides the
		// answer, so for a node with several outgoing flows the order of the edges matters.
		for (Object edge : activity(doc).elements("edge"))
			if (node.attributeValue("id").equals(((Element) edge).attributeValue("source")))
				for (Object target : activity(doc).elements("node"))
					if (((Element) target).attributeValue("id").equals(((Element) edge).attributeValue("target")))
						return (Element) target;
		// This is reached when the node has no outgoing flow or its flow leads outside this
		// activity; assertSame then fails instead of throwing.
		return null;
	}

	/**
	 * This overwrites the name of the first node and of the first nested partition, so the test
	 * can choose a name pattern and a partition pattern: "*" matches any name, "Pre*" a prefix,
	 * "*Post" a suffix, and "||" separates alternatives.
	 */
	static Document pointcut(String action, String partition) {
		Document pointcut = Integrate.FillWithFile(model("withdraw.pointcut.xml"));
		activity(pointcut).element("node").addAttribute("name", action);
		activity(pointcut).element("packagedElement").addAttribute("name", partition);
		return pointcut;
	}

	/**
	 * This reads a fresh copy of the primary ATM model on each call.
	 */
	static Document weave(Document pointcut, String advice) {
		return weave(Integrate.FillWithFile(model("atm.xml")), pointcut, Integrate.FillWithFile(model(advice)));
	}

	static Document weave(Document primary, Document pointcut, Document advice) {
		// The primary document is passed again as the last argument, the slot where the File
		// overload at 601 takes the integrated file.
		return Integrate.Integrate(primary, pointcut, advice, primary);
	}

	static Element extension(Document doc, String name) {
		return doc.getRootElement().element("Extension").element(name);
	}

	/** The names of the actions that each copy of Check PIN comes before. */
	static Set joinpoints(String action, String partition) {
		// A set collapses duplicates, so callers compare only which actions received a Check PIN,
		// not how often or in what order.
		Document woven = weave(pointcut(action, partition), "security.advice.xml");
		Set names = new HashSet();
		for (Object check : named(woven, "Check PIN"))
			names.add(next(woven, (Element) check).attributeValue("name"));
		return names;
	}

	@Test
	public void beforeAdviceStandsBetweenThePredecessorAndTheJoinpoint() {
		// "Withdraw*" with any partition selects only Withdraw Cash, so exactly one Check PIN is
		// expected.
		Document woven = weave(pointcut("Withdraw*", "*"), "security.advice.xml");
		Element check = only(woven, "Check PIN");
		// The Before advice is expected to take Pre Check's place as Withdraw Cash's predecessor.
		assertSame(check, next(woven, only(woven, "Pre Check")));
		assertSame(only(woven, "Withdraw Cash"), next(woven, check));
		// the old flow is gone with its references, links and connector
		assertFalse(woven.asXML().contains("EAID_120000000002"));
		// Entry and Exit are not copied
		assertEquals(6, activity(woven).elements("node").size());
	}

	@Test
	public void afterAdviceFollowsTheJoinpointWithItsActionParameterBound() {
		Document woven = weave(pointcut("Withdraw*", "*"), "logging.advice.xml");
		List withdraws = named(woven, "Withdraw Cash");
		// Two nodes are expected: the original, and the advice's action renamed after the
		// joinpoint it is bound to.
		assertEquals(2, withdraws.size());
		assertTrue(named(woven, "Subject").isEmpty());
		// Index 1 is taken as the copy, which relies on the copy following the original in
		// document order.
		Element copy = (Element) withdraws.get(1);
		assertSame(copy, next(woven, (Element) withdraws.get(0)));
		assertSame(only(woven, "Receipt Post"), next(woven, copy));
		assertFalse(woven.asXML().contains("EAID_120000000003"));
	}

	@Test
	public void flowJoinpointTakesTheAdviceOnTheFlow() {
		// The joinpoint here is the flow from Withdraw Cash to Receipt Post, so Check PIN is
		// expected between that flow's two ends.
		Document woven = weave(Integrate.FillWithFile(model("flow.pointcut.xml")), "security.advice.xml");
		Element check = only(woven, "Check PIN");
		assertSame(check, next(woven, only(woven, "Withdraw Cash")));
		assertSame(only(woven, "Receipt Post"), next(woven, check));
		assertFalse(woven.asXML().contains("EAID_120000000003"));
	}

	@Test
	public void namePatternsAndPartitionsPickExactlyTheMatchingActions() {
		// Worked cases: "*" gives all three actions; "Pre*" and "*Post" give one each; the "||"
		// pair gives two; partition "A*" narrows the result to Withdraw Cash; a partition name
		// that matches nothing gives an empty set.
		assertEquals(new HashSet(Arrays.asList("Pre Check", "Withdraw Cash", "Receipt Post")), joinpoints("*", "*"));
		assertEquals(new HashSet(Arrays.asList("Pre Check")), joinpoints("Pre*", "*"));
		assertEquals(new HashSet(Arrays.asList("Receipt Post")), joinpoints("*Post", "*"));
		assertEquals(new HashSet(Arrays.asList("Withdraw Cash", "Receipt Post")), joinpoints("Withdraw Cash||Receipt Post", "*"));
		assertEquals(new HashSet(Arrays.asList("Withdraw Cash")), joinpoints("Withdraw Cash", "A*"));
		assertTrue(joinpoints("*", "Bank").isEmpty());
	}

	@Test
	public void partitionParameterTakesTheMatchedPartition() {
		// the partition's argument also as a link of the pointcut's extension, not one of its elements
		Document linked = pointcut("Withdraw*", "*");
		// Index 1 of the extension's elements is taken as the partition's argument.
		Element argument = (Element) extension(linked, "elements").elements("element").get(1);
		// The element must be detached first, because a dom4j node can have only one parent, and
		// adding a node that is still attached throws.
		argument.detach();
		argument.setName("link");
		linked.getRootElement().element("Extension").addElement("links").add(argument);
		// The plain pointcut and the linked one must give the same result.
		for (Document pointcut : new Document[] { pointcut("Withdraw*", "*"), linked }) {
			Document woven = weave(pointcut, "security.advice.xml");
			String check = only(woven, "Check PIN").attributeValue("id");
			List partitions = activity(woven).elements("packagedElement");
			assertEquals(2, partitions.size());
			Element atm = (Element) partitions.get(1);
			assertEquals("ATM", atm.attributeValue("name"));
			// The node reference at index 3, the fourth in ATM, is expected to point at the woven
			// Check PIN.
			assertEquals(check, ((Element) atm.elements("node").get(3)).attributeValue("idref"));
		}
	}

	@Test
	public void connectorEndsAndOwnersOfTheAdviceTakeItsShiftedIds() {
		Document advice = Integrate.FillWithFile(model("security.advice.xml"));
		((Element) extension(advice, "elements").elements("element").get(1)).addAttribute("owner", "EAID_A00000000000");
		Document woven = weave(Integrate.FillWithFile(model("atm.xml")), pointcut("Withdraw*", "*"), advice);
		String check = only(woven, "Check PIN").attributeValue("id");
		Set sources = new HashSet();
		Set targets = new HashSet();
		// Check PIN's id must appear among the connector sources and among the targets, one for
		// each of the flows leading to and from the woven node.
		for (Object connector : extension(woven, "connectors").elements("connector")) {
			sources.add(((Element) connector).element("source").attributeValue("idref"));
			targets.add(((Element) connector).element("target").attributeValue("idref"));
		}
		assertTrue(sources.contains(check));
		assertTrue(targets.contains(check));
		// the owner is shifted as Check PIN's id is, and stays on its element
		long shift = Long.parseLong(check.substring(5), 16) - 0xA10000000200L;
		List owners = new ArrayList();
		for (Object element : extension(woven, "elements").elements("element"))
			if (check.equals(((Element) element).attributeValue("idref")))
				owners.add(((Element) element).attributeValue("owner"));
		// With that shift of 5, exactly one owner, EAID_A00000000005, is expected; toUpperCase is
		// needed because toHexString yields lowercase digits.
		assertEquals(Arrays.asList("EAID_" + Long.toHexString(0xA00000000000L + shift).toUpperCase()), owners);
	}

	@Test
	public void diagramsWithoutAStereotypeAndRulesWithoutATypeArePassedOver() {
		Document pointcut = pointcut("Withdraw*", "*");
		Document advice = Integrate.FillWithFile(model("security.advice.xml"));
		for (Document doc : new Document[] { pointcut, advice }) {
			Element notes = DocumentHelper.createElement("diagram");
			notes.addElement("properties").addAttribute("name", "Notes");
			notes.addElement("elements");
			// Inserting at index 0 makes the diagram without a stereotype the first one the weave
			// meets.
			extension(doc, "diagrams").content().add(0, notes);
		}
		// The rule has a specification but no type, so the test checks that such a rule is passed
		// over rather than failing the weave.
		advice.getRootElement().element("Model").element("packagedElement").addElement("ownedRule")
				.addElement("specification").addAttribute("body", "checks the PIN first");
		Document woven = weave(Integrate.FillWithFile(model("atm.xml")), pointcut, advice);
		assertSame(only(woven, "Withdraw Cash"), next(woven, only(woven, "Check PIN")));
	}

	@Test
	public void flowsToNoNodeAndDiagramElementsWithoutASubjectArePassedOver() {
		Document primary = Integrate.FillWithFile(model("atm.xml"));
		Element withdraw = only(primary, "Withdraw Cash");
		// a flow to a node of another activity, listed before the flow to Receipt Post
		withdraw.content().add(0, DocumentHelper.createElement("outgoing").addAttribute("idref", "EAID_12000000000F"));
		activity(primary).addElement("edge").addAttribute("id", "EAID_12000000000F")
				.addAttribute("source", withdraw.attributeValue("id")).addAttribute("target", "EAID_F10000000001");
		// This diagram element has a geometry but no subject attribute.
		extension(primary, "diagrams").element("diagram").element("elements").addElement("element").addAttribute("geometry", "note");
		// Withdraw* followed by *Post, as an action joinpoint
		Document pointcut = Integrate.FillWithFile(model("flow.pointcut.xml"));
		Element joinpoint = pointcut.getRootElement().element("Model").element("Joinpoint");
		// This removes the first attribute, taken here as the flow reference, so that base_Action
		// can stand in its place.
		joinpoint.remove(joinpoint.attribute(0));
		joinpoint.addAttribute("base_Action", "EAID_310000000001");
		Document woven = weave(primary, pointcut, Integrate.FillWithFile(model("security.advice.xml")));
		assertSame(only(woven, "Withdraw Cash"), next(woven, only(woven, "Check PIN")));
	}

	@Test
	public void eachJoinpointGetsACopyOfTheAdviceWithDistinctIds() {
		Document woven = weave(pointcut("*", "*"), "security.advice.xml");
		assertEquals(3, named(woven, "Check PIN").size());
		Set ids = new HashSet();
		List elements = new ArrayList(activity(woven).elements("node"));
		elements.addAll(activity(woven).elements("edge"));
		for (Object element : elements)
			assertTrue(ids.add(((Element) element).attributeValue("id")));
	}

	@Test
	public void integrateWithFilesWritesTheIntegratedFile() throws Exception {
		// a primary model with a name outside ASCII, which is read back as it was
		File primary = new File(tmp.getRoot(), "atm.xml");
		// Files.writeString and Files.readString use UTF-8 by default, so the non-ASCII name
		// round-trips only if the weave keeps that encoding.
		Files.writeString(primary.toPath(), Files.readString(model("atm.xml").toPath()).replace("Pre Check", "\u9884\u68c0"));
		// the dialogs first create the integrated file as a copy of the primary model
		File integrated = new File(tmp.getRoot(), "integrated.xml");
		// Files.copy throws if the target exists; the fresh temporary folder ensures it does not.
		Files.copy(primary.toPath(), integrated.toPath());
		Integrate.Integrate(primary, model("withdraw.pointcut.xml"), model("security.advice.xml"), integrated);
		Document read = Integrate.FillWithFile(integrated);
		assertSame(only(read, "Withdraw Cash"), next(read, only(read, "Check PIN")));
		// Finding the non-ASCII name again shows that it survived the write and the read.
		assertSame(only(read, "Check PIN"), next(read, only(read, "\u9884\u68c0")));
	}
}
