/* Stand-in for libnative-agent, the e-book reader's native cipher behind NativeAgent (the product's own library, which can't be had): decrypt gives back its input unchanged, so a book's content.qpsd is read as plain XML. */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_zallato_reader_infrastructure_crypto_NativeAgent_decrypt(JNIEnv *env, jclass type, jbyteArray data)
{
	jsize length = (*env)->GetArrayLength(env, data);
	jbyteArray plain = (*env)->NewByteArray(env, length);
	jbyte *bytes;

	if (plain == NULL) {
		return NULL;
	}
	bytes = (*env)->GetByteArrayElements(env, data, NULL);
	if (bytes == NULL) {
		return NULL;
	}
	(*env)->SetByteArrayRegion(env, plain, 0, length, bytes);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
	return plain;
}
