package com.ttxc.platform.model;

public class BalanceIpItem {
	public String balanceIp;
	public String balancePort;
}
