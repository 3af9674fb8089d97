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
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IntegrateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	public static File model(String name) {
		return new File("src/test/resources/models/" + name);
	}

	public static Element activity(Document doc) {
		return doc.getRootElement().element("Model").element("packagedElement").element("packagedElement");
	}

	public static List named(Document doc, String name) {
		List nodes = new ArrayList();
		for (Object node : activity(doc).elements("node"))
			if (name.equals(((Element) node).attributeValue("name")))
				nodes.add(node);
		return nodes;
	}

	static Element only(Document doc, String name) {
		List nodes = named(doc, name);
		assertEquals(name, 1, nodes.size());
		return (Element) nodes.get(0);
	}

	/** The node that the first flow leaving the given node leads to. */
	static Element next(Document doc, Element node) {
		for (Object edge : activity(doc).elements("edge"))
			if (node.attributeValue("id").equals(((Element) edge).attributeValue("source")))
				for (Object target : activity(doc).elements("node"))
					if (((Element) target).attributeValue("id").equals(((Element) edge).attributeValue("target")))
						return (Element) target;
		return null;
	}

	static Document pointcut(String action, String partition) {
		Document pointcut = Integrate.FillWithFile(model("withdraw.pointcut.xml"));
		activity(pointcut).element("node").addAttribute("name", action);
		activity(pointcut).element("packagedElement").addAttribute("name", partition);
		return pointcut;
	}

	static Document weave(Document pointcut, String advice) {
		Document primary = Integrate.FillWithFile(model("atm.xml"));
		return Integrate.Integrate(primary, pointcut, Integrate.FillWithFile(model(advice)), primary);
	}

	/** The names of the actions that each copy of Check PIN comes before. */
	static Set joinpoints(String action, String partition) {
		Document woven = weave(pointcut(action, partition), "security.advice.xml");
		Set names = new HashSet();
		for (Object check : named(woven, "Check PIN"))
			names.add(next(woven, (Element) check).attributeValue("name"));
		return names;
	}

	@Test
	public void beforeAdviceStandsBetweenThePredecessorAndTheJoinpoint() {
		Document woven = weave(pointcut("Withdraw*", "*"), "security.advice.xml");
		Element check = only(woven, "Check PIN");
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
		assertEquals(2, withdraws.size());
		assertTrue(named(woven, "Subject").isEmpty());
		Element copy = (Element) withdraws.get(1);
		assertSame(copy, next(woven, (Element) withdraws.get(0)));
		assertSame(only(woven, "Receipt Post"), next(woven, copy));
		assertFalse(woven.asXML().contains("EAID_120000000003"));
	}

	@Test
	public void flowJoinpointTakesTheAdviceOnTheFlow() {
		Document woven = weave(Integrate.FillWithFile(model("flow.pointcut.xml")), "security.advice.xml");
		Element check = only(woven, "Check PIN");
		assertSame(check, next(woven, only(woven, "Withdraw Cash")));
		assertSame(only(woven, "Receipt Post"), next(woven, check));
		assertFalse(woven.asXML().contains("EAID_120000000003"));
	}

	@Test
	public void namePatternsAndPartitionsPickExactlyTheMatchingActions() {
		assertEquals(new HashSet(Arrays.asList("Pre Check", "Withdraw Cash", "Receipt Post")), joinpoints("*", "*"));
		assertEquals(new HashSet(Arrays.asList("Pre Check")), joinpoints("Pre*", "*"));
		assertEquals(new HashSet(Arrays.asList("Receipt Post")), joinpoints("*Post", "*"));
		assertEquals(new HashSet(Arrays.asList("Withdraw Cash", "Receipt Post")), joinpoints("Withdraw Cash||Receipt Post", "*"));
		assertEquals(new HashSet(Arrays.asList("Withdraw Cash")), joinpoints("Withdraw Cash", "A*"));
		assertTrue(joinpoints("*", "Bank").isEmpty());
	}

	@Test
	public void partitionParameterTakesTheMatchedPartition() {
		Document woven = weave(pointcut("Withdraw*", "*"), "security.advice.xml");
		String check = only(woven, "Check PIN").attributeValue("id");
		List partitions = activity(woven).elements("packagedElement");
		assertEquals(2, partitions.size());
		Element atm = (Element) partitions.get(1);
		assertEquals("ATM", atm.attributeValue("name"));
		assertEquals(check, ((Element) atm.elements("node").get(3)).attributeValue("idref"));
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
		// the dialogs first create the integrated file as a copy of the primary model
		File integrated = new File(tmp.getRoot(), "integrated.xml");
		Files.copy(model("atm.xml").toPath(), integrated.toPath());
		Integrate.Integrate(model("atm.xml"), model("withdraw.pointcut.xml"), model("security.advice.xml"), integrated);
		Document read = Integrate.FillWithFile(integrated);
		assertSame(only(read, "Withdraw Cash"), next(read, only(read, "Check PIN")));
	}
}
