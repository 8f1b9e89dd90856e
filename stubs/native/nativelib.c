/* Stand-in for the app's "nativelib": it decodes nothing. The three VOL values are read from
 * environment variables of the same names (empty when unset). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char *env(const char *name) {
    const char *value = getenv(name);
    return value ? value : "";
}

JNIEXPORT jcharArray JNICALL Java_com_belvovio_ddna_Constants_nativeGnr(JNIEnv *jni, jclass cls) {
    const char *value = env("VOL_PASSWORD");
    jsize length = (jsize) strlen(value);
    jcharArray chars = (*jni)->NewCharArray(jni, length);
    for (jsize i = 0; i < length; i++) {
        jchar c = (unsigned char) value[i];
        (*jni)->SetCharArrayRegion(jni, chars, i, 1, &c);
    }
    return chars;
}

JNIEXPORT jstring JNICALL Java_com_belvovio_ddna_Constants_nativeVolUrl(JNIEnv *jni, jclass cls) {
    return (*jni)->NewStringUTF(jni, env("VOL_URL"));
}

JNIEXPORT jstring JNICALL Java_com_belvovio_ddna_Constants_nativeVolUsername(JNIEnv *jni, jclass cls) {
    return (*jni)->NewStringUTF(jni, env("VOL_USERNAME"));
}
