/*
 * Stand-in for the host's native part: gives AppStarter.setCurWorkDir.
 */
#include <jni.h>
#include <unistd.h>

/* changes the working directory; 0 on success, nonzero otherwise */
JNIEXPORT jint JNICALL Java_valnotia_controller_AppStarter_setCurWorkDir(
    JNIEnv *pEnv, jclass pClass, jstring aDir )
{
    const char *pDir = (*pEnv)->GetStringUTFChars( pEnv, aDir, NULL );
    int nResult;
    if( pDir == NULL )
        return -1;
    nResult = chdir( pDir );
    (*pEnv)->ReleaseStringUTFChars( pEnv, aDir, pDir );
    return nResult;
}
