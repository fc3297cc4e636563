package com.ttxc.platform.model;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;

/**
 * 解析负载均衡地址: &lt;balance&gt;&lt;host ip="" port=""/&gt;...&lt;/balance&gt;
 */
public class ParseBalanceIpXml {

	public static ArrayList<BalanceIpItem> parseBalanceIp(String xml) throws Exception {
		ArrayList<BalanceIpItem> list = new ArrayList<BalanceIpItem>();
		NodeList nodes = ParseResXml.parse(xml).getElementsByTagName("host");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			BalanceIpItem item = new BalanceIpItem();
			item.balanceIp = e.getAttribute("ip");
			item.balancePort = e.getAttribute("port");
			list.add(item);
		}
		return list;
	}
}
