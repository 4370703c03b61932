/*
 * Status values that HNDRMMgr hands to onDrmCompletion alongside the success flag.
 */
package kr.co.fensaza.hnmobileframework.drm.hndrm;

public enum HNDRMInfo {
    DRM_INFO_STATUS_VALID,
    DRM_INFO_STATUS_INVALID,
    DRM_INFO_STATUS_EXPIRED,
    DRM_INFO_STATUS_BUNDLE_ID_NOT_EQUAL
}
