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
                try {
                    System.loadLibrary("apcommon10.15");
                } catch(UnsatisfiedLinkError e2) {
                    throw e2;
                }
			}
		}

		public static native double getMicroTime();
}
