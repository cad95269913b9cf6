// Stand-in for e4 XWT: the option keys the loader reads.
package org.eclipse.e4.xwt;

public interface IXWTLoader {
	/** Option whose value, an {@link org.eclipse.e4.xwt.callback.ICreatedCallback}, hears of every created element. */
	String CREATED_CALLBACK = "XWT.CreatedCallback";
}
