/*
 * JNI side of the TessBaseAPI stand-in (stubs/com/googlecode/tesseract/android): each call maps
 * to one call of Tesseract's C API. The Java long handle is the TessBaseAPI pointer.
 */
#include <jni.h>
#include <stdlib.h>
#include <stdint.h>
#include <tesseract/capi.h>

#define TESS(h) ((TessBaseAPI *)(intptr_t)(h))

JNIEXPORT jlong JNICALL Java_com_googlecode_tesseract_android_TessBaseAPI_nativeCreate(JNIEnv *env, jclass cls)
{
	return (jlong)(intptr_t)TessBaseAPICreate();
}

/*
 * dataPath is the tessdata folder itself; Tesseract returns 0 on success. A failed Init leaves a
 * half-made engine that crashes in GetUTF8Text, so End drops it: text then comes back NULL.
 */
JNIEXPORT jboolean JNICALL Java_com_googlecode_tesseract_android_TessBaseAPI_nativeInit(JNIEnv *env, jclass cls, jlong h, jstring dataPath, jstring language)
{
	const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
	const char *lang = (*env)->GetStringUTFChars(env, language, NULL);
	int res = TessBaseAPIInit3(TESS(h), path, lang);
	(*env)->ReleaseStringUTFChars(env, dataPath, path);
	(*env)->ReleaseStringUTFChars(env, language, lang);
	if (res != 0)
		TessBaseAPIEnd(TESS(h));
	return res == 0;
}

/* Android ARGB ints become packed RGB bytes (alpha dropped); Tesseract keeps its own copy. */
JNIEXPORT void JNICALL Java_com_googlecode_tesseract_android_TessBaseAPI_nativeSetImage(JNIEnv *env, jclass cls, jlong h, jintArray pixels, jint width, jint height)
{
	jint *px = (*env)->GetIntArrayElements(env, pixels, NULL);
	unsigned char *rgb = malloc((size_t)width * height * 3), *p = rgb;
	for (size_t i = 0, n = (size_t)width * height; i < n; i++)
	{
		*p++ = (px[i] >> 16) & 0xff;
		*p++ = (px[i] >> 8) & 0xff;
		*p++ = px[i] & 0xff;
	}
	(*env)->ReleaseIntArrayElements(env, pixels, px, JNI_ABORT);
	TessBaseAPISetImage(TESS(h), rgb, width, height, 3, width * 3);
	free(rgb);
}

JNIEXPORT void JNICALL Java_com_googlecode_tesseract_android_TessBaseAPI_nativeSetPageSegMode(JNIEnv *env, jclass cls, jlong h, jint mode)
{
	TessBaseAPISetPageSegMode(TESS(h), (TessPageSegMode)mode);
}

JNIEXPORT jstring JNICALL Java_com_googlecode_tesseract_android_TessBaseAPI_nativeGetUTF8Text(JNIEnv *env, jclass cls, jlong h)
{
	char *text = TessBaseAPIGetUTF8Text(TESS(h));
	if (text == NULL)
		return NULL;
	jstring res = (*env)->NewStringUTF(env, text);
	TessDeleteText(text);
	return res;
}

JNIEXPORT void JNICALL Java_com_googlecode_tesseract_android_TessBaseAPI_nativeEnd(JNIEnv *env, jclass cls, jlong h)
{
	TessBaseAPIDelete(TESS(h));
}
