package com.taobao.business;

/**
 * 业务缓存
 */
public class BusinessCache
{

}
