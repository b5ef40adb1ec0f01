/*
 * Event kinds paired with lowercase value strings; the video entries cover start, quartiles and
 * completion.
 */
package com.ellavex.nativeads.models

enum class NativeEventType(val value: String) {
    IMPRESSION("impression"),
    VIEWABLE("viewable"),
    CLICK("click"),
    VIDEO_START("video_start"),
    VIDEO_25("video_25"),
    VIDEO_50("video_50"),
    VIDEO_75("video_75"),
    VIDEO_COMPLETE("video_complete"),
}
