/*
 * Holds one correspondence between an element of the primary XML model and the matching element of
 * the pointcut model, both kept as dom4j elements.
 */
package integrate;

import org.dom4j.Element;

class MappingElement {
	private Element primaryElement;
	
	private Element pointcutElement;
	
	public Element getPrimaryElement() {
		return primaryElement;
	}
	public void setPrimaryElement(Element primaryElement) {
		this.primaryElement = primaryElement;
	}
	public Element getPointcutElement() {
		return pointcutElement;
	}
	public void setPointcutElement(Element pointcutElement) {
		this.pointcutElement = pointcutElement;
	}
	

}
