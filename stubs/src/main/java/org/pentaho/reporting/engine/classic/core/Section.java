// Stand-in for Pentaho classic reporting: an element holding child elements in order.
package org.pentaho.reporting.engine.classic.core;

import java.util.ArrayList;
import java.util.List;

public abstract class Section extends Element {
	private final List<Element> elements = new ArrayList<>();

	public int getElementCount() {
		return elements.size();
	}

	public Element getElement(int index) {
		return elements.get(index);
	}

	public Element[] getElementArray() {
		return elements.toArray(new Element[0]);
	}

	public void addElement(Element element) {
		elements.add(element);
	}
}
