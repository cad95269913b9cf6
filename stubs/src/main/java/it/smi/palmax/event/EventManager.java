// Stand-in for the maker's event library: keeps registered observers and calls each @Observes method whose parameter type and qualifiers match a fired event.
package it.smi.palmax.event;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.event.Observes;
import javax.inject.BindingType;

import org.apache.log4j.Logger;

public final class EventManager {

	private static final Logger log = Logger.getLogger(EventManager.class);
	private static final List<Object> observers = new CopyOnWriteArrayList<>();
	private static final Map<Class<?>, List<Observer>> methods = new ConcurrentHashMap<>();

	private EventManager() {
	}

	public static void registerObserver(Object observer) {
		if (observers.stream().noneMatch(o -> o == observer))
			observers.add(observer);
	}

	public static void removeObserver(Object observer) {
		observers.removeIf(o -> o == observer);
	}

	/** Calls every registered observer method whose parameter accepts the payload and whose qualifiers the event carries. */
	public static void deliver(Object payload, Collection<Class<?>> qualifiers) {
		if (payload == null)
			return;
		for (Object o : observers) {
			for (Observer m : methods.computeIfAbsent(o.getClass(), EventManager::scan)) {
				if (!m.type.isInstance(payload) || !qualifiers.containsAll(m.qualifiers))
					continue;
				try {
					m.method.invoke(o, payload);
				} catch (InvocationTargetException e) {
					log.error("Observer " + m.method + " failed", e.getCause());
				} catch (IllegalAccessException e) {
					log.error("Observer " + m.method + " not callable", e);
				}
			}
		}
	}

	private static List<Observer> scan(Class<?> c) {
		List<Observer> found = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Method m : k.getDeclaredMethods()) {
				if (m.getParameterCount() != 1 || m.isBridge() || !seen.add(m.getName() + m.getParameterTypes()[0].getName()))
					continue;
				Annotation[] anns = m.getParameterAnnotations()[0];
				if (anns.length == 0 || Arrays.stream(anns).noneMatch(a -> a instanceof Observes))
					continue;
				Set<Class<?>> q = new HashSet<>();
				for (Annotation a : anns)
					if (a.annotationType().isAnnotationPresent(BindingType.class))
						q.add(a.annotationType());
				m.setAccessible(true);
				found.add(new Observer(m, q));
			}
		}
		return found;
	}

	private static final class Observer {
		final Method method;
		final Class<?> type;
		final Set<Class<?>> qualifiers;

		Observer(Method method, Set<Class<?>> qualifiers) {
			this.method = method;
			this.type = method.getParameterTypes()[0];
			this.qualifiers = qualifiers;
		}
	}
}
