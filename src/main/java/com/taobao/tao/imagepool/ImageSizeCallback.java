/*
 * Callback interface that is told, with a text description, when a downloaded image is too large.
 */
package com.taobao.tao.imagepool;

/**
 * Told when a downloaded image is wider than its view allows.
 */
public interface ImageSizeCallback {
    void onImageDownloadTooLarge(String info);
}
