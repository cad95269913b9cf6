// Stand-in for e4 XWT: called by the loader for each element it creates.
package org.eclipse.e4.xwt.callback;

public interface ICreatedCallback {
	void onCreated(Object element);
}
