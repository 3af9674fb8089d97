/*
 * Pairs a formal parameter name with the actual value bound to it, together with the dom4j element
 * the pair was read from.
 */
package integrate;

import org.dom4j.Element;

class Parameter {

	private String formalPara;
	private String actualPara;
	private Element element;
	
	
	public String getFormalPara() {
		return formalPara;
	}
	public void setFormalPara(String formalPara) {
		this.formalPara = formalPara;
	}
	public String getActualPara() {
		return actualPara;
	}
	public void setActualPara(String actualPara) {
		this.actualPara = actualPara;
	}
	public Element getElement() {
		return element;
	}
	public void setElement(Element element) {
		this.element = element;
	}

}
