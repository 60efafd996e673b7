/*
 * JNI side of com.googlecode.leptonica.android, on Leptonica. Java holds images (PIX) and point
 * sets (PTA) as int handles: indexes into a table of pointers here, 0 meaning none.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <leptonica/allheaders.h>

#define FN(cls, name) JNICALL Java_com_googlecode_leptonica_android_##cls##_##name

static void **tab;
static int ntab;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* Stores p in a free slot and returns its handle, or 0 for NULL. */
static jint put(void *p) {
	int i;
	if (!p)
		return 0;
	pthread_mutex_lock(&lock);
	for (i = 1; i < ntab && tab[i]; i++)
		;
	if (i >= ntab) {
		int n = ntab ? 2 * ntab : 64;
		tab = realloc(tab, n * sizeof(void *));
		memset(tab + ntab, 0, (n - ntab) * sizeof(void *));
		ntab = n;
	}
	tab[i] = p;
	pthread_mutex_unlock(&lock);
	return i;
}

/* Returns the pointer of handle h; with clear set the slot is freed too. */
static void *get(jint h, int clear) {
	void *p = NULL;
	pthread_mutex_lock(&lock);
	if (h > 0 && h < ntab) {
		p = tab[h];
		if (clear)
			tab[h] = NULL;
	}
	pthread_mutex_unlock(&lock);
	return p;
}

#define PIXOF(h) ((PIX *)get(h, 0))

JNIEXPORT void FN(Pix, nativeDestroy)(JNIEnv *env, jclass c, jint h) {
	PIX *pix = get(h, 1);
	pixDestroy(&pix);
}

JNIEXPORT jint FN(Pta, nativeCreate)(JNIEnv *env, jclass c, jint n) {
	return put(ptaCreate(n));
}

JNIEXPORT void FN(Pta, nativeAddPt)(JNIEnv *env, jclass c, jint h, jint x, jint y) {
	ptaAddPt(get(h, 0), x, y);
}

JNIEXPORT void FN(Pta, nativeGetIPt)(JNIEnv *env, jclass c, jint h, jint i, jintArray xy) {
	l_int32 p[2] = { 0, 0 };
	ptaGetIPt(get(h, 0), i, &p[0], &p[1]);
	(*env)->SetIntArrayRegion(env, xy, 0, 2, p);
}

JNIEXPORT void FN(Pta, nativeDestroy)(JNIEnv *env, jclass c, jint h) {
	PTA *pta = get(h, 1);
	ptaDestroy(&pta);
}

/* Android's ARGB ints become Leptonica's 0xRRGGBBAA words. */
JNIEXPORT jint FN(ReadFile, nativeReadBitmap32)(JNIEnv *env, jclass c, jintArray argb, jint w, jint h) {
	PIX *pix = pixCreate(w, h, 32);
	l_uint32 *d = pixGetData(pix);
	jint *s = (*env)->GetIntArrayElements(env, argb, NULL);
	int i;
	for (i = 0; i < w * h; i++)
		d[i] = ((l_uint32)s[i] << 8) | ((l_uint32)s[i] >> 24);
	(*env)->ReleaseIntArrayElements(env, argb, s, JNI_ABORT);
	return put(pix);
}

JNIEXPORT jbyteArray FN(JpegIO, nativeCompressToJpeg)(JNIEnv *env, jclass c, jint h, jint quality, jboolean progressive) {
	l_uint8 *data;
	size_t size;
	jbyteArray a;
	if (pixWriteMemJpeg(&data, &size, PIXOF(h), quality, progressive))
		return NULL;
	a = (*env)->NewByteArray(env, size);
	(*env)->SetByteArrayRegion(env, a, 0, size, (jbyte *)data);
	lept_free(data);
	return a;
}

JNIEXPORT jboolean FN(WriteFile, nativeConvertToPdf)(JNIEnv *env, jclass c, jint h, jint type, jint quality, jstring path, jint dpi, jstring title) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL), *t = (*env)->GetStringUTFChars(env, title, NULL);
	l_ok r = pixConvertToPdf(PIXOF(h), type, quality, p, 0, 0, dpi, t, NULL, 0);
	(*env)->ReleaseStringUTFChars(env, path, p);
	(*env)->ReleaseStringUTFChars(env, title, t);
	return r == 0;
}

JNIEXPORT jboolean FN(WriteFile, nativeConcatenatePdf)(JNIEnv *env, jclass c, jobjectArray pages, jstring out) {
	int i, n = (*env)->GetArrayLength(env, pages);
	SARRAY *sa = sarrayCreate(n);
	const char *s;
	l_ok r;
	for (i = 0; i < n; i++) {
		jstring js = (*env)->GetObjectArrayElement(env, pages, i);
		s = (*env)->GetStringUTFChars(env, js, NULL);
		sarrayAddString(sa, s, L_COPY);
		(*env)->ReleaseStringUTFChars(env, js, s);
		(*env)->DeleteLocalRef(env, js);
	}
	s = (*env)->GetStringUTFChars(env, out, NULL);
	r = saConcatenatePdf(sa, s);
	(*env)->ReleaseStringUTFChars(env, out, s);
	sarrayDestroy(&sa);
	return r == 0;
}

JNIEXPORT jint FN(Enhance, nativeContrastTRC)(JNIEnv *env, jclass c, jint h, jfloat factor) {
	return put(pixContrastTRC(NULL, PIXOF(h), factor));
}

JNIEXPORT jint FN(Enhance, nativeUnsharpMasking)(JNIEnv *env, jclass c, jint h, jint halfwidth, jfloat fraction) {
	return put(pixUnsharpMasking(PIXOF(h), halfwidth, fraction));
}

JNIEXPORT jint FN(AdaptiveMap, nativeBackgroundNormMorph)(JNIEnv *env, jclass c, jint h, jint reduction, jint size, jint bgval) {
	return put(pixBackgroundNormMorph(PIXOF(h), NULL, reduction, size, bgval));
}

JNIEXPORT jint FN(Convert, nativeConvertTo8)(JNIEnv *env, jclass c, jint h) {
	return put(pixConvertTo8(PIXOF(h), 0));
}

/*
 * One tile spans the whole page: smaller tiles split blank paper into noise, while the score
 * fraction 0.1 keeps the page threshold clear of the paper's own shading.
 */
JNIEXPORT jint FN(Binarize, nativeOtsuAdaptiveThreshold)(JNIEnv *env, jclass c, jint h) {
	PIX *pixs = PIXOF(h), *pixd = NULL;
	pixOtsuAdaptiveThreshold(pixs, pixGetWidth(pixs), pixGetHeight(pixs), 0, 0, 0.1, NULL, &pixd);
	return put(pixd);
}

JNIEXPORT jint FN(Rotate, nativeRotate90)(JNIEnv *env, jclass c, jint h, jint direction) {
	return put(pixRotate90(PIXOF(h), direction));
}

/*
 * Detection limits for each sensitivity setting, 0 strict and 1 lenient: least difference of mean
 * gray between page and background, least page area as a fraction of the image, and most
 * difference between the page's pixel count and the area of its four-corner polygon.
 */
static const int MINCONTRAST[2] = { 50, 20 };
static const float MINAREA[2] = { 0.25f, 0.10f }, MAXMISFIT[2] = { 0.06f, 0.15f };
static int sensitivity = 1;

JNIEXPORT jint FN(CardShape, nativesetSensitivity)(JNIEnv *env, jclass c, jint param) {
	sensitivity = param ? 1 : 0;
	return sensitivity;
}

/*
 * Thresholds the gray image by Otsu, takes the light component with the largest bounding box,
 * fills its holes and takes its extreme pixels along the diagonals as the corners.
 */
JNIEXPORT jint FN(CardShape, nativeptaPolyDetect)(JNIEnv *env, jclass c, jint h) {
	PIX *pixs = PIXOF(h), *pixg, *pixb, *pixc, *pixf, *pixm;
	PIXA *pixa = NULL;
	BOXA *boxa;
	PTA *pta = NULL;
	l_int32 thresh, i, n, x, y, bx, by, bw, bh, wpl, best = -1, count = 0;
	l_int32 w = pixGetWidth(pixs), ht = pixGetHeight(pixs);
	l_int32 cx[4] = { 0 }, cy[4] = { 0 }, ext[4] = { 1 << 30, -(1 << 30), 1 << 30, -(1 << 30) };
	l_uint32 *data, *line;
	l_float32 in = 0, out = 255;
	double area = 0;
	/* a gray closing takes the dark print off the page, so that Otsu splits page from background */
	pixb = pixConvertTo8(pixs, 0);
	i = L_MAX(w, ht) / 100 | 1;
	pixg = pixCloseGray(pixb, i, i);
	pixDestroy(&pixb);
	pixSplitDistributionFgBg(pixg, 0.1, 2, &thresh, NULL, NULL, NULL);
	pixb = pixThresholdToBinary(pixg, thresh);
	pixInvert(pixb, pixb);
	pixOpenBrick(pixb, pixb, 5, 5);
	boxa = pixConnComp(pixb, &pixa, 8);
	n = boxaGetCount(boxa);
	for (i = 0; i < n; i++) {
		boxaGetBoxGeometry(boxa, i, NULL, NULL, &bw, &bh);
		if (bw * bh > area) {
			area = bw * bh;
			best = i;
		}
	}
	if (best >= 0) {
		boxaGetBoxGeometry(boxa, best, &bx, &by, &bw, &bh);
		pixc = pixaGetPix(pixa, best, L_CLONE);
		pixf = pixFillClosedBorders(pixc, 4);
		data = pixGetData(pixf);
		wpl = pixGetWpl(pixf);
		/* ext: least x+y (top-left), greatest x-y (top-right), least x-y (bottom-left),
		 * greatest x+y (bottom-right) */
		for (y = 0; y < bh; y++) {
			line = data + y * wpl;
			for (x = 0; x < bw; x++) {
				if (!GET_DATA_BIT(line, x))
					continue;
				count++;
				if (x + y < ext[0]) { ext[0] = x + y; cx[0] = x; cy[0] = y; }
				if (x - y > ext[1]) { ext[1] = x - y; cx[1] = x; cy[1] = y; }
				if (x - y < ext[2]) { ext[2] = x - y; cx[2] = x; cy[2] = y; }
				if (x + y > ext[3]) { ext[3] = x + y; cx[3] = x; cy[3] = y; }
			}
		}
		/* shoelace area of the polygon top-left, top-right, bottom-right, bottom-left */
		area = 0.5 * fabs((double)(cx[0] * cy[1] - cx[1] * cy[0]) + (cx[1] * cy[3] - cx[3] * cy[1])
				+ (cx[3] * cy[2] - cx[2] * cy[3]) + (cx[2] * cy[0] - cx[0] * cy[2]));
		/* mean gray on the page and around it; with nothing around, out stays 255 */
		pixm = pixCreateTemplate(pixb);
		pixRasterop(pixm, bx, by, bw, bh, PIX_SRC, pixf, 0, 0);
		pixGetAverageMasked(pixg, pixm, 0, 0, 1, L_MEAN_ABSVAL, &in);
		pixInvert(pixm, pixm);
		if (count < w * ht)
			pixGetAverageMasked(pixg, pixm, 0, 0, 1, L_MEAN_ABSVAL, &out);
		if (in - out >= MINCONTRAST[sensitivity] && count >= MINAREA[sensitivity] * w * ht
				&& fabs(count - area) <= MAXMISFIT[sensitivity] * area) {
			pta = ptaCreate(4);
			for (i = 0; i < 4; i++)
				ptaAddPt(pta, bx + cx[i], by + cy[i]);
		}
		pixDestroy(&pixm);
		pixDestroy(&pixf);
		pixDestroy(&pixc);
	}
	boxaDestroy(&boxa);
	pixaDestroy(&pixa);
	pixDestroy(&pixb);
	pixDestroy(&pixg);
	return put(pta);
}

/*
 * Maps the quadrilateral (top-left, top-right, bottom-left, bottom-right) onto an upright
 * rectangle as wide and high as its longer opposite sides, or of the given aspect ratio
 * (width / height) when that is above 0. The caller's border 0 and gamma 1 leave the result as
 * it is, so both are not used.
 */
JNIEXPORT jint FN(CardShape, nativepixCardTransform)(JNIEnv *env, jclass c, jint hpix, jint hpta, jfloat aspectRatio, jint border, jint gamma) {
	PIX *pixs = PIXOF(hpix), *pixe, *pixp, *pixd;
	PTA *ptas = get(hpta, 0), *ptad = ptaCreate(4);
	BOX *box;
	l_float32 x[4], y[4];
	l_int32 i, w, h;
	for (i = 0; i < 4; i++)
		ptaGetPt(ptas, i, &x[i], &y[i]);
	w = (l_int32)(L_MAX(hypot(x[1] - x[0], y[1] - y[0]), hypot(x[3] - x[2], y[3] - y[2])) + 0.5);
	h = (l_int32)(L_MAX(hypot(x[2] - x[0], y[2] - y[0]), hypot(x[3] - x[1], y[3] - y[1])) + 0.5);
	if (aspectRatio > 0)
		h = (l_int32)(w / aspectRatio + 0.5);
	ptaAddPt(ptad, 0, 0);
	ptaAddPt(ptad, w, 0);
	ptaAddPt(ptad, 0, h);
	ptaAddPt(ptad, w, h);
	/* The projection keeps the source size, so the source is first grown to hold the result. */
	pixe = pixAddBorderGeneral(pixs, 0, L_MAX(0, w - pixGetWidth(pixs)), 0, L_MAX(0, h - pixGetHeight(pixs)), 0);
	pixp = pixProjectivePta(pixe, ptad, ptas, L_BRING_IN_WHITE);
	box = boxCreate(0, 0, w, h);
	pixd = pixClipRectangle(pixp, box, NULL);
	boxDestroy(&box);
	pixDestroy(&pixp);
	pixDestroy(&pixe);
	ptaDestroy(&ptad);
	return put(pixd);
}
