// libeasy4u-lib: page corner detection (NativeMethods) and the page filters (FilterManager).
// Every Mat argument is the native address of a Java org.opencv.core.Mat.
#include <jni.h>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <algorithm>
#include <cmath>
#include <functional>
#include <vector>

using namespace cv;

#define MAT(addr) (*(Mat *) (addr))
#define DOCSCANNER(name) JNICALL Java_com_mirilor_instantscanner_sdk_docscanner_NativeMethods_##name
#define FILTER(name) JNICALL Java_com_mirilor_instantscanner_sdk_filter_FilterManager_##name

// detectCorners' settings: working width; createLineSegmentDetector's refine, scale, sigma_scale,
// quant, ang_th, log_eps, density_th, n_bins; medianBlur kernel; dilation kernel width.
static const double PARAMS[11] = {500, 0, 0.8, 0.6, 2.0, 22.5, 0, 0.7, 1024, 7, 3};

extern "C" JNIEXPORT void DOCSCANNER(getParams)(JNIEnv *env, jclass, jdoubleArray params) {
    env->SetDoubleArrayRegion(params, 0, 11, PARAMS);
}

// A line through a side of the page: a point on it and its direction.
struct Line {
    Point2f p, d;
};

static Point2f intersect(const Line &a, const Line &b) {
    float det = a.d.x * b.d.y - a.d.y * b.d.x;
    if (std::fabs(det) < 1e-6f) return a.p;
    Point2f w = b.p - a.p;
    float t = (w.x * b.d.y - w.y * b.d.x) / det;
    return a.p + a.d * t;
}

// The distance of q from the line, and its position along it.
static float offset(const Line &line, Point2f q) {
    Point2f w = q - line.p;
    return std::fabs(w.x * line.d.y - w.y * line.d.x);
}

static float along(const Line &line, Point2f q) {
    return (q - line.p).dot(line.d);
}

// A straight edge in the picture: the line fitted through the segments on it, and the stretches
// of that line that they cover (sorted, disjoint [from, to] positions along it).
struct Edge {
    Line line;
    std::vector<std::pair<float, float>> cover;
    float covered;
};

// The edges of one orientation (horizontal ones lie wider than high): each segment, longest
// first, that lies on no edge found so far starts one, and every segment whose ends are within
// tolerance of its line is on it. The longest covered edges are kept, which keeps the search quick.
static std::vector<Edge> findEdges(const std::vector<Vec4f> &segs, bool horizontal, float tolerance) {
    std::vector<Vec4f> own;
    for (const Vec4f &s : segs) {
        if ((std::fabs(s[2] - s[0]) > std::fabs(s[3] - s[1])) == horizontal) own.push_back(s);
    }
    std::sort(own.begin(), own.end(), [](const Vec4f &a, const Vec4f &b) {
        return std::hypot(a[2] - a[0], a[3] - a[1]) > std::hypot(b[2] - b[0], b[3] - b[1]);
    });
    std::vector<Edge> edges;
    for (const Vec4f &seed : own) {
        Point2f a(seed[0], seed[1]), b(seed[2], seed[3]);
        bool known = false;
        for (const Edge &e : edges) {
            known = known || (offset(e.line, a) <= tolerance && offset(e.line, b) <= tolerance);
        }
        if (known) continue;
        Line seedLine = {a, (b - a) / (float) norm(b - a)};
        std::vector<Point2f> points;
        for (const Vec4f &s : own) {
            Point2f p(s[0], s[1]), q(s[2], s[3]);
            if (offset(seedLine, p) <= tolerance && offset(seedLine, q) <= tolerance) {
                points.push_back(p);
                points.push_back(q);
            }
        }
        Vec4f fit;
        fitLine(points, fit, DIST_L2, 0, 0.01, 0.01);
        Edge edge = {{Point2f(fit[2], fit[3]), Point2f(fit[0], fit[1])}, {}, 0};
        std::vector<std::pair<float, float>> spans;
        for (size_t i = 0; i < points.size(); i += 2) {
            float u = along(edge.line, points[i]), v = along(edge.line, points[i + 1]);
            spans.push_back(std::make_pair(std::min(u, v), std::max(u, v)));
        }
        std::sort(spans.begin(), spans.end());
        for (const std::pair<float, float> &span : spans) {
            if (!edge.cover.empty() && span.first <= edge.cover.back().second) {
                edge.cover.back().second = std::max(edge.cover.back().second, span.second);
            } else {
                edge.cover.push_back(span);
            }
        }
        for (const std::pair<float, float> &c : edge.cover) edge.covered += c.second - c.first;
        edges.push_back(edge);
    }
    std::sort(edges.begin(), edges.end(), [](const Edge &a, const Edge &b) {
        return a.covered > b.covered;
    });
    if (edges.size() > 40) edges.resize(40);
    return edges;
}

// How much of the edge's line between the corners a and b no segment covers; the tolerance next
// to each corner, where the segments of a side stop short, is not counted.
static float gap(const Edge &edge, Point2f a, Point2f b, float tolerance) {
    float from = std::min(along(edge.line, a), along(edge.line, b)) + tolerance;
    float to = std::max(along(edge.line, a), along(edge.line, b)) - tolerance;
    float covered = 0;
    for (const std::pair<float, float> &c : edge.cover) {
        covered += std::max(0.0f, std::min(c.second, to) - std::max(c.first, from));
    }
    return std::max(0.0f, to - from - covered);
}

// The page's four corners from the line segments found on the small image (4 floats each), scaled
// to the source size, in the order bottom-left, bottom-right, top-right, top-left; the source's
// own corners where the segments show no page. The page's sides are the four edges whose
// segments cover them best between their corners, so that an edge beyond the page (a table's
// edge, a stripe), which covers the page's other sides only in part, is not taken for one; of
// the pages that fit about as well, the largest.
extern "C" JNIEXPORT jfloatArray DOCSCANNER(find)(JNIEnv *env, jclass, jint srcW, jint srcH,
        jint imgW, jint imgH, jint patchSize, jint count, jfloatArray segments) {
    std::vector<float> raw(count * 4);
    env->GetFloatArrayRegion(segments, 0, count * 4, raw.data());
    std::vector<Vec4f> segs;
    for (int i = 0; i < count; i++) {
        Vec4f s(raw[4 * i], raw[4 * i + 1], raw[4 * i + 2], raw[4 * i + 3]);
        // short segments are text and texture, not the sides of a page
        if (std::hypot(s[2] - s[0], s[3] - s[1]) >= patchSize / 2.0) segs.push_back(s);
    }
    float out[8] = {0, (float) srcH, (float) srcW, (float) srcH, (float) srcW, 0, 0, 0};
    float tolerance = std::max(2.0f, patchSize / 8.0f);
    std::vector<Edge> rows = findEdges(segs, true, tolerance), columns = findEdges(segs, false, tolerance);
    // Calls found(corners, gap, area) for each page that the edges bound.
    auto eachPage = [&](const std::function<void(const Point2f *, float, float)> &found) {
        for (const Edge &top : rows) for (const Edge &bottom : rows) {
            if (&top == &bottom) continue;
            for (const Edge &left : columns) for (const Edge &right : columns) {
                if (&left == &right) continue;
                Point2f corners[4] = {intersect(bottom.line, left.line), intersect(bottom.line, right.line),
                                      intersect(top.line, right.line), intersect(top.line, left.line)};
                float width = std::min(corners[1].x - corners[0].x, corners[2].x - corners[3].x);
                float height = std::min(corners[0].y - corners[3].y, corners[1].y - corners[2].y);
                // a page fills a good part of the picture
                if (width < imgW / 5.0f || height < imgH / 5.0f) continue;
                float uncovered = gap(bottom, corners[0], corners[1], tolerance)
                        + gap(right, corners[1], corners[2], tolerance)
                        + gap(top, corners[2], corners[3], tolerance)
                        + gap(left, corners[3], corners[0], tolerance);
                found(corners, uncovered, (float) contourArea(std::vector<Point2f>(corners, corners + 4)));
            }
        }
    };
    float best = INFINITY, largest = -1;
    eachPage([&](const Point2f *, float uncovered, float) { best = std::min(best, uncovered); });
    eachPage([&](const Point2f *corners, float uncovered, float area) {
        if (uncovered > best + tolerance || area <= largest) return;
        largest = area;
        for (int i = 0; i < 4; i++) {
            out[2 * i] = std::min(std::max(corners[i].x, 0.0f), (float) imgW) * srcW / imgW;
            out[2 * i + 1] = std::min(std::max(corners[i].y, 0.0f), (float) imgH) * srcH / imgH;
        }
    });
    jfloatArray result = env->NewFloatArray(8);
    env->SetFloatArrayRegion(result, 0, 8, out);
    return result;
}

// The page's lighting: the blurred gray with the dark marks taken out.
static Mat lighting(const Mat &blur) {
    int k = std::max(9, blur.cols / 40) | 1;
    Mat light;
    dilate(blur, light, getStructuringElement(MORPH_ELLIPSE, Size(k, k)));
    return light;
}

// Each channel divided by the lighting and scaled by blurWeight; level 50 keeps that scale, the
// level moves the brightness.
static void removeLighting(const Mat &src, Mat &dst, const Mat &blur, double blurWeight,
                           double level) {
    Mat light = lighting(blur);
    if (src.channels() == 3) cvtColor(light, light, COLOR_GRAY2RGB);
    divide(src, light, dst, blurWeight * (0.5 + level / 100));
}

// Contrast that keeps white white and spreads the darker values by factor.
static void contrast(Mat &mat, double factor) {
    mat.convertTo(mat, -1, factor, 255 * (1 - factor));
}

extern "C" JNIEXPORT void FILTER(getOriginal)(JNIEnv *, jclass, jlong src, jlong dst) {
    MAT(src).copyTo(MAT(dst));
}

extern "C" JNIEXPORT void FILTER(getWhiteColor)(JNIEnv *, jclass, jlong src, jlong dst, jlong,
        jlong, jlong blur, jdouble blurWeight, jdouble level, jboolean) {
    removeLighting(MAT(src), MAT(dst), MAT(blur), blurWeight, level);
}

extern "C" JNIEXPORT void FILTER(getMagicColor)(JNIEnv *, jclass, jint paperType, jlong src,
        jlong dst, jlong, jlong, jlong blur, jdouble blurWeight, jdouble level, jboolean) {
    Mat &out = MAT(dst), hsv;
    removeLighting(MAT(src), out, MAT(blur), blurWeight, level);
    cvtColor(out, hsv, COLOR_RGB2HSV);
    std::vector<Mat> channels;
    split(hsv, channels);
    channels[1].convertTo(channels[1], -1, 1.4 + 0.3 * paperType);
    contrast(channels[2], 1.3 + 0.1 * paperType);
    merge(channels, hsv);
    cvtColor(hsv, out, COLOR_HSV2RGB);
}

extern "C" JNIEXPORT void FILTER(getPhotocopy)(JNIEnv *, jclass, jint paperType, jlong src,
        jlong dst, jlong gray, jlong, jlong blur, jdouble blurWeight, jdouble level, jboolean) {
    removeLighting(MAT(gray), MAT(dst), MAT(blur), blurWeight, level);
    contrast(MAT(dst), 2.5 + 0.5 * paperType);
}

extern "C" JNIEXPORT void FILTER(getBlackWhite)(JNIEnv *, jclass, jint, jlong src, jlong dst,
        jlong gray, jlong blur, jdouble blurWeight, jdouble level, jboolean) {
    Mat flat;
    removeLighting(MAT(gray), flat, MAT(blur), blurWeight, 50);
    threshold(flat, MAT(dst), 100 + level, 255, THRESH_BINARY);
}

extern "C" JNIEXPORT void FILTER(getBlackWhite2)(JNIEnv *, jclass, jint, jlong src, jlong dst,
        jlong gray, jlong, jdouble, jdouble level, jboolean) {
    int block = std::max(3, MAT(gray).cols / 30) | 1;
    adaptiveThreshold(MAT(gray), MAT(dst), 255, ADAPTIVE_THRESH_MEAN_C, THRESH_BINARY, block,
                      level / 5);
}

extern "C" JNIEXPORT void FILTER(getGray)(JNIEnv *, jclass, jlong src, jlong dst, jlong gray,
        jlong, jlong blur, jdouble blurWeight, jdouble level, jboolean) {
    removeLighting(MAT(gray), MAT(dst), MAT(blur), blurWeight, level);
}

extern "C" JNIEXPORT void FILTER(getLighten)(JNIEnv *, jclass, jlong src, jlong dst, jdouble level,
        jboolean) {
    MAT(src).convertTo(MAT(dst), -1, 1, level);
}

extern "C" JNIEXPORT void FILTER(getTextEnhance)(JNIEnv *, jclass, jlong src, jlong dst,
        jdouble level, jboolean) {
    Mat blurred;
    GaussianBlur(MAT(src), blurred, Size(0, 0), 3);
    addWeighted(MAT(src), 1 + level / 50, blurred, -level / 50, 0, MAT(dst));
}

// Turns clockwise, as FilterManager.rotateCorners turns the corners: (x, y) goes to (h - y, x).
extern "C" JNIEXPORT void FILTER(rotate)(JNIEnv *, jclass, jlong src, jlong dst, jdouble angle) {
    int a = ((int) angle % 360 + 360) % 360;
    if (a == 90) cv::rotate(MAT(src), MAT(dst), ROTATE_90_CLOCKWISE);
    else if (a == 180) cv::rotate(MAT(src), MAT(dst), ROTATE_180);
    else if (a == 270) cv::rotate(MAT(src), MAT(dst), ROTATE_90_COUNTERCLOCKWISE);
    else MAT(src).copyTo(MAT(dst));
}

// 0 for white paper, 1 for lightly coloured paper, 2 for strongly coloured paper.
extern "C" JNIEXPORT jint FILTER(detectPaperType)(JNIEnv *, jclass, jlong image) {
    Mat &src = MAT(image), rgb, hsv;
    if (src.channels() == 1) return 0;
    if (src.channels() == 4) cvtColor(src, rgb, COLOR_RGBA2RGB);
    else rgb = src;
    cvtColor(rgb, hsv, COLOR_RGB2HSV);
    double saturation = mean(hsv)[1];
    return saturation < 40 ? 0 : saturation < 100 ? 1 : 2;
}
