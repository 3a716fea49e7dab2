/*
 * Stand-in for the native library mc, which libs.VideoDecoder loads after
 * cr_vdec. No Java code calls into it, so it is empty: it only has to load.
 */
