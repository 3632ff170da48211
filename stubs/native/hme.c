/*
 * Stand-in for libHME-Audio.so and libHME-Video.so, the native audio and video engine
 * libraries that HRTCEngineImpl.loadLibs() loads before rtc_sdk. Both are built from this file
 * and hold nothing: the whole stand-in engine, the natives of the HME Java classes included,
 * is in rtc_sdk.c. They exist only so that loadLibs finds them.
 */
