/*
 * Stand-in for libpisdlib, the game's native engine, which is not rebuilt here.
 * Each entry that the Java side declares logs its name and the arguments it received
 * through android.util.Log (tag "pisdlib") and returns.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void log_line(JNIEnv *env, const char *fmt, ...)
{
  char buf[2048];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(buf, sizeof buf, fmt, ap);
  va_end(ap);
  jclass log = (*env)->FindClass(env, "android/util/Log");
  jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
  (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "pisdlib"), (*env)->NewStringUTF(env, buf));
}

/* Logs name(a, b, ...) for string arguments, null as "null" */
static void log_strings(JNIEnv *env, const char *name, int n, jstring *args)
{
  char buf[2048];
  size_t len = snprintf(buf, sizeof buf, "%s(", name);
  for (int k = 0; k < n && len < sizeof buf; k++)
  {
    const char *s = args[k] ? (*env)->GetStringUTFChars(env, args[k], NULL) : NULL;
    len += snprintf(buf + len, sizeof buf - len, "%s%s", k ? ", " : "", s ? s : "null");
    if (s)
      (*env)->ReleaseStringUTFChars(env, args[k], s);
  }
  log_line(env, "%s)", buf);
}

#define VIEW(name) JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDVIEW_##name

VIEW(PISDInitialise)(JNIEnv *env, jobject o, jstring app_data, jstring ext_sd, jstring obb_main, jstring obb_patch)
{
  log_strings(env, "PISDInitialise", 4, (jstring[]){app_data, ext_sd, obb_main, obb_patch});
}

VIEW(PISDSetDisplayInfo)(JNIEnv *env, jobject o, jint width, jint height, jint pixel_depth, jint dpi)
{
  log_line(env, "PISDSetDisplayInfo(%d, %d, %d, %d)", width, height, pixel_depth, dpi);
}

VIEW(PISDRunMainLoop)(JNIEnv *env, jobject o, jint keyboard_offset)
{
  log_line(env, "PISDRunMainLoop(%d)", keyboard_offset);
}

VIEW(PISDRunSoundThread)(JNIEnv *env, jobject o, jint buffer_size)
{
  log_line(env, "PISDRunSoundThread(%d)", buffer_size);
}

VIEW(PISDDrawDownloadSplash)(JNIEnv *env, jobject o)
{
  log_line(env, "PISDDrawDownloadSplash()");
}

VIEW(PISDTouchDown)(JNIEnv *env, jobject o, jint x, jint y)
{
  log_line(env, "PISDTouchDown(%d, %d)", x, y);
}

VIEW(PISDTouchUp)(JNIEnv *env, jobject o, jint x, jint y)
{
  log_line(env, "PISDTouchUp(%d, %d)", x, y);
}

VIEW(PISDTouchMove)(JNIEnv *env, jobject o, jint x, jint y)
{
  log_line(env, "PISDTouchMove(%d, %d)", x, y);
}

VIEW(PISDJoystick)(JNIEnv *env, jobject o, jint n, jint x, jint y)
{
  log_line(env, "PISDJoystick(%d, %d, %d)", n, x, y);
}

VIEW(PISDKeyEvent)(JNIEnv *env, jobject o, jint key_code, jint uni_code, jint down)
{
  log_line(env, "PISDKeyEvent(%d, %d, %d)", key_code, uni_code, down);
}

VIEW(PISDPause)(JNIEnv *env, jobject o)
{
  log_line(env, "PISDPause()");
}

VIEW(PISDResume)(JNIEnv *env, jobject o)
{
  log_line(env, "PISDResume()");
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDSCAN_PISDSCANCallback(JNIEnv *env, jobject o, jstring scan_format, jstring scan_data)
{
  log_strings(env, "PISDSCANCallback", 2, (jstring[]){scan_format, scan_data});
}

JNIEXPORT void JNICALL Java_uk_co_welbenor_java_PISDIAP_PISDIAPCallback(JNIEnv *env, jobject o, jstring purchase_data, jstring data_signature)
{
  log_strings(env, "PISDIAPCallback", 2, (jstring[]){purchase_data, data_signature});
}

JNIEXPORT jboolean JNICALL Java_uk_co_welbenor_java_PISDTARMANAGER_PISDDownloadTar(JNIEnv *env, jobject o, jstring cached_filename, jstring download_url)
{
  log_strings(env, "PISDDownloadTar", 2, (jstring[]){cached_filename, download_url});
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_uk_co_welbenor_java_PISDTARMANAGER_PISDExtractTar(JNIEnv *env, jobject o, jstring archive_dir, jstring data_name, jstring dest_path)
{
  log_strings(env, "PISDExtractTar", 3, (jstring[]){archive_dir, data_name, dest_path});
  return JNI_FALSE;
}
