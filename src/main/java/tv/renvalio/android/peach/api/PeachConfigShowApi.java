/*
 * Subclasses ConfigShowApi without adding behaviour, and supplies two config id constants, one for
 * the bottom ad and one for the popup message, to pass as configId.
 */
package tv.renvalio.android.peach.api;

import tv.renvalio.android.api.ConfigShowApi;

public class PeachConfigShowApi<T> extends ConfigShowApi<T>{
	private static final long serialVersionUID = 1L;

	public static final String CONFIG_ID_BOTTOM_AD = "bottom_ad";
	public static final String CONFIG_ID_POPUP_MESSAGE = "popup";
	
	public PeachConfigShowApi(Class<T> clz, String configId) {
		super(clz, configId);
	}
	
}
