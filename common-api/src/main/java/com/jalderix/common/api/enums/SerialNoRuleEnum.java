/*
 * Lists the serial-number generation rules by period, with a lookup that returns null when no name
 * matches.
 */
package com.jalderix.common.api.enums;

/**
 * <序列号生成规则>
 */
public enum SerialNoRuleEnum {
	YEAR,
	MONTH,
	DAY,
	FOREVER,
	;

	public static SerialNoRuleEnum getByName(String name){
		if (name == null) return null;

		for (SerialNoRuleEnum rule : SerialNoRuleEnum.values()){
			// The match is exact and case-sensitive on the constant name.
			if (rule.name().equals(name)){
				return rule;
			}
		}
		return null;
	}
}
