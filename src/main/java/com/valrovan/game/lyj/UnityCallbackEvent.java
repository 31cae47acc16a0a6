package com.valrovan.game.lyj;

/**
 * Message names sent to Unity through AndroidTools.sendUnityMessage. Each string must match the
 * name Unity listens for, so renaming one breaks delivery silently. The photo payloads are JSON
 * built in TakePhotoActivity, and their action key is spelled "actionTye", which Unity reads as it
 * stands. Flags such as bSuccess, bCut and bCrop arrive as 0 or 1 ints, not booleans.
 */
public class UnityCallbackEvent {
    
    /***************************引擎回调方法***************************/
    
    /*
     * 报错调用
     */
    public final static String OnShowErrorMsg = "OnShowErrorMsg";
    /*
     * 头像图片选择完成调用
     * 参数格式和规则：
     * {
     * "actionTye“:takeHeadPhoto、selectHeadPhoto ///< 获取图片类型
     * "cropX":int                             ///< 裁剪尺寸x
     * "cropY":int                             ///< 裁剪尺寸y
     * "cropQuality":int                       ///< 裁剪品质
     * "cropPath":String                       ///< 裁剪路径
     * }
     */
    public static final String OnHeadPhotoFinish = "OnHeadPhotoFinish";
    /*
     * 自定义图片选取完成调用
     * 参数格式和规则：
     * {
     * "actionTye":selectCustomPhoto、takeCustomPhoto ///< 获取图片类型
     * "bSuccess":int(0/1)                     ///< 是否操作成功
     * "rawPath":String                        ///< 原图路径
     * "bCut":int(0/1)                         ///< 是否生成小图
     * "cutPath":String                        ///< 小图路径
     * "cutSmallX":int                         ///< 裁剪尺寸x
     * "cutSmallY":int                         ///< 裁剪尺寸y
     * "cutSmallQuality”:int                    ///< 裁剪品质
     * "bCrop":int(0/1)                        ///< 大图是否裁剪
     * "cropPath":String                       ///< 大图路径
     * "cropX":int                             ///< 裁剪尺寸x
     * "cropY":int                             ///< 裁剪尺寸y
     * "cropQuality”:int                       ///< 裁剪品质
     * }
     */
    public static final String OnCustomPhotoFinish = "OnCustomPhotoFinish";
    /*
     * 自定义申请权限完成调用
     */
    public final static String OnCustomRequestPermissionFinish = "OnCustomRequestPermissionFinish";
    /*
     * show对话框结果返回
     */
    public final static String OnShowDialogResult = "OnShowDialogResult";
    /*
     * 复制文本到剪贴板
     */
    public final static String OnCopyTextToClipboard = "OnCopyTextToClipboard";
    /** 停止录音开启编码播放(参数:编码后数据) */
    public final static String OnRecordVoiceEndAMR = "OnRecordVoiceEndAMR";
    /*
     * 智能调用父级别方法
     */
    public final static String OnInvokeCustomExtendMethod = "OnInvokeCustomExtendMethod";
    /*
     * 根据电池百分比变化启动,百分比限制在[0,100]
     */
    public final static String OnBatteryChange = "OnBatteryChange";
    /*
     * 根据Wifi通断开关启动
     */
    public final static String OnWifiChange = "OnWifiChange";
    /*
     * 根据震动感应器启动
     */
    public final static String OnShake = "OnShake";
    /** 启动图片裁剪参数 */
    public final static String OnGetPhotoCropParams = "OnGetPhotoCropParams";
    /** 获取图片相关参数 */
    public final static String OnGetPhotoParams = "OnGetPhotoParams";
}
