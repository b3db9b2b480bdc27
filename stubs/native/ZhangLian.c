/* Stand-in for the app's native library libZhangLian (outside code not available). The real key
 * derivation is unknown and is not recreated: getMd5Key returns its argument unchanged. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_tortano_handheldneighbor_activity_RegisterActivity_getMd5Key(JNIEnv *env, jobject self, jstring info)
{
    return info;
}
