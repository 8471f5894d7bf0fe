/*
 * Callback interface that receives the pool's debug statistics as an array of strings.
 */
package com.taobao.tao.imagepool;

/**
 * Debug output for image pool statistics.
 */
public interface ImagePoolPrinter {
    void printExt(String[] info);
}
