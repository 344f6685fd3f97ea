package br.resources;

/**
 * Resource ids.
 */
public final class ResourceIds {
	
	/**
	 * String resource ids.
	 */
	public static final class Strings {
		
		/**
		 * Constant the platform resource lookup resolves to the application name string.
		 */
		public static final int app_name = 2131099743;
	}

	/**
	 * Drawable resource ids.
	 */
	public static final class Drawables {
		
		/**
		 * Constant resolved to the launcher icon drawable.
		 */
		public static final int ic_launcher = 2130837652;
	}
	

}
