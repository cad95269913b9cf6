// Stand-in for the draft javax.event API: an event source with fixed qualifiers; fire hands the payload to EventManager.
package javax.event;

import java.util.Arrays;
import java.util.List;

import it.smi.palmax.event.EventManager;

public class Event<T> {

	private final List<Class<?>> qualifiers;

	public Event(Class<?>... qualifiers) {
		this.qualifiers = Arrays.asList(qualifiers);
	}

	public void fire(T payload) {
		EventManager.deliver(payload, qualifiers);
	}
}
