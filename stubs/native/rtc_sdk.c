/*
 * Stand-in for librtc_sdk.so, the native media engine and room server behind
 * com.huawei.rtc.internal.HRTCEngineImpl. It also holds the natives of
 * com.huawei.videoengine.JNIBridge, HRTCVideoOrientation, NetworkChangeManager and
 * JNIAudioDeviceRtcImpl; libHME-Audio.so and libHME-Video.so (hme.c) hold nothing.
 *
 * It is one engine with a one-room server that echoes the local user's media back, written from
 * the Java callers only, with only the natives that Java code calls. Every native prints one line
 * to stderr naming the call and its arguments (XML in full, frames as their length and the sum of
 * their bytes). Notifications go back synchronously, on the calling thread, through the engine's
 * processNotifyCallback(int, String) with the tags notifyCallback reads. Java exceptions raised by
 * calls back into Java are printed on stderr and cleared.
 */
#include <jni.h>
#include <sched.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/* Return codes, named as in HRTCConstants. */
#define HRTC_ERR_CODE_MEM_NOT_ENOUGH 90000003
#define HRTC_ERR_CODE_PARAM_ERROR 90000005
#define HRTC_ERR_CODE_API_CALLED_IN_WRONG_ORDER 90000006
#define HRTC_ERR_CODE_SET_DEVICE_FAIL 90000009
#define HRTC_ERR_CODE_UN_INITIALIZING 90000011
#define HRTC_ERR_CODE_WATCH_VIEW_TOO_MUCH 90000014
#define HRTC_ERR_CODE_JOIN_ROOM_AUTH_FAIL 90000022
#define HRTC_ERR_CODE_EXT_MEDIA_CAPTURE_INPUT 90000037

/* Notification types, as notifyCallback reads them. */
#define MSG_JOIN_SUCCESS 3
#define MSG_LEAVE 4
#define MSG_LOG_UPLOAD_RESULT 11
#define MSG_LOG_UPLOAD_PROGRESS 12
#define MSG_JOIN_FAILURE 18
#define MSG_CONNECT_OTHER_ROOM 26
#define MSG_DISCONNECT_OTHER_ROOM 27
#define MSG_USER_ROLE_CHANGED 28

#define ID_LEN 256    /* room and user ids, terminating 0 included; longer ones are refused */
#define USERS_LEN 64  /* users with a kept frame buffer or view slot */
#define NV21 17       /* android.graphics.ImageFormat.NV21 */
#define CAPTURE_DUMMY_TEXTURE 102

#define P(s) ((s) ? (s) : "null")
#define B(b) ((b) ? "true" : "false")
#define LL(x) ((long long) (x))

/* A direct ByteBuffer from Java, held by a global ref so its memory stays valid while kept. */
struct buffer {
    jobject ref;
    void *addr;
    jint len;
};

/* What is kept per user: the frame output buffer and the remote view slots (-1: none). */
struct user {
    int used;
    char id[ID_LEN];
    struct buffer frame;
    int view;
    int sub_view;
};

static jweak engine;        /* the HRTCEngineImpl for callbacks, weak so it can be collected */
static jobject context;     /* from jniSetAndroidObjectsForVideo, for the capture classes */
static int initialised;     /* by jniRtcInit */
static int in_room;
static char room_id[ID_LEN];
static char user_id[ID_LEN]; /* the local user while in the room */
static int role;            /* from the join or the last change */
static struct timespec join_time;

static int ext_audio, ext_audio_type, ext_audio_channels, ext_video;
static int out_audio, out_video;
static struct buffer playback;
static struct user users[USERS_LEN];

static int camera_index = 1; /* last given by jniSwitchCamera; 1, the front camera, before any */
static jobject capture;      /* the running VideoCapture, NULL when not previewing */
static jobject device_info;  /* the VideoCaptureDeviceInfo it came from */
static int capture_device, capture_width, capture_height;

/*
 * Camera frames arrive on the capture thread. This lock guards what frame delivery reads (the
 * engine ref, the room identity, the users and the playback buffer). It is never held across a
 * call into Java.
 */
static char busy;

static void lock(void)
{
    while (__atomic_test_and_set(&busy, __ATOMIC_ACQUIRE))
        sched_yield();
}

static void unlock(void)
{
    __atomic_clear(&busy, __ATOMIC_RELEASE);
}

/* Prints one line on stderr. */
__attribute__((format(printf, 1, 2))) static void say(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    fputs("rtc_sdk: ", stderr);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    fflush(stderr);
    va_end(ap);
}

/* A malloc'd copy of a Java string (modified UTF-8), or NULL for null. */
static char *str(JNIEnv *env, jstring s)
{
    if (!s)
        return NULL;
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf ? utf : "");
    if (utf)
        (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

/* The text between the first <name> and the next </name> in xml, malloc'd; "" when missing. */
static char *tag(const char *xml, const char *name)
{
    char open[32], close[32];
    snprintf(open, sizeof open, "<%s>", name);
    snprintf(close, sizeof close, "</%s>", name);
    const char *start = xml ? strstr(xml, open) : NULL;
    if (!start)
        return strdup("");
    start += strlen(open);
    const char *end = strstr(start, close);
    return end ? strndup(start, end - start) : strdup("");
}

/* A frame for the log line: its length and the sum of its bytes. */
static const char *frame_text(char out[64], const void *data, long long len)
{
    unsigned long sum = 0;
    if (!data)
        return "null";
    for (long long i = 0; i < len; i++)
        sum += ((const unsigned char *) data)[i];
    snprintf(out, 64, "[%lld bytes, sum %lu]", len, sum);
    return out;
}

/* The same for a direct ByteBuffer, over its capacity. */
static const char *buffer_text(JNIEnv *env, char out[64], jobject buf)
{
    void *addr = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (buf && !addr)
        return "<not direct>";
    return frame_text(out, addr, buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0);
}

static void drop(JNIEnv *env, jobject local)
{
    if (local)
        (*env)->DeleteLocalRef(env, local);
}

/* Prints and clears a pending Java exception; returns whether there was one. */
static int failed(JNIEnv *env, const char *what)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    say("  Java exception in %s, cleared:", what);
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* Calls an object method returning an object; NULL when it throws. */
static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jobject result = NULL;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    if (method) {
        va_list ap;
        va_start(ap, sig);
        result = (*env)->CallObjectMethodV(env, obj, method, ap);
        va_end(ap);
    }
    drop(env, cls);
    return failed(env, name) ? NULL : result;
}

/* Calls an object method returning an int; -1 when it throws. */
static jint call_int(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    jint result = -1;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    if (method) {
        va_list ap;
        va_start(ap, sig);
        result = (*env)->CallIntMethodV(env, obj, method, ap);
        va_end(ap);
    }
    drop(env, cls);
    return failed(env, name) ? -1 : result;
}

static jint int_field(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jfieldID field = (*env)->GetFieldID(env, cls, name, "I");
    jint value = field ? (*env)->GetIntField(env, obj, field) : 0;
    drop(env, cls);
    failed(env, name);
    return value;
}

/* Calls a void method of the engine; dropped when the engine is gone. */
static void call_engine(JNIEnv *env, const char *name, const char *sig, ...)
{
    lock();
    jobject self = engine ? (*env)->NewLocalRef(env, engine) : NULL;
    unlock();
    if (!self) {
        say("  %s dropped: no engine", name);
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID method = (*env)->GetMethodID(env, cls, name, sig);
    if (method) {
        va_list ap;
        va_start(ap, sig);
        (*env)->CallVoidMethodV(env, self, method, ap);
        va_end(ap);
    }
    failed(env, name);
    drop(env, cls);
    drop(env, self);
}

/* Sends notification type with the XML "<rtc>" body "</rtc>", body formatted from fmt. */
__attribute__((format(printf, 3, 4))) static void notify(JNIEnv *env, int type,
    const char *fmt, ...)
{
    va_list ap, again;
    va_start(ap, fmt);
    va_copy(again, ap);
    int len = vsnprintf(NULL, 0, fmt, ap);
    char *xml = malloc(len + sizeof "<rtc></rtc>");
    strcpy(xml, "<rtc>");
    vsnprintf(xml + strlen("<rtc>"), len + 1, fmt, again);
    strcat(xml, "</rtc>");
    va_end(again);
    va_end(ap);
    jstring msg = (*env)->NewStringUTF(env, xml);
    free(xml);
    if (msg)
        call_engine(env, "processNotifyCallback", "(ILjava/lang/String;)V", type, msg);
    failed(env, "processNotifyCallback");
    drop(env, msg);
}

/* The entry kept for id; with add, a new one when there is none (NULL when full). Locked. */
static struct user *find_user(const char *id, int add)
{
    struct user *free_entry = NULL;
    for (int i = 0; i < USERS_LEN; i++) {
        if (users[i].used && strcmp(users[i].id, id) == 0)
            return &users[i];
        if (!users[i].used && !free_entry)
            free_entry = &users[i];
    }
    if (!add || !free_entry)
        return NULL;
    memset(free_entry, 0, sizeof *free_entry);
    free_entry->used = 1;
    snprintf(free_entry->id, ID_LEN, "%s", id);
    free_entry->view = free_entry->sub_view = -1;
    return free_entry;
}

/* Frees an entry that keeps nothing any more. Locked. */
static void tidy(struct user *u)
{
    if (!u->frame.ref && u->view < 0 && u->sub_view < 0)
        u->used = 0;
}

/* Keeps buf, a direct ByteBuffer of len bytes, in *b; NULL forgets. Locked. */
static jint keep_buffer(JNIEnv *env, struct buffer *b, jobject buf, jint len)
{
    void *addr = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong capacity = buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    if (buf && !addr)
        return HRTC_ERR_CODE_PARAM_ERROR;
    if (b->ref)
        (*env)->DeleteGlobalRef(env, b->ref);
    b->ref = buf ? (*env)->NewGlobalRef(env, buf) : NULL;
    b->addr = addr;
    b->len = len < capacity ? len : (jint) capacity;
    return 0;
}

static void forget_room(void)
{
    lock();
    in_room = 0;
    room_id[0] = user_id[0] = '\0';
    unlock();
}

/*
 * A local video frame: with video output on and a buffer kept for the local user, it is copied
 * there (longer than it holds: HRTC_ERR_CODE_PARAM_ERROR) and the engine's onRenderVideoFrame is
 * called.
 */
static jint deliver_video(JNIEnv *env, const jbyte *data, jint len, jint format, jint width,
    jint height)
{
    char room[ID_LEN], user[ID_LEN];
    jint ret = 0;
    int copied = 0;
    lock();
    struct user *u = out_video && in_room ? find_user(user_id, 0) : NULL;
    if (u && u->frame.ref) {
        if (len > u->frame.len) {
            ret = HRTC_ERR_CODE_PARAM_ERROR;
        } else {
            memcpy(u->frame.addr, data, len);
            copied = 1;
        }
        strcpy(room, room_id);
        strcpy(user, user_id);
    }
    unlock();
    if (copied) {
        jstring jroom = (*env)->NewStringUTF(env, room), juser = (*env)->NewStringUTF(env, user);
        if (jroom && juser)
            call_engine(env, "onRenderVideoFrame",
                "(Ljava/lang/String;Ljava/lang/String;IIII)V", jroom, juser, format, width, height,
                len);
        failed(env, "onRenderVideoFrame");
        drop(env, jroom);
        drop(env, juser);
    }
    return ret;
}

/* getDeviceUniqueName(index): null when there is no such device. */
static jobject device_name(JNIEnv *env, jobject info, jint index)
{
    return call_object(env, info, "getDeviceUniqueName", "(I)Ljava/lang/String;", index);
}

/*
 * Starts the camera through the project's capture classes, as the real engine does: the device
 * camera_index names (else device 0), at its first capability, with the dummy-texture capture
 * and NV21 frames. Returns 0 or an error code; a failed start keeps nothing.
 */
static jint start_preview(JNIEnv *env)
{
    jint ret = HRTC_ERR_CODE_SET_DEVICE_FAIL, device = camera_index, width, height, fps;
    jobject info = NULL, name = NULL, caps = NULL, cap = NULL, cam = NULL;
    jmethodID create = NULL;
    jclass impl = (*env)->FindClass(env,
        "com/huawei/videoengine/capture/VideoCaptureDevInfoCameraImpl");
    if (impl)
        create = (*env)->GetStaticMethodID(env, impl, "createVideoCaptureDeviceInfoAndroid",
            "(ILandroid/content/Context;)Lcom/huawei/videoengine/VideoCaptureDeviceInfo;");
    if (create)
        info = (*env)->CallStaticObjectMethod(env, impl, create, 0, context);
    if (failed(env, "createVideoCaptureDeviceInfoAndroid") || !info)
        goto out;
    name = device_name(env, info, device);
    if (!name) {
        device = 0;
        name = device_name(env, info, device);
    }
    if (!name)
        goto out;
    caps = call_object(env, info, "getCapabilityArray",
        "(Ljava/lang/String;)[Lcom/huawei/videoengine/CaptureCapabilityAndroid;", name);
    if (caps && (*env)->GetArrayLength(env, caps) > 0)
        cap = (*env)->GetObjectArrayElement(env, caps, 0);
    if (!cap)
        goto out;
    width = int_field(env, cap, "width");
    height = int_field(env, cap, "height");
    fps = int_field(env, cap, "maxFPS");
    cam = call_object(env, info, "allocateCamera",
        "(IJILjava/lang/String;)Lcom/huawei/videoengine/VideoCapture;", 0, (jlong) 1,
        CAPTURE_DUMMY_TEXTURE, name);
    if (!cam)
        goto out;
    ret = call_int(env, cam, "startCapture", "(IIII)I", width, height, fps, NV21);
    if (ret != 0) {
        call_int(env, cam, "destroyCapture", "()I");
        goto out;
    }
    capture_device = device;
    capture_width = width;
    capture_height = height;
    device_info = (*env)->NewGlobalRef(env, info);
    capture = (*env)->NewGlobalRef(env, cam);
out:
    drop(env, impl);
    drop(env, info);
    drop(env, name);
    drop(env, caps);
    drop(env, cap);
    drop(env, cam);
    return ret;
}

/* Stops and destroys the running capture, if any. */
static void stop_preview(JNIEnv *env)
{
    jobject cam = capture;
    if (!cam)
        return;
    capture = NULL;
    call_int(env, cam, "stopCapture", "()I");
    call_int(env, cam, "destroyCapture", "()I");
    (*env)->DeleteGlobalRef(env, cam);
    (*env)->DeleteGlobalRef(env, device_info);
    device_info = NULL;
    capture_width = capture_height = 0;
}

/* ---- com.huawei.rtc.internal.HRTCEngineImpl ---- */

#define ENGINE(type, name) JNIEXPORT type JNICALL Java_com_huawei_rtc_internal_HRTCEngineImpl_##name

ENGINE(void, jniInit)(JNIEnv *env, jobject self)
{
    say("jniInit()");
    jweak ref = (*env)->NewWeakGlobalRef(env, self);
    lock();
    jweak old = engine;
    engine = ref;
    unlock();
    if (old)
        (*env)->DeleteWeakGlobalRef(env, old);
}

/* Forgets the engine, unless another one has been remembered since. */
ENGINE(void, jniUninit)(JNIEnv *env, jobject self)
{
    say("jniUninit()");
    lock();
    jweak old = engine && (*env)->IsSameObject(env, engine, self) ? engine : NULL;
    if (old)
        engine = NULL;
    unlock();
    if (old)
        (*env)->DeleteWeakGlobalRef(env, old);
}

ENGINE(jint, jniSetAndroidObjectsForVideo)(JNIEnv *env, jobject self, jobject ctx)
{
    say("jniSetAndroidObjectsForVideo(context=%s)", ctx ? "<Context>" : "null");
    if (context)
        (*env)->DeleteGlobalRef(env, context);
    context = ctx ? (*env)->NewGlobalRef(env, ctx) : NULL;
    return 0;
}

ENGINE(jint, jniRtcInit)(JNIEnv *env, jobject self, jstring appKey, jstring appId)
{
    char *key = str(env, appKey), *id = str(env, appId);
    say("jniRtcInit(appKey=%s, appID=%s)", P(key), P(id));
    free(key);
    free(id);
    initialised = 1;
    return 0;
}

/* Ends any room and preview without notifications. */
ENGINE(jint, jniRtcUninit)(JNIEnv *env, jobject self)
{
    say("jniRtcUninit()");
    forget_room();
    stop_preview(env);
    initialised = 0;
    return 0;
}

ENGINE(jint, jniJoinRoom)(JNIEnv *env, jobject self, jstring joinParam)
{
    char *xml = str(env, joinParam);
    say("jniJoinRoom(joinParam=%s)", P(xml));
    char *user = tag(xml, "userId"), *room = tag(xml, "roomId");
    char *signature = tag(xml, "signature"), *role_text = tag(xml, "roleType");
    jint ret = 0;
    if (!initialised) {
        ret = HRTC_ERR_CODE_UN_INITIALIZING;
    } else if (!*user || !*room || strlen(user) >= ID_LEN || strlen(room) >= ID_LEN) {
        ret = HRTC_ERR_CODE_PARAM_ERROR;
    } else if (in_room) {
        ret = HRTC_ERR_CODE_API_CALLED_IN_WRONG_ORDER;
    } else if (!*signature) {
        notify(env, MSG_JOIN_FAILURE, "<error>%d</error><msg>%s</msg>",
            HRTC_ERR_CODE_JOIN_ROOM_AUTH_FAIL, "authentication failed: empty signature");
    } else {
        lock();
        strcpy(room_id, room);
        strcpy(user_id, user);
        in_room = 1;
        unlock();
        role = atoi(role_text);
        clock_gettime(CLOCK_MONOTONIC, &join_time);
        notify(env, MSG_JOIN_SUCCESS, "<roomId>%s</roomId><userId>%s</userId>", room, user);
    }
    free(xml);
    free(user);
    free(room);
    free(signature);
    free(role_text);
    return ret;
}

ENGINE(jint, jniLeaveRoom)(JNIEnv *env, jobject self)
{
    struct timespec now;
    say("jniLeaveRoom()");
    if (!in_room)
        return HRTC_ERR_CODE_API_CALLED_IN_WRONG_ORDER;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long active = now.tv_sec - join_time.tv_sec - (now.tv_nsec < join_time.tv_nsec);
    forget_room();
    /* The engine clears every render surface on leave, so the remote users' views end too. */
    lock();
    for (int i = 0; i < USERS_LEN; i++) {
        users[i].view = users[i].sub_view = -1;
        tidy(&users[i]);
    }
    unlock();
    notify(env, MSG_LEAVE, "<reason>0</reason><mildlyFrozenCounts>0</mildlyFrozenCounts>"
        "<severelyFrozenCounts>0</severelyFrozenCounts><totalMildlyFrozenTime>0"
        "</totalMildlyFrozenTime><totalSeverelyFrozenTime>0</totalSeverelyFrozenTime>"
        "<totalActiveTime>%ld</totalActiveTime>", active);
    return 0;
}

/* jniConnectOtherRoom and jniDisconnectOtherRoom. */
static jint other_room(JNIEnv *env, const char *call, int type, jstring roomId, jint role)
{
    char *room = str(env, roomId);
    say("%s(roomId=%s, role=%d)", call, P(room), role);
    jint ret = in_room ? 0 : HRTC_ERR_CODE_API_CALLED_IN_WRONG_ORDER;
    if (in_room)
        notify(env, type, "<roomId>%s</roomId><role>%d</role><error>0</error><msg></msg>",
            room ? room : "", role);
    free(room);
    return ret;
}

ENGINE(jint, jniConnectOtherRoom)(JNIEnv *env, jobject self, jstring roomId, jint role)
{
    return other_room(env, "jniConnectOtherRoom", MSG_CONNECT_OTHER_ROOM, roomId, role);
}

ENGINE(jint, jniDisconnectOtherRoom)(JNIEnv *env, jobject self, jstring roomId, jint role)
{
    return other_room(env, "jniDisconnectOtherRoom", MSG_DISCONNECT_OTHER_ROOM, roomId, role);
}

ENGINE(jint, jniSetUserRoleWithRoomId)(JNIEnv *env, jobject self, jstring roomId, jint userRole)
{
    char *room = str(env, roomId);
    say("jniSetUserRoleWithRoomId(roomId=%s, userRole=%d)", P(room), userRole);
    int old_role = role;
    role = userRole;
    notify(env, MSG_USER_ROLE_CHANGED, "<roomId>%s</roomId><oldRole>%d</oldRole>"
        "<newRole>%d</newRole>", room ? room : "", old_role, userRole);
    free(room);
    return 0;
}

ENGINE(jint, jniSetUserRole)(JNIEnv *env, jobject self, jint userRole)
{
    say("jniSetUserRole(userRole=%d)", userRole);
    role = userRole;
    return 0;
}

ENGINE(jint, jniLogUpload)(JNIEnv *env, jobject self)
{
    say("jniLogUpload()");
    notify(env, MSG_LOG_UPLOAD_PROGRESS, "<progress>100</progress>");
    notify(env, MSG_LOG_UPLOAD_RESULT, "<result>0</result>");
    return 0;
}

ENGINE(jint, jniRenewSignature)(JNIEnv *env, jobject self, jstring signature, jlong ctime)
{
    char *sig = str(env, signature);
    say("jniRenewSignature(signature=%s, ctime=%lld)", P(sig), LL(ctime));
    jint ret = sig && *sig ? 0 : HRTC_ERR_CODE_PARAM_ERROR;
    free(sig);
    return ret;
}

/* External media input and frame output. */

ENGINE(jint, jniSetExternalAudioCapture)(JNIEnv *env, jobject self, jboolean enabled,
    jint sdkAudioType, jint channels)
{
    say("jniSetExternalAudioCapture(enabled=%s, sdkAudioType=%d, channels=%d)", B(enabled),
        sdkAudioType, channels);
    ext_audio = enabled;
    ext_audio_type = sdkAudioType;
    ext_audio_channels = channels;
    return 0;
}

ENGINE(jint, jniSetExternalVideoCapture)(JNIEnv *env, jobject self, jboolean enabled)
{
    say("jniSetExternalVideoCapture(enabled=%s)", B(enabled));
    ext_video = enabled;
    return 0;
}

ENGINE(jint, jniSetExternalMediaFrameOutputEnable)(JNIEnv *env, jobject self,
    jboolean audioEnable, jboolean videoEnable)
{
    say("jniSetExternalMediaFrameOutputEnable(audioEnable=%s, videoEnable=%s)", B(audioEnable),
        B(videoEnable));
    out_audio = audioEnable;
    out_video = videoEnable;
    return 0;
}

/* Keeps the buffer that userId's video frames are written to; a null buffer forgets it. */
ENGINE(jint, jniSetVideoFrameByteBuffer)(JNIEnv *env, jobject self, jstring userId,
    jobject byteBuff, jint len)
{
    char *id = str(env, userId);
    say("jniSetVideoFrameByteBuffer(userId=%s, byteBuff=%s, len=%d)", P(id),
        byteBuff ? "<ByteBuffer>" : "null", len);
    lock();
    struct user *u = find_user(id ? id : "", byteBuff != NULL);
    jint ret = byteBuff ? HRTC_ERR_CODE_MEM_NOT_ENOUGH : 0;
    if (u) {
        ret = keep_buffer(env, &u->frame, byteBuff, len);
        tidy(u);
    }
    unlock();
    free(id);
    return ret;
}

ENGINE(jint, jniSetAuidoFramePlaybackBuffer)(JNIEnv *env, jobject self, jobject byteBuff,
    jint len)
{
    say("jniSetAuidoFramePlaybackBuffer(byteBuff=%s, len=%d)",
        byteBuff ? "<ByteBuffer>" : "null", len);
    lock();
    jint ret = keep_buffer(env, &playback, byteBuff, len);
    unlock();
    return ret;
}

/*
 * An external audio frame is 10 ms of 16-bit PCM. With audio output on and a playback buffer
 * kept, it is copied there and played back through the engine's onPlaybackAudioFrame.
 */
ENGINE(jint, jniPushExternalAudioFrame)(JNIEnv *env, jobject self, jbyteArray audioFrame)
{
    char text[64], room[ID_LEN];
    jint len = audioFrame ? (*env)->GetArrayLength(env, audioFrame) : 0;
    jbyte *data = audioFrame ? (*env)->GetByteArrayElements(env, audioFrame, NULL) : NULL;
    say("jniPushExternalAudioFrame(audioFrame=%s)", frame_text(text, data, len));
    jint ret = 0;
    int copied = 0;
    lock();
    if (!ext_audio) {
        ret = HRTC_ERR_CODE_EXT_MEDIA_CAPTURE_INPUT;
    } else if (!data || (playback.ref && len > playback.len)) {
        ret = HRTC_ERR_CODE_PARAM_ERROR;
    } else if (out_audio && playback.ref) {
        memcpy(playback.addr, data, len);
        strcpy(room, room_id);
        copied = 1;
    }
    unlock();
    if (data)
        (*env)->ReleaseByteArrayElements(env, audioFrame, data, JNI_ABORT);
    if (copied) {
        int channels = ext_audio_channels;
        jint samples = channels > 0 ? len / (channels * 2) : 0;
        jstring jroom = (*env)->NewStringUTF(env, room);
        if (jroom)
            call_engine(env, "onPlaybackAudioFrame", "(Ljava/lang/String;IIIII)V", jroom,
                ext_audio_type, samples, samples * 100, channels, 2);
        failed(env, "onPlaybackAudioFrame");
        drop(env, jroom);
    }
    return ret;
}

ENGINE(jint, jniPushExternalVideoFrame)(JNIEnv *env, jobject self, jint format,
    jbyteArray videoFrame, jint width, jint height)
{
    char text[64];
    jint len = videoFrame ? (*env)->GetArrayLength(env, videoFrame) : 0;
    jbyte *data = videoFrame ? (*env)->GetByteArrayElements(env, videoFrame, NULL) : NULL;
    say("jniPushExternalVideoFrame(format=%d, videoFrame=%s, width=%d, height=%d)", format,
        frame_text(text, data, len), width, height);
    jint ret = !ext_video ? HRTC_ERR_CODE_EXT_MEDIA_CAPTURE_INPUT
        : !data ? HRTC_ERR_CODE_PARAM_ERROR
        : deliver_video(env, data, len, format, width, height);
    if (data)
        (*env)->ReleaseByteArrayElements(env, videoFrame, data, JNI_ABORT);
    return ret;
}

/* Views. */

ENGINE(jint, jniSetupLocalVideo)(JNIEnv *env, jobject self, jint streamIndex, jint renderType)
{
    say("jniSetupLocalVideo(streamIndex=%d, renderType=%d)", streamIndex, renderType);
    jclass renderer = (*env)->FindClass(env, "com/huawei/videoengine/ViERenderer");
    jmethodID method = renderer
        ? (*env)->GetStaticMethodID(env, renderer, "setLocalRenderer", "(I)V") : NULL;
    if (method)
        (*env)->CallStaticVoidMethod(env, renderer, method, streamIndex);
    failed(env, "ViERenderer.setLocalRenderer");
    drop(env, renderer);
    return 0;
}

/* Keeps (slot >= 0) or forgets (-1) a remote user's main or sub stream view slot. */
static jint keep_view(const char *id, int sub, jint slot)
{
    lock();
    struct user *u = find_user(id ? id : "", slot >= 0);
    if (u) {
        if (sub)
            u->sub_view = slot;
        else
            u->view = slot;
        tidy(u);
    }
    unlock();
    return u || slot < 0 ? 0 : HRTC_ERR_CODE_WATCH_VIEW_TOO_MUCH;
}

ENGINE(jint, jniStartRemoteStreamView)(JNIEnv *env, jobject self, jstring userId,
    jint streamIndex, jint streamType)
{
    char *id = str(env, userId);
    say("jniStartRemoteStreamView(userId=%s, streamIndex=%d, streamType=%d)", P(id), streamIndex,
        streamType);
    jint ret = keep_view(id, 0, streamIndex);
    free(id);
    return ret;
}

ENGINE(jint, jniStopRemoteStreamView)(JNIEnv *env, jobject self, jstring userId)
{
    char *id = str(env, userId);
    say("jniStopRemoteStreamView(userId=%s)", P(id));
    keep_view(id, 0, -1);
    free(id);
    return 0;
}

ENGINE(jint, jniStartRemoteSubStreamView)(JNIEnv *env, jobject self, jstring userId,
    jint streamIndex)
{
    char *id = str(env, userId);
    say("jniStartRemoteSubStreamView(userId=%s, streamIndex=%d)", P(id), streamIndex);
    jint ret = keep_view(id, 1, streamIndex);
    free(id);
    return ret;
}

ENGINE(jint, jniStopRemoteSubStreamView)(JNIEnv *env, jobject self, jstring userId)
{
    char *id = str(env, userId);
    say("jniStopRemoteSubStreamView(userId=%s)", P(id));
    keep_view(id, 1, -1);
    free(id);
    return 0;
}

ENGINE(jint, jniGetRemoteViewFromUserId)(JNIEnv *env, jobject self, jstring userId,
    jboolean isSubStream)
{
    char *id = str(env, userId);
    say("jniGetRemoteViewFromUserId(userId=%s, isSubStream=%s)", P(id), B(isSubStream));
    lock();
    struct user *u = find_user(id ? id : "", 0);
    jint slot = !u ? -1 : isSubStream ? u->sub_view : u->view;
    unlock();
    free(id);
    return slot;
}

/* Preview. */

ENGINE(jint, jniStartPreview)(JNIEnv *env, jobject self)
{
    say("jniStartPreview()");
    return capture ? 0 : start_preview(env);
}

ENGINE(jint, jniStopPreview)(JNIEnv *env, jobject self)
{
    say("jniStopPreview()");
    stop_preview(env);
    return 0;
}

/* Natives that only print their call and return 0, by argument list. */

#define PRINT_STR(name, a) ENGINE(jint, name)(JNIEnv *env, jobject self, jstring a) \
    { char *s = str(env, a); say(#name "(" #a "=%s)", P(s)); free(s); return 0; }
#define PRINT_INT(name, a) ENGINE(jint, name)(JNIEnv *env, jobject self, jint a) \
    { say(#name "(" #a "=%d)", a); return 0; }
#define PRINT_BOOL(name, a) ENGINE(jint, name)(JNIEnv *env, jobject self, jboolean a) \
    { say(#name "(" #a "=%s)", B(a)); return 0; }
#define PRINT_STR_INT(name, a, b) \
    ENGINE(jint, name)(JNIEnv *env, jobject self, jstring a, jint b) \
    { char *s = str(env, a); say(#name "(" #a "=%s, " #b "=%d)", P(s), b); free(s); return 0; }

PRINT_STR(jniSetLogParam, param)
PRINT_STR(jniSetDefaultLogPath, path)
PRINT_STR(jniSetAndroidDeviceModel, deviceModel)
PRINT_STR(jniSetBasicTrackInfo, trackInfo)
PRINT_STR(jniTrackNetworkChanged, accessNet)
PRINT_INT(jniSetSpeakerModel, audioMode)
PRINT_INT(jniAdjustRecordingVolume, volume)
PRINT_INT(jniAdjustPlaybackVolume, volume)
PRINT_INT(jniSetRemoteAudioTopNVoice, maxStream)
PRINT_INT(jniSetLocalViewMirror, mirrorType)
PRINT_INT(jniSetVideoEncoderMirror, mirrorType)
PRINT_BOOL(jniMuteLocalAudio, isMuted)
PRINT_BOOL(jniMuteLocalVideo, isMuted)
PRINT_BOOL(jniSetDefaultStreamRecvMode, isAccept)
PRINT_BOOL(jniMuteAllRemoteAudio, mute)
PRINT_BOOL(jniEnableLocalVideo, enabled)
PRINT_STR_INT(jniSetRemoteViewDisplayMode, userId, renderMode)
PRINT_STR_INT(jniSetRemoteSubStreamViewRotation, userId, rotaDegree)
PRINT_STR_INT(jniSetRemoteSubStreamViewDisplayMode, userId, renderMode)

ENGINE(jint, jniSetVideoEncoder)(JNIEnv *env, jobject self, jint streamIndex,
    jstring videoEncParam)
{
    char *xml = str(env, videoEncParam);
    say("jniSetVideoEncoder(streamIndex=%d, videoEncParam=%s)", streamIndex, P(xml));
    free(xml);
    return 0;
}

ENGINE(jint, jniMuteRemoteAudio)(JNIEnv *env, jobject self, jstring userId, jboolean mute)
{
    char *id = str(env, userId);
    say("jniMuteRemoteAudio(userId=%s, mute=%s)", P(id), B(mute));
    free(id);
    return 0;
}

/* ---- com.huawei.rtc.internal.network.NetworkChangeManager ---- */

JNIEXPORT jint JNICALL Java_com_huawei_rtc_internal_network_NetworkChangeManager_jniNetWorkChanged(
    JNIEnv *env, jobject self, jint curNw)
{
    say("jniNetWorkChanged(curNw=%d)", curNw);
    return 0;
}

/* ---- com.huawei.rtc.internal.HRTCVideoOrientation ---- */

/*
 * Remembers the camera index. While previewing, the preview is restarted when the device the
 * index resolves to (that device, else device 0) differs from the running one.
 */
JNIEXPORT jint JNICALL Java_com_huawei_rtc_internal_HRTCVideoOrientation_jniSwitchCamera(
    JNIEnv *env, jobject self, jint cameraId, jint captureRotation, jint windowType,
    jint displayRotation)
{
    say("jniSwitchCamera(cameraId=%d, captureRotation=%d, windowType=%d, displayRotation=%d)",
        cameraId, captureRotation, windowType, displayRotation);
    camera_index = cameraId;
    if (!capture)
        return 0;
    jobject name = device_name(env, device_info, cameraId);
    int device = name ? cameraId : 0;
    drop(env, name);
    if (device == capture_device)
        return 0;
    stop_preview(env);
    return start_preview(env);
}

/* ---- com.huawei.videoengine.JNIBridge ---- */

#define BRIDGE(type, name) JNIEXPORT type JNICALL Java_com_huawei_videoengine_JNIBridge_##name

/* A captured frame is the local user's video, delivered at the running capture's size. */
BRIDGE(void, provideCameraFrame)(JNIEnv *env, jclass cls, jbyteArray data, jint length,
    jint format, jlong nativeContext)
{
    char text[64];
    jint len = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *bytes = data ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    say("provideCameraFrame(data=%s, length=%d, format=%d, nativeContext=%lld)",
        frame_text(text, bytes, len), length, format, LL(nativeContext));
    if (bytes) {
        jint frame_len = length < 0 ? 0 : length < len ? length : len;
        deliver_video(env, bytes, frame_len, format, capture_width, capture_height);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    }
}

BRIDGE(void, provideCameraFrameBuffer)(JNIEnv *env, jclass cls, jobject buffer, jint length,
    jint format, jlong nativeContext)
{
    char text[64];
    say("provideCameraFrameBuffer(buffer=%s, length=%d, format=%d, nativeContext=%lld)",
        buffer_text(env, text, buffer), length, format, LL(nativeContext));
}

BRIDGE(void, provideCameraTexture)(JNIEnv *env, jclass cls, jlong eglContext, jint textureId,
    jint width, jint height, jint timeStamp, jlong nativeContext)
{
    say("provideCameraTexture(eglContext=%lld, textureId=%d, width=%d, height=%d, timeStamp=%d, "
        "nativeContext=%lld)", LL(eglContext), textureId, width, height, timeStamp,
        LL(nativeContext));
}

BRIDGE(void, provideCamera2Frame)(JNIEnv *env, jclass cls, jint width, jint height,
    jobject yBuffer, jint yPixelStride, jint yRowStride,
    jobject uBuffer, jint uPixelStride, jint uRowStride,
    jobject vBuffer, jint vPixelStride, jint vRowStride, jlong nativeContext)
{
    char y[64], u[64], v[64];
    say("provideCamera2Frame(width=%d, height=%d, yBuffer=%s, yPixelStride=%d, yRowStride=%d, "
        "uBuffer=%s, uPixelStride=%d, uRowStride=%d, vBuffer=%s, vPixelStride=%d, "
        "vRowStride=%d, nativeContext=%lld)", width, height,
        buffer_text(env, y, yBuffer), yPixelStride, yRowStride,
        buffer_text(env, u, uBuffer), uPixelStride, uRowStride,
        buffer_text(env, v, vBuffer), vPixelStride, vRowStride, LL(nativeContext));
}

BRIDGE(void, msgSendCamera2)(JNIEnv *env, jclass cls, jint msg, jlong nativeContext)
{
    say("msgSendCamera2(msg=%d, nativeContext=%lld)", msg, LL(nativeContext));
}

BRIDGE(jint, createOpenGLNative)(JNIEnv *env, jclass cls, jlong nativeObject, jint width,
    jint height)
{
    say("createOpenGLNative(nativeObject=%lld, width=%d, height=%d)", LL(nativeObject), width,
        height);
    return 0;
}

BRIDGE(void, drawNative)(JNIEnv *env, jclass cls, jlong nativeObject)
{
    say("drawNative(nativeObject=%lld)", LL(nativeObject));
}

BRIDGE(void, freeGlNative)(JNIEnv *env, jclass cls, jlong nativeObject)
{
    say("freeGlNative(nativeObject=%lld)", LL(nativeObject));
}

BRIDGE(void, provideDecodeTexture)(JNIEnv *env, jclass cls, jlong nativeObject,
    jlong eglContext, jint textureId)
{
    say("provideDecodeTexture(nativeObject=%lld, eglContext=%lld, textureId=%d)",
        LL(nativeObject), LL(eglContext), textureId);
}

BRIDGE(void, setDecodedSize)(JNIEnv *env, jclass cls, jlong nativeObject, jint width,
    jint height)
{
    say("setDecodedSize(nativeObject=%lld, width=%d, height=%d)", LL(nativeObject), width,
        height);
}

/* ---- com.huawei.JNIAudioDeviceRtcImpl ---- */

JNIEXPORT void JNICALL Java_com_huawei_JNIAudioDeviceRtcImpl_setAndroidObjects(JNIEnv *env,
    jobject self, jobject ctx, jstring model)
{
    char *s = str(env, model);
    say("setAndroidObjects(context=%s, str=%s)", ctx ? "<Context>" : "null", P(s));
    free(s);
}
