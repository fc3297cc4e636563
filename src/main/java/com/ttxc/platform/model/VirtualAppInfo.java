package com.ttxc.platform.model;

/**
 * 一个虚拟程序或桌面；桌面的appName为空
 */
public class VirtualAppInfo {
	public String resId;
	public String resName;	//列表中显示的名称
	public String appName;	//远程程序的命令行
	public String menuIconName;
	public String rdpHostIp;
	public int rdpHostPort;
}
