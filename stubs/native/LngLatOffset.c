// gcc: -lm
/*
 * Stand-in for the native library "LngLatOffset" (libLngLatOffset.so) that
 * libs.LngLatOffset loads, written from the app's calls only.
 *
 * libs.LngLatOffset.getOffset(float[] lngLat): lngLat = {longitude, latitude}
 * in WGS-84 degrees (GPS). On return it holds {dLongitude, dLatitude}: the
 * offset to ADD to get the GCJ-02 ("Mars") coordinates Chinese maps use, as
 * EmapManager.offset does (lonlat.longitude += lngLat[0] ...). Outside China
 * the offset is 0. A null array or one shorter than 2 is left alone.
 *
 * The conversion is the widely published WGS-84 -> GCJ-02 approximation
 * (Krasovsky 1940 ellipsoid, a = 6378245 m, ee = 0.00669342162296594323).
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o target/native/libLngLatOffset.so stubs/native/lnglatoffset.c -lm
 */
#include <jni.h>
#include <math.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

static const double GCJ_A = 6378245.0;
static const double GCJ_EE = 0.00669342162296594323;

static int out_of_china(double lng, double lat)
{
    return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
}

static double transform_lat(double x, double y)
{
    double r = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(fabs(x));
    r += (20.0 * sin(6.0 * x * M_PI) + 20.0 * sin(2.0 * x * M_PI)) * 2.0 / 3.0;
    r += (20.0 * sin(y * M_PI) + 40.0 * sin(y / 3.0 * M_PI)) * 2.0 / 3.0;
    r += (160.0 * sin(y / 12.0 * M_PI) + 320.0 * sin(y * M_PI / 30.0)) * 2.0 / 3.0;
    return r;
}

static double transform_lng(double x, double y)
{
    double r = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(fabs(x));
    r += (20.0 * sin(6.0 * x * M_PI) + 20.0 * sin(2.0 * x * M_PI)) * 2.0 / 3.0;
    r += (20.0 * sin(x * M_PI) + 40.0 * sin(x / 3.0 * M_PI)) * 2.0 / 3.0;
    r += (150.0 * sin(x / 12.0 * M_PI) + 300.0 * sin(x / 30.0 * M_PI)) * 2.0 / 3.0;
    return r;
}

/* GCJ-02 minus WGS-84 at (lng, lat), in degrees. */
static void gcj_offset(double lng, double lat, double *d_lng, double *d_lat)
{
    double dlat, dlng, radlat, magic, sqrtmagic;

    if (out_of_china(lng, lat)) {
        *d_lng = 0.0;
        *d_lat = 0.0;
        return;
    }
    dlat = transform_lat(lng - 105.0, lat - 35.0);
    dlng = transform_lng(lng - 105.0, lat - 35.0);
    radlat = lat / 180.0 * M_PI;
    magic = sin(radlat);
    magic = 1.0 - GCJ_EE * magic * magic;
    sqrtmagic = sqrt(magic);
    dlat = (dlat * 180.0) / ((GCJ_A * (1.0 - GCJ_EE)) / (magic * sqrtmagic) * M_PI);
    dlng = (dlng * 180.0) / (GCJ_A / sqrtmagic * cos(radlat) * M_PI);
    *d_lng = dlng;
    *d_lat = dlat;
}

JNIEXPORT void JNICALL Java_libs_LngLatOffset_getOffset(JNIEnv *env, jclass clazz, jfloatArray lngLat)
{
    jfloat v[2];
    double d_lng, d_lat;

    (void) clazz;
    if (lngLat == NULL || (*env)->GetArrayLength(env, lngLat) < 2) {
        return;
    }
    (*env)->GetFloatArrayRegion(env, lngLat, 0, 2, v);
    gcj_offset(v[0], v[1], &d_lng, &d_lat);
    v[0] = (jfloat) d_lng;
    v[1] = (jfloat) d_lat;
    (*env)->SetFloatArrayRegion(env, lngLat, 0, 2, v);
}
