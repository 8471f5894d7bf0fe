/*
 * Plain holder that a group's scheduleNext returns to the pool.
 */
package com.taobao.tao.imagepool;

/**
 * One image a group hands to the pool: its handler and the group's position count for it.
 */
public class ScheduleInfo {
    public ImageHandler ih;
    public int index;
}
