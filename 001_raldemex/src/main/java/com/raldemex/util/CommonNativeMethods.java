package com.raldemex.util;

/**
 * Specifies native interface to helper native library
 */
class CommonNativeMethods {
		/* load a customized library */
		static {
			try {
			    System.loadLibrary("apcommon");
			} catch (UnsatisfiedLinkError e1) {
                System.loadLibrary("apcommon10.15");
			}
		}

		public static native double getMicroTime();
}
