/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.ixteren.criminal.empire;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.ixteren.criminal.empire.permission.C2D_MESSAGE";
	}
}
