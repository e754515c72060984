/*
 * Stand-in for the Go proxy core's JNI library (libgojni.so, built by gomobile from Go code that is
 * not in this repository). It holds only the natives the app calls, and does plain real work:
 * startFD parses the JSON config (and fails on one it cannot parse), then reads the TUN file
 * descriptor on a thread of its own and counts the bytes of the packets it reads (the upload
 * counter). Nothing is sent anywhere, so nothing comes back: the download counter stays 0.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define MAX_INSTANCES 16

struct instance {
    int used, fd;
    atomic_int stop;
    atomic_llong up, down;
    long changes;
    pthread_t reader;
};

static struct instance instances[MAX_INSTANCES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject protector;

/* Prints a line through System.out, so it shows where the Java side's output shows. */
static void say(JNIEnv *env, const char *line) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, sys, (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* ---- a small JSON parser: says whether the text is one JSON value, and picks two numbers ---- */
struct parser { const char *p; int depth; long mem_limit, gc_percent; };

static void ws(struct parser *ps) { while (*ps->p == ' ' || *ps->p == '\t' || *ps->p == '\n' || *ps->p == '\r') ps->p++; }
static int value(struct parser *ps, const char *key);

static int string(struct parser *ps, char *out, size_t cap) {
    size_t n = 0;
    if (*ps->p != '"') return 0;
    ps->p++;
    while (*ps->p && *ps->p != '"') {
        if ((unsigned char)*ps->p < 0x20) return 0;
        if (*ps->p == '\\') {
            ps->p++;
            if (!*ps->p || !strchr("\"\\/bfnrtu", *ps->p)) return 0;
        }
        if (out && n + 1 < cap) out[n++] = *ps->p;
        ps->p++;
    }
    if (out) out[n] = 0;
    if (*ps->p != '"') return 0;
    ps->p++;
    return 1;
}

static int number(struct parser *ps, const char *key) {
    char *end;
    double d = strtod(ps->p, &end);
    if (end == ps->p || (*ps->p != '-' && (*ps->p < '0' || *ps->p > '9'))) return 0;
    ps->p = end;
    if (ps->depth == 1 && key && strcmp(key, "mem_limit_mb") == 0) ps->mem_limit = (long)d;
    if (ps->depth == 1 && key && strcmp(key, "gc_percent") == 0) ps->gc_percent = (long)d;
    return 1;
}

static int composite(struct parser *ps, char close, int object) {
    char key[64];
    ps->p++;
    ps->depth++;
    ws(ps);
    if (*ps->p == close) { ps->p++; ps->depth--; return 1; }
    for (;;) {
        ws(ps);
        if (object) {
            if (!string(ps, key, sizeof key)) return 0;
            ws(ps);
            if (*ps->p++ != ':') return 0;
        }
        if (!value(ps, object ? key : NULL)) return 0;
        ws(ps);
        if (*ps->p == ',') { ps->p++; continue; }
        if (*ps->p++ != close) return 0;
        ps->depth--;
        return 1;
    }
}

static int value(struct parser *ps, const char *key) {
    ws(ps);
    switch (*ps->p) {
        case '{': return composite(ps, '}', 1);
        case '[': return composite(ps, ']', 0);
        case '"': return string(ps, NULL, 0);
        case 't': if (!strncmp(ps->p, "true", 4)) { ps->p += 4; return 1; } return 0;
        case 'f': if (!strncmp(ps->p, "false", 5)) { ps->p += 5; return 1; } return 0;
        case 'n': if (!strncmp(ps->p, "null", 4)) { ps->p += 4; return 1; } return 0;
        default: return number(ps, key);
    }
}

/* ---- the TUN reader ---- */
static void *read_tun(void *arg) {
    struct instance *in = arg;
    char buf[65536];
    while (!atomic_load(&in->stop)) {
        struct pollfd pfd = { in->fd, POLLIN, 0 };
        if (poll(&pfd, 1, 100) <= 0) continue;
        ssize_t n = read(in->fd, buf, sizeof buf);
        if (n > 0) atomic_fetch_add(&in->up, n);
        else if (n == 0 || errno != EINTR) usleep(100 * 1000);
    }
    return NULL;
}

static struct instance *of(JNIEnv *env, jobject self) {
    jclass cls = (*env)->GetObjectClass(env, self);
    int ref = (*env)->GetIntField(env, self, (*env)->GetFieldID(env, cls, "refnum", "I"));
    return ref >= 1 && ref <= MAX_INSTANCES && instances[ref - 1].used ? &instances[ref - 1] : NULL;
}

JNIEXPORT void JNICALL Java_io_lumi_core_mobile_Mobile__1init(JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_io_lumi_core_mobile_Mobile_setProtect(JNIEnv *env, jclass cls, jobject p) {
    pthread_mutex_lock(&lock);
    if (protector) (*env)->DeleteGlobalRef(env, protector);
    protector = p ? (*env)->NewGlobalRef(env, p) : NULL;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jobject JNICALL Java_io_lumi_core_mobile_Mobile_startFD(JNIEnv *env, jclass cls, jstring config, jint tun) {
    const char *text = (*env)->GetStringUTFChars(env, config, NULL);
    struct parser ps = { text, 0, 0, 0 };
    int ok = value(&ps, NULL);
    ws(&ps);
    ok = ok && *ps.p == 0 && *text == '{';
    (*env)->ReleaseStringUTFChars(env, config, text);
    if (!ok) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "parse config: not a JSON object");
        return NULL;
    }
    pthread_mutex_lock(&lock);
    int slot = 0;
    while (slot < MAX_INSTANCES && instances[slot].used) slot++;
    if (slot == MAX_INSTANCES) {
        pthread_mutex_unlock(&lock);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), "too many instances");
        return NULL;
    }
    struct instance *in = &instances[slot];
    memset(in, 0, sizeof *in);
    in->used = 1;
    in->fd = dup(tun);
    pthread_create(&in->reader, NULL, read_tun, in);
    pthread_mutex_unlock(&lock);
    char line[128];
    snprintf(line, sizeof line, "[gocore] started on tun fd %d: mem_limit_mb=%ld gc_percent=%ld", tun, ps.mem_limit, ps.gc_percent);
    say(env, line);
    jclass ic = (*env)->FindClass(env, "io/lumi/core/mobile/Instance");
    return (*env)->NewObject(env, ic, (*env)->GetMethodID(env, ic, "<init>", "(I)V"), slot + 1);
}

JNIEXPORT void JNICALL Java_io_lumi_core_mobile_Instance_cancelUrlTest(JNIEnv *env, jobject self) {
    /* No URL test ever runs in this stand-in, so there is nothing to cancel. */
}

JNIEXPORT void JNICALL Java_io_lumi_core_mobile_Instance_close(JNIEnv *env, jobject self) {
    struct instance *in = of(env, self);
    if (!in) return;
    atomic_store(&in->stop, 1);
    pthread_join(in->reader, NULL);
    close(in->fd);
    pthread_mutex_lock(&lock);
    in->used = 0;
    pthread_mutex_unlock(&lock);
    say(env, "[gocore] closed");
}

JNIEXPORT void JNICALL Java_io_lumi_core_mobile_Instance_onNetworkChange(JNIEnv *env, jobject self) {
    struct instance *in = of(env, self);
    if (!in) return;
    char line[64];
    snprintf(line, sizeof line, "[gocore] network change #%ld", ++in->changes);
    say(env, line);
}

JNIEXPORT jlong JNICALL Java_io_lumi_core_mobile_Instance_trafficUp(JNIEnv *env, jobject self) {
    struct instance *in = of(env, self);
    return in ? atomic_load(&in->up) : 0;
}

JNIEXPORT jlong JNICALL Java_io_lumi_core_mobile_Instance_trafficDown(JNIEnv *env, jobject self) {
    struct instance *in = of(env, self);
    return in ? atomic_load(&in->down) : 0;
}
