package com.ttxc.platform.model;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 解析资源列表: &lt;resources&gt;&lt;res id="" name="" app="" icon=""/&gt;...&lt;/resources&gt;
 */
public class ParseResXml {

	public static ArrayList<VirtualAppInfo> parseResources(String xml) throws Exception {
		ArrayList<VirtualAppInfo> list = new ArrayList<VirtualAppInfo>();
		NodeList nodes = parse(xml).getElementsByTagName("res");
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			VirtualAppInfo info = new VirtualAppInfo();
			info.resId = e.getAttribute("id");
			info.resName = e.getAttribute("name");
			info.appName = e.getAttribute("app");
			info.menuIconName = e.getAttribute("icon");
			list.add(info);
		}
		return list;
	}

	static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}
}
