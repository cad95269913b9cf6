// Stand-in for Pentaho libloader: a resource could not be loaded.
package org.pentaho.reporting.libraries.resourceloader;

public class ResourceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ResourceException(String message) {
		super(message);
	}

	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
