package com.valrovan.game.lyj;

/**
 * 操作开放型接口
 *
 */
public class SdkHelper {
}
