/*
 * Pairs each response outcome with a six-digit code string and a Chinese description; callers
 * compare a returned code against SUCCESS's code to tell success from failure.
 */
package com.jalderix.common.api.enums;

/**
 * <错误码>
 */
public enum ResponseEnum {

	SUCCESS("000000", "成功"),

	/*******全局基础错误码************/
	AUTH_ERROR("400001", "无操作权限"),
	PARAM_ERROR("500001", "参数异常"),
	DUPLICATE_ERROR("500002", "数据重复异常"),
	BIZ_ERROR("500003", "业务异常"),
	SYSTEM_ERROR("999999", "系统异常");


	/**
	 * 应答码
	 */
	private String code;

	/**
	 * 应答码描述
	 */
	private String message;

	ResponseEnum(String code, String message) {
		this.code = code;
		this.message = message;
	}

	/**
	 * Null, or any code other than SUCCESS's "000000", yields false.
	 */
	public static boolean isSuccess(String retCode){
		if(retCode != null && SUCCESS.getCode().equals(retCode)){
			return true;
		}
		return false;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
