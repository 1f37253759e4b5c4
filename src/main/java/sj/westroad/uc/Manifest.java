package sj.westroad.uc;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
	/**
	 * Holds permission name strings; C2D_MESSAGE guards this app's C2DM messaging.
	 */
	public static final class permission {
		/** Permission to use C2DM messaging. */
		public static final String C2D_MESSAGE="sj.westroad.permission.C2D_MESSAGE";
	}
}
