/*
 * glujni.c - a stand-in for the game's native library (libglujni), which is not in the project.
 * It exports every native method of com.nordanix.android.GluJNI, so that GameLet's
 * System.loadLibrary("glujni") and the calls after it work. It runs no game. It writes one line
 * per call, so that tests can read what reached native, and it returns success.
 *
 * Log: each line is appended to the file named by the environment variable GLUJNI_LOG when it
 * is set, else written to standard error. It is flushed after each line, and a mutex guards it
 * because calls come from more than one thread.
 *
 * Line format: the method name, then each argument in declaration order, one space before each.
 *   int, long       decimal, e.g. "keyPressed 4", "testNotification 1700000000000"
 *   byte[]          the text it carries, up to its first NUL byte or its end. A byte below 0x20
 *                   is written as \xHH, so that a line stays one line. A null array is "null".
 *   char[][]        "[n]", where n is the number of rows, then "|" and the text of each row
 *                   that is a char[] (up to its first NUL; other chars as \uHHHH), or "null"
 *   FileDescriptor  its int descriptor, or "null"
 * e.g. "systemEvent 1 0 null", "initResPaths /path/res /path/save /path/tmp/".
 * tickAndDraw is logged on its 1st, 31st, 61st ... call after each initNativeLibrary only.
 *
 * Results: every int-returning call returns 0, except these:
 *   systemEvent(7 SYSTEM_EVENT_CHECKSUM, n, bytes): the CRC-32 (the same value as
 *     java.util.zip.CRC32) of all the bytes of the array, as a signed int. It is 0 for null.
 *   systemEvent(11 SYSTEM_EVENT_CSTRINGTOKEY, n, str): the CRC-32 of the string's bytes before
 *     its first NUL, as a signed int. It is 0 for null.
 *   nativeChecksum(name, len, a, b, c): the CRC-32 of all the bytes of the file named by the
 *     first len bytes of name, as a long from 0 to 2^32-1. It is -1 when the file can't be read.
 *     The three ints are only logged: the one caller passes (file size, 1024, 128 * 1024).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_nordanix_android_GluJNI_##name

static pthread_mutex_t log_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned long tick_calls;

static uint32_t crc32_update(uint32_t crc, const unsigned char *p, size_t n)
{
	int k;
	crc = ~crc;
	while (n--) {
		crc ^= *p++;
		for (k = 0; k < 8; k++)
			crc = (crc >> 1) ^ (0xEDB88320u & -(crc & 1));
	}
	return ~crc;
}

/* Copies the array's bytes into a new NUL-terminated buffer; *len gets the count. NULL for null. */
static char *bytes_of(JNIEnv *env, jbyteArray a, jsize *len)
{
	char *buf;
	if (a == NULL)
		return NULL;
	*len = (*env)->GetArrayLength(env, a);
	buf = malloc(*len + 1);
	if (buf == NULL)
		return NULL;
	(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) buf);
	buf[*len] = '\0';
	return buf;
}

static void put_bytes(JNIEnv *env, FILE *out, jbyteArray a)
{
	jsize len, i;
	char *buf = bytes_of(env, a, &len);
	if (buf == NULL) {
		fputs("null", out);
		return;
	}
	for (i = 0; i < len && buf[i] != '\0'; i++) {
		if ((unsigned char) buf[i] < 0x20)
			fprintf(out, "\\x%02x", (unsigned char) buf[i]);
		else
			fputc(buf[i], out);
	}
	free(buf);
}

/* "[n]", then "|" and the text of each row that is a char[], up to its first NUL. */
static void put_rows(JNIEnv *env, FILE *out, jobjectArray a)
{
	jsize n = (*env)->GetArrayLength(env, a), i, k, len;
	jclass chars = (*env)->FindClass(env, "[C");
	jobject row;
	jchar c;

	fprintf(out, "[%d]", (int) n);
	for (i = 0; i < n; i++) {
		row = (*env)->GetObjectArrayElement(env, a, i);
		if (row == NULL || !(*env)->IsInstanceOf(env, row, chars))
			continue;
		fputc('|', out);
		len = (*env)->GetArrayLength(env, row);
		for (k = 0; k < len; k++) {
			(*env)->GetCharArrayRegion(env, row, k, 1, &c);
			if (c == 0)
				break;
			if (c < 0x20 || c > 0x7e)
				fprintf(out, "\\u%04x", c);
			else
				fputc(c, out);
		}
		(*env)->DeleteLocalRef(env, row);
	}
}

static int fd_of(JNIEnv *env, jobject fdo)
{
	jclass c = (*env)->GetObjectClass(env, fdo);
	jfieldID f = (*env)->GetFieldID(env, c, "fd", "I"); /* OpenJDK */
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		f = (*env)->GetFieldID(env, c, "descriptor", "I"); /* Android */
	}
	if (f == NULL) {
		(*env)->ExceptionClear(env);
		return -1;
	}
	return (*env)->GetIntField(env, fdo, f);
}

/* types: i int, j long, b byte[], c char[][], f FileDescriptor; one letter per argument. */
static void logcall(JNIEnv *env, const char *name, const char *types, ...)
{
	const char *path = getenv("GLUJNI_LOG");
	FILE *out;
	jobject o;
	va_list ap;

	pthread_mutex_lock(&log_lock);
	out = path != NULL ? fopen(path, "a") : stderr;
	if (out != NULL) {
		fputs(name, out);
		va_start(ap, types);
		for (; *types; types++) {
			fputc(' ', out);
			if (*types == 'i') {
				fprintf(out, "%d", (int) va_arg(ap, jint));
			} else if (*types == 'j') {
				fprintf(out, "%lld", (long long) va_arg(ap, jlong));
			} else if (*types == 'b') {
				put_bytes(env, out, va_arg(ap, jbyteArray));
			} else if ((o = va_arg(ap, jobject)) == NULL) {
				fputs("null", out);
			} else if (*types == 'c') {
				put_rows(env, out, o);
			} else {
				fprintf(out, "%d", fd_of(env, o));
			}
		}
		va_end(ap);
		fputc('\n', out);
		fflush(out);
		if (out != stderr)
			fclose(out);
	}
	pthread_mutex_unlock(&log_lock);
}

FN(jint, initNativeLibrary)(JNIEnv *env, jclass cls, jint width, jint height, jint textureSizeMax,
		jbyteArray locale, jbyteArray language, jbyteArray deviceID, jbyteArray versionMajor,
		jbyteArray versionMinor, jbyteArray versionMicro, jbyteArray platformVersion,
		jbyteArray timezone, jbyteArray deviceModel, jbyteArray packageID, jbyteArray countryCode,
		jbyteArray platformVersionNice)
{
	logcall(env, "initNativeLibrary", "iiibbbbbbbbbbbb", width, height, textureSizeMax, locale,
			language, deviceID, versionMajor, versionMinor, versionMicro, platformVersion,
			timezone, deviceModel, packageID, countryCode, platformVersionNice);
	__atomic_store_n(&tick_calls, 0, __ATOMIC_RELAXED);
	return 0;
}

FN(void, setJavaGeneratedConstants)(JNIEnv *env, jclass cls, jint a0, jint a1, jint a2, jint a3,
		jint a4, jint a5, jint a6, jint a7, jint a8, jint a9, jint a10, jint a11, jint a12,
		jint a13, jint a14, jint a15, jint a16, jint a17)
{
	logcall(env, "setJavaGeneratedConstants", "iiiiiiiiiiiiiiiiii", a0, a1, a2, a3, a4, a5, a6,
			a7, a8, a9, a10, a11, a12, a13, a14, a15, a16, a17);
}

FN(void, initGLAttributes)(JNIEnv *env, jclass cls, jint colorFormat, jint arg1, jint arg2,
		jint depthSize, jint stencilSize)
{
	logcall(env, "initGLAttributes", "iiiii", colorFormat, arg1, arg2, depthSize, stencilSize);
}

FN(jint, initInternalResFile)(JNIEnv *env, jclass cls, jobject fd, jbyteArray file, jint debug,
		jint offset)
{
	logcall(env, "initInternalResFile", "fbii", fd, file, debug, offset);
	return 0;
}

FN(jint, systemEvent)(JNIEnv *env, jclass cls, jint event, jint iparam, jbyteArray param)
{
	jsize len = 0;
	char *buf = NULL;
	jint ret = 0;

	logcall(env, "systemEvent", "iib", event, iparam, param);
	if (event == 7 || event == 11)
		buf = bytes_of(env, param, &len);
	if (buf != NULL)
		ret = (jint) crc32_update(0, (unsigned char *) buf, event == 7 ? (size_t) len : strlen(buf));
	free(buf);
	return ret;
}

FN(void, doReferenceHandlingTest)(JNIEnv *env, jclass cls, jobjectArray test)
{
	logcall(env, "doReferenceHandlingTest", "c", test);
}

FN(void, gnsCallbackEvent)(JNIEnv *env, jclass cls, jint event, jint success, jbyteArray value)
{
	logcall(env, "gnsCallbackEvent", "iib", event, success, value);
}

FN(jint, iapCallbackEvent)(JNIEnv *env, jclass cls, jint event, jint success, jbyteArray value)
{
	logcall(env, "iapCallbackEvent", "iib", event, success, value);
	return 0;
}

FN(void, javaToNativeFacebook)(JNIEnv *env, jclass cls, jint event, jint success,
		jbyteArray value, jobjectArray csPreserve)
{
	logcall(env, "javaToNativeFacebook", "iibc", event, success, value, csPreserve);
}

FN(jlong, nativeChecksum)(JNIEnv *env, jclass cls, jbyteArray filename, jint filenameLength,
		jint fileSize, jint fileblock, jint offset)
{
	unsigned char block[65536];
	uint32_t crc = 0;
	jsize len = 0;
	size_t n;
	FILE *f = NULL;
	char *name = bytes_of(env, filename, &len);

	logcall(env, "nativeChecksum", "biiii", filename, filenameLength, fileSize, fileblock, offset);
	if (name != NULL && filenameLength >= 0 && filenameLength <= len) {
		name[filenameLength] = '\0';
		f = fopen(name, "rb");
	}
	free(name);
	if (f == NULL)
		return -1;
	while ((n = fread(block, 1, sizeof block, f)) > 0)
		crc = crc32_update(crc, block, n);
	n = ferror(f);
	fclose(f);
	return n ? -1 : (jlong) crc;
}

FN(void, closeJNILink)(JNIEnv *env, jclass cls)
{
	logcall(env, "closeJNILink", "");
}

FN(jint, initJNILink)(JNIEnv *env, jclass cls, jbyteArray path, jint offset)
{
	logcall(env, "initJNILink", "bi", path, offset);
	return 0;
}

FN(void, initResPaths)(JNIEnv *env, jclass cls, jbyteArray res, jbyteArray saveDir, jbyteArray temp)
{
	logcall(env, "initResPaths", "bbb", res, saveDir, temp);
}

FN(void, keyPressed)(JNIEnv *env, jclass cls, jint key)
{
	logcall(env, "keyPressed", "i", key);
}

FN(void, keyReleased)(JNIEnv *env, jclass cls, jint key)
{
	logcall(env, "keyReleased", "i", key);
}

FN(void, pointerDragged)(JNIEnv *env, jclass cls, jint x, jint y, jint index)
{
	logcall(env, "pointerDragged", "iii", x, y, index);
}

FN(void, pointerPressed)(JNIEnv *env, jclass cls, jint x, jint y, jint index)
{
	logcall(env, "pointerPressed", "iii", x, y, index);
}

FN(void, pointerReleased)(JNIEnv *env, jclass cls, jint x, jint y, jint index)
{
	logcall(env, "pointerReleased", "iii", x, y, index);
}

FN(void, reportAccelerometerPosition)(JNIEnv *env, jclass cls, jint x, jint y, jint z)
{
	logcall(env, "reportAccelerometerPosition", "iii", x, y, z);
}

FN(void, requestAudioData)(JNIEnv *env, jclass cls)
{
	logcall(env, "requestAudioData", "");
}

FN(void, setAdDimensions)(JNIEnv *env, jclass cls, jint height, jint heightTV, jint heightTablet,
		jint marginL, jint marginT, jint marginR)
{
	logcall(env, "setAdDimensions", "iiiiii", height, heightTV, heightTablet, marginL, marginT,
			marginR);
}

FN(void, tickAndDraw)(JNIEnv *env, jclass cls, jint elapsed, jint runMode)
{
	if (__atomic_fetch_add(&tick_calls, 1, __ATOMIC_RELAXED) % 30 == 0)
		logcall(env, "tickAndDraw", "ii", elapsed, runMode);
}

FN(void, updateTime)(JNIEnv *env, jclass cls, jint seconds)
{
	logcall(env, "updateTime", "i", seconds);
}

FN(void, testNotification)(JNIEnv *env, jclass cls, jlong when)
{
	logcall(env, "testNotification", "j", when);
}
