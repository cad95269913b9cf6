// Stand-in for Pentaho libloader: a loaded resource.
package org.pentaho.reporting.libraries.resourceloader;

public class Resource {
	private final Object resource;

	public Resource(Object resource) {
		this.resource = resource;
	}

	public Object getResource() {
		return resource;
	}
}
