// Stand-in for Pentaho classic reporting: engine start-up; templates are read only once it has started.
package org.pentaho.reporting.engine.classic.core;

public final class ClassicEngineBoot {
	private static final ClassicEngineBoot INSTANCE = new ClassicEngineBoot();
	private volatile boolean started;

	private ClassicEngineBoot() {
	}

	public static ClassicEngineBoot getInstance() {
		return INSTANCE;
	}

	public void start() {
		started = true;
	}

	public boolean isStarted() {
		return started;
	}
}
