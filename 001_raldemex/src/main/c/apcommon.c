/*
 * The native library apcommon, loaded by com.raldemex.util.CommonNativeMethods.
 * Built by the module's pom.xml into target/libapcommon.so.
 */
#include <jni.h>
#include <time.h>

/* The current wall-clock time in microseconds since the epoch. */
JNIEXPORT jdouble JNICALL Java_com_raldemex_util_CommonNativeMethods_getMicroTime(JNIEnv *env, jclass cls)
{
	struct timespec now;
	clock_gettime(CLOCK_REALTIME, &now);
	return (jdouble) now.tv_sec * 1000000.0 + (jdouble) now.tv_nsec / 1000.0;
}
