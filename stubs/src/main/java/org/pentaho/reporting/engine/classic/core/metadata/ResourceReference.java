// Stand-in for Pentaho classic reporting: a resource a data factory reads.
package org.pentaho.reporting.engine.classic.core.metadata;

public class ResourceReference {
}
