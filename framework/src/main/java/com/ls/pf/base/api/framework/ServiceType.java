/*
 * Kinds of target a @Service bean can be published to; only APPLICATION is defined.
 */
package com.ls.pf.base.api.framework;

public enum ServiceType {
	/** 全局服务,在bundle之间共享 */
	APPLICATION
}
