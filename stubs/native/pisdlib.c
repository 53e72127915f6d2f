/*
 * Stand-in for libpisdlib, the game's native engine, which is not rebuilt here.
 * Each entry that the Java side declares logs its name and the arguments it received
 * through android.util.Log (tag "pisdlib") and returns; PISDDownloadTar and PISDExtractTar
 * do their work through libcurl and libarchive.
 */
#include <jni.h>
#include <archive.h>
#include <archive_entry.h>
#include <curl/curl.h>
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

/* Fetches download_url into cached_filename: true only for a complete, successful transfer */
JNIEXPORT jboolean JNICALL Java_uk_co_welbenor_java_PISDTARMANAGER_PISDDownloadTar(JNIEnv *env, jobject o, jstring cached_filename, jstring download_url)
{
  log_strings(env, "PISDDownloadTar", 2, (jstring[]){cached_filename, download_url});
  const char *file_name = (*env)->GetStringUTFChars(env, cached_filename, NULL);
  const char *url = (*env)->GetStringUTFChars(env, download_url, NULL);
  CURLcode result = CURLE_FAILED_INIT;
  FILE *out = fopen(file_name, "wb");
  CURL *curl = curl_easy_init();
  if (out && curl)
  {
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, out);
    curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
    result = curl_easy_perform(curl);
  }
  if (curl)
    curl_easy_cleanup(curl);
  if (out && fclose(out) != 0 && result == CURLE_OK)
    result = CURLE_WRITE_ERROR;
  if (result != CURLE_OK)
    log_line(env, "PISDDownloadTar: %s", curl_easy_strerror(result));
  (*env)->ReleaseStringUTFChars(env, cached_filename, file_name);
  (*env)->ReleaseStringUTFChars(env, download_url, url);
  return result == CURLE_OK;
}

/* Extracts archive_dir/data_name into dest_path: true only when every entry was extracted */
JNIEXPORT jboolean JNICALL Java_uk_co_welbenor_java_PISDTARMANAGER_PISDExtractTar(JNIEnv *env, jobject o, jstring archive_dir, jstring data_name, jstring dest_path)
{
  log_strings(env, "PISDExtractTar", 3, (jstring[]){archive_dir, data_name, dest_path});
  const char *dir = (*env)->GetStringUTFChars(env, archive_dir, NULL);
  const char *name = (*env)->GetStringUTFChars(env, data_name, NULL);
  const char *dest = (*env)->GetStringUTFChars(env, dest_path, NULL);
  char path[4096];
  struct archive *a = archive_read_new();
  struct archive_entry *entry;
  int r;
  archive_read_support_format_tar(a);
  archive_read_support_filter_all(a);
  snprintf(path, sizeof path, "%s/%s", dir, name);
  r = archive_read_open_filename(a, path, 10240);
  while (r == ARCHIVE_OK && (r = archive_read_next_header(a, &entry)) == ARCHIVE_OK)
  {
    /* Entries land below dest_path */
    snprintf(path, sizeof path, "%s/%s", dest, archive_entry_pathname(entry));
    archive_entry_set_pathname(entry, path);
    if (archive_entry_hardlink(entry))
    {
      snprintf(path, sizeof path, "%s/%s", dest, archive_entry_hardlink(entry));
      archive_entry_set_hardlink(entry, path);
    }
    r = archive_read_extract(a, entry, 0);
  }
  if (r != ARCHIVE_EOF)
    log_line(env, "PISDExtractTar: %s", archive_error_string(a) ? archive_error_string(a) : "failed");
  archive_read_free(a);
  (*env)->ReleaseStringUTFChars(env, archive_dir, dir);
  (*env)->ReleaseStringUTFChars(env, data_name, name);
  (*env)->ReleaseStringUTFChars(env, dest_path, dest);
  return r == ARCHIVE_EOF;
}
