/*
 * Stand-in for the maker's native client library opapi4j (lib/opapi4j-<os>-<arch>.so), which
 * com.pellevel.opio.dto.OPServiceJNI and com.pellevel.jdbc.security.OPCipher load through
 * com.pellevel.JNILoader. It has the JNI functions of the natives the project calls, no others.
 * Each one forwards to the static method of the same name and signature in
 * com.pellevel.stubs.opapi.OPApi (stubs/java, compiled with the tests), which does the work over
 * TCP to the stand-in server; exceptions thrown there reach the caller. The build compiles this
 * file with gcc into target/classes/lib (pom.xml, process-classes).
 */
#include <jni.h>

#define API "com/pellevel/stubs/opapi/OPApi"
#define STR "Ljava/lang/String;"
#define JNI(name) JNICALL Java_com_pellevel_opio_dto_OPServiceJNI_##name

static jclass api;

/* The static method of OPApi, or NULL with NoClassDefFoundError / NoSuchMethodError pending. */
static jmethodID find(JNIEnv *env, const char *name, const char *sig) {
	if (api == NULL) {
		jclass c = (*env)->FindClass(env, API);
		if (c == NULL)
			return NULL;
		api = (*env)->NewGlobalRef(env, c);
	}
	return (*env)->GetStaticMethodID(env, api, name, sig);
}

/* Forwards and returns the result of type T (Long, Int, Double, Object). */
#define FORWARD(T, name, sig, ...) jmethodID m = find(env, name, sig); \
	return m == NULL ? 0 : (*env)->CallStatic##T##Method(env, api, m, ##__VA_ARGS__)
/* Forwards a call without result. */
#define FORWARD_VOID(name, sig, ...) jmethodID m = find(env, name, sig); \
	if (m != NULL) (*env)->CallStaticVoidMethod(env, api, m, ##__VA_ARGS__)

/* connections and streams */
JNIEXPORT jlong JNI(init)(JNIEnv *env, jobject self, jint protocol, jstring host, jint port, jint type, jstring name, jstring pin, jstring device, jint key) { FORWARD(Long, "init", "(I" STR "II" STR STR STR "I)J", protocol, host, port, type, name, pin, device, key); }
JNIEXPORT void JNI(close)(JNIEnv *env, jobject self, jlong h) { FORWARD_VOID("close", "(J)V", h); }
JNIEXPORT jlong JNI(get_1stream)(JNIEnv *env, jobject self, jlong h) { FORWARD(Long, "get_stream", "(J)J", h); }
JNIEXPORT void JNI(set_1compress)(JNIEnv *env, jobject self, jlong s, jint level) { FORWARD_VOID("set_compress", "(JI)V", s, level); }
JNIEXPORT jint JNI(get_1status)(JNIEnv *env, jobject self, jlong h) { FORWARD(Int, "get_status", "(J)I", h); }
JNIEXPORT jint JNI(reset_1session)(JNIEnv *env, jobject self, jlong h) { FORWARD(Int, "reset_session", "(J)I", h); }
JNIEXPORT void JNI(write_1request)(JNIEnv *env, jobject self, jlong s, jlong r) { FORWARD_VOID("write_request", "(JJ)V", s, r); }
JNIEXPORT void JNI(write_1content)(JNIEnv *env, jobject self, jlong s, jlong t) { FORWARD_VOID("write_content", "(JJ)V", s, t); }
JNIEXPORT void JNI(flush_1content)(JNIEnv *env, jobject self, jlong s) { FORWARD_VOID("flush_content", "(J)V", s); }
JNIEXPORT jlong JNI(get_1response)(JNIEnv *env, jobject self, jlong s) { FORWARD(Long, "get_response", "(J)J", s); }
JNIEXPORT jint JNI(next_1content)(JNIEnv *env, jobject self, jlong s, jlong t, jboolean clear) { FORWARD(Int, "next_content", "(JJZ)I", s, t, clear); }

/* subscriptions */
JNIEXPORT jlong JNI(open_1async)(JNIEnv *env, jobject self, jlong c, jlong r, jobject cb) { FORWARD(Long, "open_async", "(JJLcom/pellevel/opio/dto/OPCallback;)J", c, r, cb); }
JNIEXPORT void JNI(close_1async)(JNIEnv *env, jobject self, jlong a) { FORWARD_VOID("close_async", "(J)V", a); }
JNIEXPORT jint JNI(async_1subscribe)(JNIEnv *env, jobject self, jlong a, jlongArray ids, jboolean add) { FORWARD(Int, "async_subscribe", "(J[JZ)I", a, ids, add); }

/* tables */
JNIEXPORT jlong JNI(new_1table)(JNIEnv *env, jobject self, jstring name) { FORWARD(Long, "new_table", "(" STR ")J", name); }
JNIEXPORT void JNI(clear_1table)(JNIEnv *env, jobject self, jlong h) { FORWARD_VOID("clear_table", "(J)V", h); }
JNIEXPORT jint JNI(add_1column)(JNIEnv *env, jobject self, jlong h, jstring name, jint type, jint encode, jint length) { FORWARD(Int, "add_column", "(J" STR "III)I", h, name, type, encode, length); }
JNIEXPORT jint JNI(column_1count)(JNIEnv *env, jobject self, jlong h) { FORWARD(Int, "column_count", "(J)I", h); }
JNIEXPORT jint JNI(column_1type)(JNIEnv *env, jobject self, jlong h, jint i) { FORWARD(Int, "column_type", "(JI)I", h, i); }
JNIEXPORT jint JNI(column_1length)(JNIEnv *env, jobject self, jlong h, jint i) { FORWARD(Int, "column_length", "(JI)I", h, i); }
JNIEXPORT jstring JNI(column_1name)(JNIEnv *env, jobject self, jlong h, jint i) { FORWARD(Object, "column_name", "(JI)" STR, h, i); }
JNIEXPORT jint JNI(row_1count)(JNIEnv *env, jobject self, jlong h) { FORWARD(Int, "row_count", "(J)I", h); }
JNIEXPORT jint JNI(append_1row)(JNIEnv *env, jobject self, jlong h) { FORWARD(Int, "append_row", "(J)I", h); }
JNIEXPORT jint JNI(set_1rowid)(JNIEnv *env, jobject self, jlong h, jint row) { FORWARD(Int, "set_rowid", "(JI)I", h, row); }
JNIEXPORT jlong JNI(column_1int)(JNIEnv *env, jobject self, jlong h, jint i) { FORWARD(Long, "column_int", "(JI)J", h, i); }
JNIEXPORT jdouble JNI(column_1double)(JNIEnv *env, jobject self, jlong h, jint i) { FORWARD(Double, "column_double", "(JI)D", h, i); }
JNIEXPORT jstring JNI(column_1string)(JNIEnv *env, jobject self, jlong h, jint i) { FORWARD(Object, "column_string", "(JI)" STR, h, i); }
JNIEXPORT jbyteArray JNI(column_1binary)(JNIEnv *env, jobject self, jlong h, jint i) { FORWARD(Object, "column_binary", "(JI)[B", h, i); }
JNIEXPORT jobject JNI(column_1value)(JNIEnv *env, jobject self, jlong h, jint i) { FORWARD(Object, "column_value", "(JI)Lcom/pellevel/opio/dto/OPValue;", h, i); }
JNIEXPORT void JNI(bind_1bool)(JNIEnv *env, jobject self, jlong h, jint i, jint v) { FORWARD_VOID("bind_bool", "(JII)V", h, i, v); }
JNIEXPORT void JNI(bind_1int8)(JNIEnv *env, jobject self, jlong h, jint i, jint v, jlong rid) { FORWARD_VOID("bind_int8", "(JIIJ)V", h, i, v, rid); }
JNIEXPORT void JNI(bind_1int16)(JNIEnv *env, jobject self, jlong h, jint i, jint v, jlong rid) { FORWARD_VOID("bind_int16", "(JIIJ)V", h, i, v, rid); }
JNIEXPORT void JNI(bind_1int32)(JNIEnv *env, jobject self, jlong h, jint i, jint v, jlong rid) { FORWARD_VOID("bind_int32", "(JIIJ)V", h, i, v, rid); }
JNIEXPORT void JNI(bind_1int)(JNIEnv *env, jobject self, jlong h, jint i, jlong v, jlong rid) { FORWARD_VOID("bind_int", "(JIJJ)V", h, i, v, rid); }
JNIEXPORT void JNI(bind_1float)(JNIEnv *env, jobject self, jlong h, jint i, jfloat v) { FORWARD_VOID("bind_float", "(JIF)V", h, i, v); }
JNIEXPORT void JNI(bind_1double)(JNIEnv *env, jobject self, jlong h, jint i, jdouble v) { FORWARD_VOID("bind_double", "(JID)V", h, i, v); }
JNIEXPORT void JNI(bind_1string)(JNIEnv *env, jobject self, jlong h, jint i, jstring v) { FORWARD_VOID("bind_string", "(JI" STR ")V", h, i, v); }
JNIEXPORT void JNI(bind_1binary)(JNIEnv *env, jobject self, jlong h, jint i, jbyteArray v) { FORWARD_VOID("bind_binary", "(JI[B)V", h, i, v); }
JNIEXPORT void JNI(bind_1value)(JNIEnv *env, jobject self, jlong h, jint i, jobject v) { FORWARD_VOID("bind_value", "(JILcom/pellevel/opio/dto/OPValue;)V", h, i, v); }

/* requests and responses */
JNIEXPORT jlong JNI(new_1request)(JNIEnv *env, jobject self) { FORWARD(Long, "new_request", "()J"); }
JNIEXPORT void JNI(free_1request)(JNIEnv *env, jobject self, jlong h) { FORWARD_VOID("free_request", "(J)V", h); }
JNIEXPORT void JNI(set_1table)(JNIEnv *env, jobject self, jlong h, jlong t) { FORWARD_VOID("set_table", "(JJ)V", h, t); }
JNIEXPORT jlong JNI(get_1table)(JNIEnv *env, jobject self, jlong h) { FORWARD(Long, "get_table", "(J)J", h); }
JNIEXPORT void JNI(set_1option)(JNIEnv *env, jobject self, jlong h, jstring name, jstring value) { FORWARD_VOID("set_option", "(J" STR STR ")V", h, name, value); }
JNIEXPORT void JNI(set_1option_1int)(JNIEnv *env, jobject self, jlong h, jstring name, jint value) { FORWARD_VOID("set_option_int", "(J" STR "I)V", h, name, value); }
JNIEXPORT void JNI(set_1indices)(JNIEnv *env, jobject self, jlong h, jstring source, jlongArray ids) { FORWARD_VOID("set_indices", "(J" STR "[J)V", h, source, ids); }
JNIEXPORT void JNI(set_1indices_1string)(JNIEnv *env, jobject self, jlong h, jstring source, jobjectArray names) { FORWARD_VOID("set_indices_string", "(J" STR "[" STR ")V", h, source, names); }
JNIEXPORT void JNI(add_1filter_1t)(JNIEnv *env, jobject self, jlong h, jobject filter) { FORWARD_VOID("add_filter_t", "(JLcom/pellevel/opio/dto/OPFilter;)V", h, filter); }
JNIEXPORT jint JNI(get_1errno)(JNIEnv *env, jobject self, jlong h) { FORWARD(Int, "get_errno", "(J)I", h); }
JNIEXPORT void JNI(free_1response)(JNIEnv *env, jobject self, jlong h) { FORWARD_VOID("free_response", "(J)V", h); }

/* login and licences (every licence is refused) */
JNIEXPORT jint JNI(login)(JNIEnv *env, jobject self, jobject in, jobject out, jobject info) { FORWARD(Int, "login", "(Ljava/io/DataInputStream;Ljava/io/DataOutputStream;Lcom/pellevel/jdbc/security/AuthorizedInfo;)I", in, out, info); }
JNIEXPORT jint JNI(check)(JNIEnv *env, jobject self, jstring license, jobject info) { FORWARD(Int, "check", "(" STR "Lcom/pellevel/jdbc/security/AuthorizedInfo;)I", license, info); }
JNIEXPORT jobjectArray JNI(get_1licenses)(JNIEnv *env, jobject self, jstring target) { FORWARD(Object, "get_licenses", "(" STR ")[Lcom/pellevel/jdbc/security/OPLicense;", target); }
JNIEXPORT jstring JNI(get_1unique_1id)(JNIEnv *env, jobject self, jint type) { FORWARD(Object, "get_unique_id", "(I)" STR, type); }
JNIEXPORT void JNICALL Java_com_pellevel_jdbc_security_OPCipher_initKey(JNIEnv *env, jobject self, jbyteArray license, jbyteArray cert) { FORWARD_VOID("initKey", "([B[B)V", license, cert); }
