/*
 * Stand-in for the native library "gifjni" that com.ant.liao.GifJniDecoder loads
 * (System.loadLibrary("gifjni")); the library's own .so is not to be had. It gives the
 * decoder's eight native methods over JNI and hands the GIF decoding to giflib.
 *
 * One GIF at a time, as GifJniDecoder's single static status allows:
 *  gifSlurp(path)      reads the whole file, fills the decoder's width/height fields
 *                      (logical screen size) and the static ifHeaderParsed; 0 when done,
 *                      -1 on a parse error or a GIF without images, -2 when interrupted.
 *  interruptDecoding() makes a running gifSlurp stop and return -2.
 *  closeFile(path)     frees the decoded file.
 *  getImageCount()     number of frames.
 *  getFrameAt(i)       frame i composed onto the screen (disposal and transparency
 *                      applied), width*height ARGB ints for Bitmap.createBitmap.
 *  getDelayAt(i)       delay of frame i in ms (100 ms where the file gives 0 or 10 ms).
 *  getWidth(), getHeight()  the logical screen size.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            stubs/gifjni/gifjni.c -lgif -o target/native/libgifjni.so
 */
#include <jni.h>
#include <gif_lib.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static GifFileType *gif = NULL;
static volatile int interrupted = 0;
static jint *canvas = NULL;	/* the screen as composed up to frame `composed` */
static jint *saved = NULL;	/* screen kept for DISPOSE_PREVIOUS */
static int composed = -1;
static int screenW = 0, screenH = 0;

/* giflib input callback: reads the file, and fails the read once interrupted */
static int readFile(GifFileType *g, GifByteType *buf, int len) {
	if (interrupted) return 0;
	return (int) fread(buf, 1, (size_t) len, (FILE *) g->UserData);
}

static void freeAll(void) {
	int err;
	if (gif != NULL) DGifCloseFile(gif, &err);
	gif = NULL;
	free(canvas);
	free(saved);
	canvas = saved = NULL;
	composed = -1;
	screenW = screenH = 0;
}

static void controlOf(int i, GraphicsControlBlock *gcb) {
	gcb->DisposalMode = DISPOSAL_UNSPECIFIED;
	gcb->DelayTime = 0;
	gcb->TransparentColor = NO_TRANSPARENT_COLOR;
	DGifSavedExtensionToGCB(gif, i, gcb);
}

static void clearRect(const GifImageDesc *d) {
	for (int y = d->Top; y < d->Top + d->Height && y < screenH; y++)
		for (int x = d->Left; x < d->Left + d->Width && x < screenW; x++)
			canvas[y * screenW + x] = 0;
}

/* draws frame i over the canvas, after undoing frame i-1 as its disposal says */
static void composeFrame(int i) {
	GraphicsControlBlock gcb;
	if (i > 0) {
		controlOf(i - 1, &gcb);
		if (gcb.DisposalMode == DISPOSE_BACKGROUND)
			clearRect(&gif->SavedImages[i - 1].ImageDesc);
		else if (gcb.DisposalMode == DISPOSE_PREVIOUS)
			memcpy(canvas, saved, sizeof(jint) * screenW * screenH);
	}
	controlOf(i, &gcb);
	if (gcb.DisposalMode == DISPOSE_PREVIOUS)
		memcpy(saved, canvas, sizeof(jint) * screenW * screenH);
	SavedImage *img = &gif->SavedImages[i];
	const GifImageDesc *d = &img->ImageDesc;
	ColorMapObject *map = d->ColorMap != NULL ? d->ColorMap : gif->SColorMap;
	if (map == NULL) return;
	for (int y = 0; y < d->Height; y++) {
		int sy = d->Top + y;
		if (sy < 0 || sy >= screenH) continue;
		for (int x = 0; x < d->Width; x++) {
			int sx = d->Left + x;
			int c = img->RasterBits[y * d->Width + x];
			if (sx < 0 || sx >= screenW || c == gcb.TransparentColor || c >= map->ColorCount)
				continue;
			GifColorType rgb = map->Colors[c];
			canvas[sy * screenW + sx] = (jint) (0xFF000000u | (rgb.Red << 16) | (rgb.Green << 8) | rgb.Blue);
		}
	}
	composed = i;
}

JNIEXPORT jint JNICALL Java_com_ant_liao_GifJniDecoder_gifSlurp(JNIEnv *env, jobject self, jstring filename) {
	freeAll();
	interrupted = 0;
	jclass cls = (*env)->GetObjectClass(env, self);
	jfieldID parsed = (*env)->GetStaticFieldID(env, cls, "ifHeaderParsed", "Z");
	(*env)->SetStaticBooleanField(env, cls, parsed, JNI_FALSE);
	const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
	FILE *file = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, filename, path);
	if (file == NULL) return -1;
	int err;
	gif = DGifOpen(file, readFile, &err);
	if (gif == NULL) {
		fclose(file);
		return interrupted ? -2 : -1;
	}
	(*env)->SetStaticBooleanField(env, cls, parsed, JNI_TRUE);
	int ok = DGifSlurp(gif) == GIF_OK && gif->ImageCount > 0;
	fclose(file);
	gif->UserData = NULL;
	if (!ok) {
		freeAll();
		return interrupted ? -2 : -1;
	}
	screenW = gif->SWidth;
	screenH = gif->SHeight;
	canvas = calloc((size_t) screenW * screenH + 1, sizeof(jint));
	saved = calloc((size_t) screenW * screenH + 1, sizeof(jint));
	if (canvas == NULL || saved == NULL) {
		freeAll();
		return -1;
	}
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "width", "I"), screenW);
	(*env)->SetIntField(env, self, (*env)->GetFieldID(env, cls, "height", "I"), screenH);
	return 0;
}

JNIEXPORT void JNICALL Java_com_ant_liao_GifJniDecoder_interruptDecoding(JNIEnv *env, jobject self) {
	interrupted = 1;
}

JNIEXPORT void JNICALL Java_com_ant_liao_GifJniDecoder_closeFile(JNIEnv *env, jobject self, jstring filename) {
	freeAll();
}

JNIEXPORT jint JNICALL Java_com_ant_liao_GifJniDecoder_getImageCount(JNIEnv *env, jobject self) {
	return gif != NULL ? gif->ImageCount : 0;
}

JNIEXPORT jintArray JNICALL Java_com_ant_liao_GifJniDecoder_getFrameAt(JNIEnv *env, jobject self, jint index) {
	if (gif == NULL || index < 0 || index >= gif->ImageCount) return NULL;
	if (index <= composed) {
		memset(canvas, 0, sizeof(jint) * screenW * screenH);
		composed = -1;
	}
	while (composed < index) composeFrame(composed + 1);
	jintArray pixels = (*env)->NewIntArray(env, screenW * screenH);
	if (pixels != NULL) (*env)->SetIntArrayRegion(env, pixels, 0, screenW * screenH, canvas);
	return pixels;
}

JNIEXPORT jint JNICALL Java_com_ant_liao_GifJniDecoder_getDelayAt(JNIEnv *env, jobject self, jint index) {
	if (gif == NULL || index < 0 || index >= gif->ImageCount) return 0;
	GraphicsControlBlock gcb;
	controlOf(index, &gcb);
	return gcb.DelayTime <= 1 ? 100 : gcb.DelayTime * 10;
}

JNIEXPORT jint JNICALL Java_com_ant_liao_GifJniDecoder_getWidth(JNIEnv *env, jobject self) {
	return screenW;
}

JNIEXPORT jint JNICALL Java_com_ant_liao_GifJniDecoder_getHeight(JNIEnv *env, jobject self) {
	return screenH;
}
