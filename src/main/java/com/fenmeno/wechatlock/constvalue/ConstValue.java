package com.fenmeno.wechatlock.constvalue;

/**
 * 常量.
 */
public class ConstValue {

	/**
	 * setting文件名
	 */
	public static final String SETTING_FILE_NAME = "com.fenmeno.wechatlock.SETTING_FILE";

	/**
	 * 微信包名
	 */
	public static final String WECHAT_PACKAGE_NAME = "com.tencent.mm";

	/**
	 * 锁屏msg
	 *
	 * @value 0
	 */
	public static final int LOCK_MSG = 0;

	/**
	 * 提取密码问题set
	 * 
	 * @value 1
	 */
	public static final int QUESTION_SET = 1;

	/**
	 * 问题密码setting
	 *
	 * @value 2
	 */
	public static final int QUESTION_ANSWER = 2;

	/**
	 * 图案解锁
	 *
	 * @value 3
	 */
	public static final int PHOTO_LOCK = 3;


	/**
	 * 数字解锁
	 *
	 * @value 4
	 */
	public static final int NUM_LOCK = 4;


	/**
	 * 是否已设定密码
	 */
	public static final String IS_SETTED_PASSWORD = "com.fenmeno.wechatlock.IS_SETTED_PASSWORD";

	/**
	 * 是否已设定数字密码
	 */
	public static final String IS_SETTED_NUM_PASSWORD = "com.fenmeno.wechatlock.IS_SETTED_NUM_PASSWORD";

	/**
	 * 密码问题
	 */
	public static final String QUESTION      = "com.fenmeno.wechatlock.QUESTION";
	/**
	 * 密码问题答案
	 */
	public static final String ANSWER        = "com.fenmeno.wechatlock.ANSWER";
	/**
	 * 密码Key
	 */
	public static final String PASSWORD      = "com.fenmeno.wechatlock.PASSWORD";
	/**
	 * 数字密码key
	 */
	public static final String NUM_PASSWORD  = "com.fenmeno.wechatlock.NUM_PASSWORD";

	/**
	 * 锁定管理器activity的 key
	 */
	public static final String LOCK_TYPE     = "com.fenmeno.wechatlock.LOCK_TYPE";

	/**
	 * 是否修改了密码
	 */
	public static final String IS_MODIFY_PASSWROD = "com.fenmeno.wechatlock.IS_MODIFY_PASSWROD";

	/**
	 * 是否需要加锁
	 */
	public static final String IS_NEED_LOCKED = "com.fenmeno.wechatlock.IS_NEED_LOCKED";

	/**
	 * 是否 需要加锁Activity
	 */
	public static final String IS_NEED_LOCKED_AGAIN = "com.fenmeno.wechatlock.IS_NEED_LOCKED_AGAIN";
}
