/* The native library et_jni_usb that ETUSB loads. Nothing calls its native USBCheck, so the
 * library only tells the JVM which JNI version it was built for. */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
