/* colorgesture-jni: the native half of ColorGesture, which reads camera frames from native memory. */
#include <jni.h>
#include <stdint.h>

/* Copies size bytes from the native address into image. */
JNIEXPORT void JNICALL
Java_com_valnerix_unityandroidbridge_ColorGesture_copyByteArray(JNIEnv *env, jobject thiz,
                                                                jbyteArray image, jlong address, jint size)
{
    (*env)->SetByteArrayRegion(env, image, 0, size, (const jbyte *) (intptr_t) address);
}
