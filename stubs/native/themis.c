/*
 * Stand-in for the native Themis crash-reporting library (libthemis-*.so), which can't be had.
 * Built with gcc for the machine's ABI by the root pom. It implements only the natives that
 * com.tds.themis.Themis calls on the project's paths and does real, small recording work:
 * custom fields and the background flag are kept in memory; every report (ReportExceptionEx,
 * handleException) is appended as a text record to <dir>/themis_reports.txt and announced to
 * Java through Themis.onHandleThemisState(1, <report file>). <dir> is the InitThemis path, else
 * the system property "themis.report.dir", else env THEMIS_REPORT_DIR, else java.io.tmpdir.
 * The natives are bound with RegisterNatives in JNI_OnLoad, so a freshly loaded copy (an update)
 * takes over all of them at once.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#define MAX_FIELDS 64
#define UNUSED __attribute__((unused))

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jclass themis;                       /* global ref to com.tds.themis.Themis */
static char dir[1024], app_key[256], lang[64];
static int pure_mode, app_bg, inited, reports;
static int nfields;
static char *keys[MAX_FIELDS], *vals[MAX_FIELDS];

static char *dupj(JNIEnv *env, jstring s) {  /* malloc'd UTF-8 copy, NULL for null */
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = c ? strdup(c) : NULL;
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}

static char *call_str(JNIEnv *env, const char *name, const char *sig, jobject arg) {
    jmethodID m = (*env)->GetStaticMethodID(env, themis, name, sig);
    if (!m) { (*env)->ExceptionClear(env); return NULL; }
    jstring s = arg ? (*env)->CallStaticObjectMethod(env, themis, m, arg)
                    : (*env)->CallStaticObjectMethod(env, themis, m);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    char *r = dupj(env, s);
    if (s) (*env)->DeleteLocalRef(env, s);
    return r;
}

static void notify_state(JNIEnv *env, int state, const char *obj) {
    jmethodID m = (*env)->GetStaticMethodID(env, themis, "onHandleThemisState", "(ILjava/lang/String;)I");
    if (!m) { (*env)->ExceptionClear(env); return; }
    jstring s = (*env)->NewStringUTF(env, obj);
    (*env)->CallStaticIntMethod(env, themis, m, (jint)state, s);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, s);
}

static void default_dir(JNIEnv *env) {
    jstring key = (*env)->NewStringUTF(env, "themis.report.dir");
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                             "(Ljava/lang/String;)Ljava/lang/String;");
    char *d = dupj(env, (*env)->CallStaticObjectMethod(env, sys, gp, key));
    if (!d && getenv("THEMIS_REPORT_DIR")) d = strdup(getenv("THEMIS_REPORT_DIR"));
    if (!d) {
        (*env)->DeleteLocalRef(env, key);
        key = (*env)->NewStringUTF(env, "java.io.tmpdir");
        d = dupj(env, (*env)->CallStaticObjectMethod(env, sys, gp, key));
    }
    snprintf(dir, sizeof dir, "%s", d ? d : "/tmp");
    free(d);
    (*env)->DeleteLocalRef(env, key);
}

static void clear_fields(void) {
    for (int i = 0; i < nfields; i++) { free(keys[i]); free(vals[i]); }
    nfields = 0;
}

/* A new session: report dir, settings, no custom fields and no reports yet. */
static void start_session(JNIEnv *env, jstring path, int pure, jstring lng, jstring key) {
    char *p = dupj(env, path), *l = dupj(env, lng), *k = dupj(env, key);
    pthread_mutex_lock(&mu);
    if (p && *p) { snprintf(dir, sizeof dir, "%s", p); mkdir(dir, 0700); } else default_dir(env);
    pure_mode = pure;
    snprintf(lang, sizeof lang, "%s", l ? l : "");
    snprintf(app_key, sizeof app_key, "%s", k ? k : "");
    clear_fields();
    reports = 0;
    inited = 1;
    pthread_mutex_unlock(&mu);
    free(p); free(l); free(k);
}

static void JNICALL init_themis(JNIEnv *env, jclass c UNUSED, jstring path, jint pure, jstring lng) {
    start_session(env, path, pure, lng, NULL);
}

static void JNICALL init_by_key(JNIEnv *env, jclass c UNUSED, jstring key) {
    start_session(env, NULL, 0, NULL, key);
}

static void JNICALL add_field(JNIEnv *env, jclass c UNUSED, jstring key, jstring value) {
    char *k = dupj(env, key), *v = dupj(env, value);
    if (!k) { free(v); return; }
    pthread_mutex_lock(&mu);
    int i = 0;
    while (i < nfields && strcmp(keys[i], k) != 0) i++;
    if (i < nfields) { free(k); free(vals[i]); vals[i] = v ? v : strdup(""); }
    else if (i < MAX_FIELDS) { keys[i] = k; vals[i] = v ? v : strdup(""); nfields++; }
    else { free(k); free(v); }
    pthread_mutex_unlock(&mu);
}

static void JNICALL set_bg(JNIEnv *env UNUSED, jclass c UNUSED, jboolean flag) {
    pthread_mutex_lock(&mu);
    app_bg = flag ? 1 : 0;
    pthread_mutex_unlock(&mu);
}

/* Appends one record; the Java-side messages are fetched before the lock (callbacks may re-enter). */
static void write_report(JNIEnv *env, const char *type, const char *msg, const char *reason,
                         int type_id, int up, const char *crash_id, int mode, const char *thread) {
    char *extra = call_str(env, "getExtraMessage", "()Ljava/lang/String;", NULL);
    char *exc = call_str(env, "getExceptionMessage", "()Ljava/lang/String;", NULL);
    jstring jt = (*env)->NewStringUTF(env, type ? type : "");
    char *extra_ex = call_str(env, "getExtraMessageEx", "(Ljava/lang/String;)Ljava/lang/String;", jt);
    (*env)->DeleteLocalRef(env, jt);
    char file[1100];
    int ok = 0;
    pthread_mutex_lock(&mu);
    if (!inited) { default_dir(env); inited = 1; }
    snprintf(file, sizeof file, "%s/themis_reports.txt", dir);
    FILE *f = fopen(file, "a");
    if (f) {
        fprintf(f, "=== report %d\nlang=%s\npureMode=%d\ntype=%s\nmessage=%s\nreason=%s\ntypeId=%d\n"
                   "upImmediately=%d\ncrashId=%s\nmode=%d\nbg=%d\n", ++reports, lang, pure_mode,
                type ? type : "", msg ? msg : "", reason ? reason : "", type_id, up,
                crash_id ? crash_id : "", mode, app_bg);
        if (thread) fprintf(f, "thread=%s\n", thread);
        for (int i = 0; i < nfields; i++) fprintf(f, "field.%s=%s\n", keys[i], vals[i]);
        fprintf(f, "extra=%s\nexception=%s\nextraEx=%s\n=== end\n", extra ? extra : "",
                exc ? exc : "", extra_ex ? extra_ex : "");
        ok = fclose(f) == 0;
    }
    pthread_mutex_unlock(&mu);
    free(extra); free(exc); free(extra_ex);
    notify_state(env, ok ? 1 : -1, file);
}

static void JNICALL report_ex(JNIEnv *env, jclass c UNUSED, jstring type, jstring msg, jstring reason,
                              jint type_id, jboolean up, jstring crash_id, jint mode) {
    char *t = dupj(env, type), *m = dupj(env, msg), *r = dupj(env, reason), *id = dupj(env, crash_id);
    write_report(env, t, m, r, type_id, up ? 1 : 0, id, mode, NULL);
    free(t); free(m); free(r); free(id);
}

static char *call_obj_str(JNIEnv *env, jobject o, const char *cls, const char *name) {
    jclass k = (*env)->FindClass(env, cls);
    jmethodID m = (*env)->GetMethodID(env, k, name, "()Ljava/lang/String;");
    jstring s = (*env)->CallObjectMethod(env, o, m);
    (*env)->DeleteLocalRef(env, k);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return NULL; }
    char *r = dupj(env, s);
    if (s) (*env)->DeleteLocalRef(env, s);
    return r;
}

/* Java crash: class name, message and printStackTrace() text of the throwable. */
static void JNICALL handle_exception(JNIEnv *env, jobject self UNUSED, jobject thread, jthrowable ex) {
    if (!ex) return;
    jclass swc = (*env)->FindClass(env, "java/io/StringWriter");
    jclass pwc = (*env)->FindClass(env, "java/io/PrintWriter");
    jobject sw = (*env)->NewObject(env, swc, (*env)->GetMethodID(env, swc, "<init>", "()V"));
    jobject pw = (*env)->NewObject(env, pwc,
                                   (*env)->GetMethodID(env, pwc, "<init>", "(Ljava/io/Writer;)V"), sw);
    jclass tc = (*env)->GetObjectClass(env, ex);
    (*env)->CallVoidMethod(env, ex,
                           (*env)->GetMethodID(env, tc, "printStackTrace", "(Ljava/io/PrintWriter;)V"), pw);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    char *stack = call_obj_str(env, sw, "java/io/StringWriter", "toString");
    jobject cls = (*env)->CallObjectMethod(env, ex,
                                           (*env)->GetMethodID(env, tc, "getClass", "()Ljava/lang/Class;"));
    char *name = call_obj_str(env, cls, "java/lang/Class", "getName");
    char *msg = call_obj_str(env, ex, "java/lang/Throwable", "getMessage");
    char *tname = thread ? call_obj_str(env, thread, "java/lang/Thread", "getName") : NULL;
    write_report(env, name, msg, stack, 1, 1, NULL, 0, tname ? tname : "");
    free(stack); free(name); free(msg); free(tname);
}

static void json_str(char *out, size_t cap, const char *key, const char *v, int last) {
    size_t n = strlen(out);
    n += snprintf(out + n, n < cap ? cap - n : 0, "\"%s\":", key);
    if (!v) { snprintf(out + n, n < cap ? cap - n : 0, "null%s", last ? "" : ","); return; }
    if (n < cap) out[n++] = '"';
    for (; *v && n + 8 < cap; v++) {
        if (*v == '"' || *v == '\\') out[n++] = '\\';
        if ((unsigned char)*v < 0x20) { n += snprintf(out + n, cap - n, "\\u%04x", *v); continue; }
        out[n++] = *v;
    }
    snprintf(out + n, n < cap ? cap - n : 0, "\"%s", last ? "" : ",");
}

static jstring JNICALL oneid_data(JNIEnv *env, jclass c UNUSED) {
    char *id = call_str(env, "getTHEMISID", "()Ljava/lang/String;", NULL);
    char out[4096] = "{";
    pthread_mutex_lock(&mu);
    const char *permit = NULL;
    for (int i = 0; i < nfields; i++) if (!strcmp(keys[i], "permit")) permit = vals[i];
    json_str(out, sizeof out, "themisid", id, 0);
    json_str(out, sizeof out, "permit", permit, 0);
    json_str(out, sizeof out, "key", app_key, 0);
    size_t n = strlen(out);
    snprintf(out + n, sizeof out - n, "\"bg\":%s,\"reports\":%d}", app_bg ? "true" : "false", reports);
    pthread_mutex_unlock(&mu);
    free(id);
    return (*env)->NewStringUTF(env, out);
}

static const JNINativeMethod methods[] = {
    {"InitThemis", "(Ljava/lang/String;ILjava/lang/String;)V", (void *)init_themis},
    {"InitThemisByKey", "(Ljava/lang/String;)V", (void *)init_by_key},
    {"addCustomFieldNative", "(Ljava/lang/String;Ljava/lang/String;)V", (void *)add_field},
    {"ReportExceptionEx", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;IZLjava/lang/String;I)V",
     (void *)report_ex},
    {"set_app_bg", "(Z)V", (void *)set_bg},
    {"get_oneid_data", "()Ljava/lang/String;", (void *)oneid_data},
    {"handleException", "(Ljava/lang/Thread;Ljava/lang/Throwable;)V", (void *)handle_exception},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved UNUSED) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass k = (*env)->FindClass(env, "com/tds/themis/Themis");
    if (!k) return JNI_ERR;
    themis = (*env)->NewGlobalRef(env, k);
    if ((*env)->RegisterNatives(env, themis, methods, sizeof methods / sizeof methods[0]) != 0)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}
