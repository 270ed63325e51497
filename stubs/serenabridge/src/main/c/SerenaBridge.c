/* Stand-in for the native SerenaBridge library, which can't be had here: the JNI side of
 * eu.lordedor.sharedMemoryBridge (Client, Server, Event, EventList, ClientData). Processes on this
 * machine talk over abstract Unix stream sockets named after the server GUID; every frame is
 * four native ints (type, param1, param2, text length) and the text in JNI modified UTF-8.
 * Handles given to Java are indexes into one table; servers and clients are never freed, so a
 * handle stays valid after sbDestroy. */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

enum { F_HELLO = 1, F_MSG, F_INIT };                          /* frame types */
enum { CL_ERROR = 1, CL_CONNECTED, CL_DISCONNECTED, CL_FEEDBACK, CL_RECEIVED,
       SV_ERROR, SV_NOTIFY, SV_MASTERFOUND, SV_INIT, SV_RECEIVED }; /* event types (Java side) */
enum { SERVER_NOT_RUNNING = 0 };

typedef struct ev { int h, type, p1, p2; char *guid, *text; struct ev *next; } ev;
typedef struct conn { int fd, hello; char *guid, *name, *ver, *rguid; struct conn *next; } conn;
typedef struct { char *guid, *rguid, *name, *ver, *desc; } cdata;
typedef struct {
    pthread_mutex_t m;
    char *guid, *name, *ver, *sguid, *spath;
    int timeout, inited, master, up, fd, count; /* up: server running / client connected */
    conn *conns;                                /* server: accepted clients */
    ev *head, *tail;
} obj;

#define MAXH 65536
static void *tab[MAXH];
static int nexth = 1;
static pthread_mutex_t tab_lock = PTHREAD_MUTEX_INITIALIZER; /* guards tab and the fields of ev/cdata */

static int put(void *p) {
    int h = 0;
    pthread_mutex_lock(&tab_lock);
    for (int i = 0; i < MAXH - 1 && !h; i++) {
        int k = nexth;
        nexth = nexth % (MAXH - 1) + 1;
        if (!tab[k]) tab[k] = p, h = k;
    }
    pthread_mutex_unlock(&tab_lock);
    return h;
}

static obj *lock_obj(jint h) {
    pthread_mutex_lock(&tab_lock);
    obj *o = h > 0 && h < MAXH ? tab[h] : NULL;
    pthread_mutex_unlock(&tab_lock);
    if (o) pthread_mutex_lock(&o->m);
    return o;
}
#define unlock_obj(o) pthread_mutex_unlock(&(o)->m)

static char *jstr_dup(JNIEnv *e, jstring s) {
    const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
    char *r = strdup(c ? c : "");
    if (c) (*e)->ReleaseStringUTFChars(e, s, c);
    return r;
}
static jstring new_jstr(JNIEnv *e, const char *s) { return s ? (*e)->NewStringUTF(e, s) : NULL; }

static void push(obj *o, int type, const char *guid, int p1, int p2, const char *text) {
    ev *v = calloc(1, sizeof *v);
    v->type = type, v->p1 = p1, v->p2 = p2;
    v->guid = strdup(guid ? guid : ""), v->text = strdup(text ? text : "");
    if (!(v->h = put(v))) { free(v->guid), free(v->text), free(v); return; }
    if (o->tail) o->tail->next = v; else o->head = v;
    o->tail = v, o->count++;
}

static void drop(ev *v) {
    pthread_mutex_lock(&tab_lock);
    tab[v->h] = NULL;
    pthread_mutex_unlock(&tab_lock);
    free(v->guid), free(v->text), free(v);
}

static int io(int fd, char *b, size_t n, int out) {
    while (n) {
        ssize_t k = out ? send(fd, b, n, MSG_NOSIGNAL) : recv(fd, b, n, 0);
        if (k < 0 && errno == EINTR) continue;
        if (k <= 0) return -1;
        b += k, n -= k;
    }
    return 0;
}

static int write_frame(int fd, int type, int p1, int p2, const char *s) {
    int32_t n = strlen(s), hd[4] = { type, p1, p2, n };
    char *b = malloc(16 + n);
    memcpy(b, hd, 16), memcpy(b + 16, s, n);
    int r = io(fd, b, 16 + n, 1);
    free(b);
    return r;
}

static int read_frame(int fd, int32_t hd[4], char **s) {
    if (io(fd, (char *)hd, 16, 0) || hd[3] < 0 || !(*s = malloc(hd[3] + 1))) return -1;
    if (io(fd, *s, hd[3], 0)) { free(*s); return -1; }
    (*s)[hd[3]] = 0;
    return 0;
}

static int readable(int fd) {
    struct pollfd p = { .fd = fd, .events = POLLIN };
    return fd >= 0 && poll(&p, 1, 0) > 0;
}

/* listening (srv) or connected socket for a GUID, -1 with errno on failure */
static int sock(const char *guid, int srv) {
    struct sockaddr_un a = { .sun_family = AF_UNIX };
    int n = snprintf(a.sun_path + 1, sizeof a.sun_path - 1, "sharedMemoryBridge/%s", guid);
    if (n > (int)sizeof a.sun_path - 2) n = sizeof a.sun_path - 2;
    socklen_t len = offsetof(struct sockaddr_un, sun_path) + 1 + n;
    int fd = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC | (srv ? SOCK_NONBLOCK : 0), 0);
    if (fd >= 0 && (srv ? bind(fd, (void *)&a, len) || listen(fd, 16) : connect(fd, (void *)&a, len))) {
        int er = errno;
        close(fd), fd = -1, errno = er;
    }
    return fd;
}

static char *newguid(void) {
    uint32_t u[4] = { 0 };
    int fd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    if (fd >= 0) { if (read(fd, u, sizeof u) < 0) u[0] = getpid(); close(fd); }
    char *s = malloc(39);
    snprintf(s, 39, "{%08X-%04X-%04X-%04X-%04X%08X}", u[0], u[1] >> 16, u[1] & 0xFFFF,
             u[2] >> 16, u[2] & 0xFFFF, u[3]);
    return s;
}

static jint create(char *guid) {
    obj *o = calloc(1, sizeof *o);
    pthread_mutex_init(&o->m, NULL);
    o->guid = guid, o->name = strdup(""), o->ver = strdup(""), o->sguid = strdup("");
    o->spath = strdup(""), o->fd = -1;
    return put(o);
}

static void clear(obj *o) {
    while (o->head) { ev *v = o->head; o->head = v->next; drop(v); }
    o->tail = NULL, o->count = 0;
}

static void unconn(conn *c) {
    close(c->fd);
    free(c->guid), free(c->name), free(c->ver), free(c->rguid), free(c);
}

/* ---- fields and calls shared by Client and Server ---- */
#define C(n) Java_eu_lordedor_sharedMemoryBridge_Client_##n
#define S(n) Java_eu_lordedor_sharedMemoryBridge_Server_##n
#define EV(n) Java_eu_lordedor_sharedMemoryBridge_Event_##n
#define EL(n) Java_eu_lordedor_sharedMemoryBridge_EventList_##n
#define CD(n) Java_eu_lordedor_sharedMemoryBridge_ClientData_##n
#define E JNIEnv *e, jobject self
#define TWO(T, n, params, ...) \
    JNIEXPORT T JNICALL C(n) params { __VA_ARGS__ } JNIEXPORT T JNICALL S(n) params { __VA_ARGS__ }

static jstring getf(JNIEnv *e, jint h, size_t off) {
    obj *o = lock_obj(h);
    if (!o) return NULL;
    jstring r = new_jstr(e, *(char **)((char *)o + off));
    unlock_obj(o);
    return r;
}
static void setf(JNIEnv *e, jint h, size_t off, jstring s) {
    char *v = jstr_dup(e, s);
    obj *o = lock_obj(h);
    if (!o) { free(v); return; }
    char **f = (char **)((char *)o + off);
    free(*f), *f = v;
    unlock_obj(o);
}
static jint geti(jint h, size_t off) {
    obj *o = lock_obj(h);
    if (!o) return 0;
    jint r = *(int *)((char *)o + off);
    unlock_obj(o);
    return r;
}
static void seti(jint h, size_t off, jint v) {
    obj *o = lock_obj(h);
    if (o) *(int *)((char *)o + off) = v, unlock_obj(o);
}
#define OFF(f) offsetof(obj, f)

TWO(void, sbInitialize, (E, jint h), seti(h, OFF(inited), 1);)
TWO(jboolean, sbInitialized, (E, jint h), return geti(h, OFF(inited)) != 0;)
TWO(jboolean, sbIsMaster, (E, jint h), return geti(h, OFF(master)) != 0;)
TWO(void, sbSetGUID, (E, jint h, jstring s), setf(e, h, OFF(guid), s);)
TWO(jstring, sbGetGUID, (E, jint h), return getf(e, h, OFF(guid));)
TWO(jint, sbGetEventList, (E, jint h), return h;) /* the event list lives in its owner */

/* ---- Client ---- */
JNIEXPORT jint JNICALL C(sbCreate)(E) { return create(newguid()); }
JNIEXPORT jboolean JNICALL C(sbConnected)(E, jint h) { return geti(h, OFF(up)) != 0; }
JNIEXPORT void JNICALL C(sbSetClientName)(E, jint h, jstring s) { setf(e, h, OFF(name), s); }
JNIEXPORT void JNICALL C(sbSetClientVersion)(E, jint h, jstring s) { setf(e, h, OFF(ver), s); }
JNIEXPORT void JNICALL C(sbSetServerGUID)(E, jint h, jstring s) { setf(e, h, OFF(sguid), s); }
JNIEXPORT void JNICALL C(sbSetServerFullPath)(E, jint h, jstring s) { setf(e, h, OFF(spath), s); }
JNIEXPORT void JNICALL C(sbSetTimeOut)(E, jint h, jint t) { seti(h, OFF(timeout), t); }
JNIEXPORT jstring JNICALL C(sbGetClientName)(E, jint h) { return getf(e, h, OFF(name)); }
JNIEXPORT jstring JNICALL C(sbGetClientVersion)(E, jint h) { return getf(e, h, OFF(ver)); }
JNIEXPORT jstring JNICALL C(sbGetServerGUID)(E, jint h) { return getf(e, h, OFF(sguid)); }
JNIEXPORT jstring JNICALL C(sbGetServerFullPath)(E, jint h) { return getf(e, h, OFF(spath)); }
JNIEXPORT jint JNICALL C(sbGetTimeOut)(E, jint h) { return geti(h, OFF(timeout)); }

JNIEXPORT void JNICALL C(sbConnect)(E, jint h) {
    obj *o = lock_obj(h);
    if (!o) return;
    if (!o->up) {
        size_t n = strlen(o->guid) + strlen(o->name) + strlen(o->ver) + strlen(o->sguid) + 4;
        char *hello = malloc(n);
        snprintf(hello, n, "%s\n%s\n%s\n%s", o->guid, o->name, o->ver, o->sguid);
        o->fd = sock(o->sguid, 0);
        if (o->fd >= 0 && write_frame(o->fd, F_HELLO, 0, 0, hello)) close(o->fd), o->fd = -1;
        free(hello);
        if (o->fd < 0) push(o, CL_ERROR, o->sguid, SERVER_NOT_RUNNING, 0, "");
        else o->up = 1, push(o, CL_CONNECTED, o->sguid, 0, 0, "");
    }
    unlock_obj(o);
}

static void client_down(obj *o, int notify) {
    if (!o->up) return;
    close(o->fd), o->fd = -1, o->up = 0;
    if (notify) push(o, CL_DISCONNECTED, o->sguid, 0, 0, "");
}

JNIEXPORT void JNICALL C(sbDisconnect)(E, jint h) {
    obj *o = lock_obj(h);
    if (o) client_down(o, 1), unlock_obj(o);
}

JNIEXPORT void JNICALL C(sbMessageToServer)(E, jint h, jint id, jint size, jstring s) {
    char *t = jstr_dup(e, s);
    obj *o = lock_obj(h);
    if (o) {
        if (!o->up) push(o, CL_ERROR, o->sguid, SERVER_NOT_RUNNING, 0, "");
        else write_frame(o->fd, F_MSG, id, size, t); /* a lost server shows up at the next sbIdle */
        unlock_obj(o);
    }
    free(t);
}

JNIEXPORT void JNICALL C(sbIdle)(E, jint h) {
    obj *o = lock_obj(h);
    if (!o) return;
    while (o->up && readable(o->fd)) {
        int32_t f[4];
        char *t;
        if (read_frame(o->fd, f, &t)) { client_down(o, 1); break; }
        if (f[0] == F_MSG) push(o, CL_RECEIVED, o->sguid, f[1], f[2], t);
        free(t);
    }
    unlock_obj(o);
}

JNIEXPORT void JNICALL C(sbDestroy)(E, jint h) {
    obj *o = lock_obj(h);
    if (o) client_down(o, 0), clear(o), unlock_obj(o);
}

/* ---- Server ---- */
static void server_stop(obj *o) {
    if (o->fd >= 0) close(o->fd);
    while (o->conns) { conn *c = o->conns; o->conns = c->next; unconn(c); }
    o->fd = -1, o->up = o->master = 0;
}

JNIEXPORT jint JNICALL S(sbCreate)(E) { return create(strdup("")); }
JNIEXPORT jboolean JNICALL S(sbRunning)(E, jint h) { return geti(h, OFF(up)) != 0; }

/* The first server on a GUID is the master; a later one runs too, told of it by MasterFound. */
JNIEXPORT jboolean JNICALL S(sbStart)(E, jint h) {
    obj *o = lock_obj(h);
    if (!o) return JNI_FALSE;
    if (!o->up) {
        o->fd = sock(o->guid, 1);
        if (o->fd >= 0) o->up = o->master = 1;
        else if (errno == EADDRINUSE) o->up = 1, push(o, SV_MASTERFOUND, o->guid, 0, 0, "");
    }
    jboolean r = o->up;
    unlock_obj(o);
    return r;
}

JNIEXPORT void JNICALL S(sbStop)(E, jint h) {
    obj *o = lock_obj(h);
    if (o) server_stop(o), unlock_obj(o);
}
JNIEXPORT void JNICALL S(sbReleaseInstance)(E, jint h) { S(sbStop)(e, self, h); }
JNIEXPORT void JNICALL S(sbDestroy)(E, jint h) {
    obj *o = lock_obj(h);
    if (o) server_stop(o), clear(o), unlock_obj(o);
}

static conn *find(obj *o, const char *guid) {
    conn *c = o->conns;
    while (c && !(c->hello && !strcmp(c->guid, guid))) c = c->next;
    return c;
}

JNIEXPORT void JNICALL S(sbMessageToClient)(E, jint h, jstring g, jint id, jint size, jstring s) {
    char *guid = jstr_dup(e, g), *t = jstr_dup(e, s);
    obj *o = lock_obj(h);
    if (o) {
        conn *c = find(o, guid);
        if (c) write_frame(c->fd, F_MSG, id, size, t); /* a lost client shows up at the next sbIdle */
        unlock_obj(o);
    }
    free(guid), free(t);
}

/* sent to the master on a connection of its own: it arrives there as an init message */
JNIEXPORT void JNICALL S(sbMessageToMaster)(E, jint h, jint id, jstring s) {
    char *t = jstr_dup(e, s), *guid = NULL;
    obj *o = lock_obj(h);
    if (o) guid = strdup(o->guid), unlock_obj(o);
    int fd = guid ? sock(guid, 0) : -1;
    if (fd >= 0) write_frame(fd, F_INIT, id, strlen(t), t), close(fd);
    free(guid), free(t);
}

JNIEXPORT jint JNICALL S(sbGetClientData)(E, jint h, jstring g) {
    char *guid = jstr_dup(e, g);
    cdata *d = NULL;
    obj *o = lock_obj(h);
    if (o) {
        conn *c = find(o, guid);
        if (c && (d = malloc(sizeof *d))) {
            d->guid = strdup(c->guid), d->rguid = strdup(c->rguid), d->name = strdup(c->name);
            d->ver = strdup(c->ver), d->desc = strdup("");
        }
        unlock_obj(o);
    }
    free(guid);
    return d ? put(d) : 0;
}

/* one frame from a client; -1 when it is gone */
static int server_read_frame(obj *o, conn *c) {
    int32_t f[4];
    char *t;
    if (read_frame(c->fd, f, &t)) return -1;
    if (f[0] == F_HELLO && !c->hello) {
        char *v[4] = { t, "", "", "" };
        for (int i = 1; i < 4; i++) {
            char *p = strchr(v[i - 1], '\n');
            if (!p) break;
            *p = 0, v[i] = p + 1;
        }
        c->guid = strdup(v[0]), c->name = strdup(v[1]), c->ver = strdup(v[2]), c->rguid = strdup(v[3]);
        c->hello = 1;
        push(o, SV_NOTIFY, c->guid, 0, 0, "");
    } else if (f[0] == F_MSG && c->hello) push(o, SV_RECEIVED, c->guid, f[1], f[2], t);
    else if (f[0] == F_INIT) push(o, SV_INIT, "", f[1], f[2], t);
    free(t);
    return 0;
}

JNIEXPORT void JNICALL S(sbIdle)(E, jint h) {
    obj *o = lock_obj(h);
    if (!o) return;
    if (o->master) {
        int fd;
        while ((fd = accept4(o->fd, NULL, NULL, SOCK_CLOEXEC)) >= 0) {
            conn *c = calloc(1, sizeof *c);
            c->fd = fd, c->next = o->conns, o->conns = c;
        }
        for (conn **pc = &o->conns; *pc;) {
            conn *c = *pc;
            int gone = 0;
            while (!gone && readable(c->fd)) gone = server_read_frame(o, c);
            if (!gone) { pc = &c->next; continue; }
            if (c->hello) push(o, SV_NOTIFY, c->guid, 1, 0, "");
            *pc = c->next;
            unconn(c);
        }
    }
    unlock_obj(o);
}

/* ---- EventList, Event, ClientData ---- */
JNIEXPORT jint JNICALL EL(sbGetCount)(E, jint h) { return geti(h, OFF(count)); }

JNIEXPORT jint JNICALL EL(sbPollEvent)(E, jint h) {
    obj *o = lock_obj(h);
    if (!o) return 0;
    jint r = o->head ? o->head->h : 0;
    unlock_obj(o);
    return r;
}

JNIEXPORT void JNICALL EL(sbRemoveEvent)(E, jint h, jint evh) {
    obj *o = lock_obj(h);
    if (!o) return;
    ev *prev = NULL, *v = o->head;
    while (v && v->h != evh) prev = v, v = v->next;
    if (v) {
        if (prev) prev->next = v->next; else o->head = v->next;
        if (o->tail == v) o->tail = prev;
        o->count--;
        drop(v);
    }
    unlock_obj(o);
}

#define FIELD(fn, T, ST, expr) JNIEXPORT T JNICALL fn(E, jint h) { \
    pthread_mutex_lock(&tab_lock); \
    ST *v = h > 0 && h < MAXH ? tab[h] : NULL; \
    T r = v ? expr : 0; \
    pthread_mutex_unlock(&tab_lock); \
    return r; }

FIELD(EV(sbGetEventType), jint, ev, v->type)
FIELD(EV(sbGetGUID), jstring, ev, new_jstr(e, v->guid))
FIELD(EV(sbGetParam1), jint, ev, v->p1)
FIELD(EV(sbGetParam2), jint, ev, v->p2)
FIELD(EV(sbGetParam3), jstring, ev, new_jstr(e, v->text))
FIELD(CD(sbGetGUID), jstring, cdata, new_jstr(e, v->guid))
FIELD(CD(sbGetReceiverGUID), jstring, cdata, new_jstr(e, v->rguid))
FIELD(CD(sbGetName), jstring, cdata, new_jstr(e, v->name))
FIELD(CD(sbGetVersion), jstring, cdata, new_jstr(e, v->ver))
FIELD(CD(sbGetDescription), jstring, cdata, new_jstr(e, v->desc))
