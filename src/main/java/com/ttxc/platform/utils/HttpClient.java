package com.ttxc.platform.utils;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

import java.util.List;

/**
 * 平台的HTTP会话：保存登陆后的Cookie，供下载线程带上
 */
public class HttpClient {

	private static final HttpClient instance = new HttpClient();

	private String cookies = "";
	private final CookieStore cookieStore = new BasicCookieStore();

	public static HttpClient getInstance() {
		return instance;
	}

	public String getCookies() {
		return cookies;
	}

	public List<Cookie> getAllCookies() {
		return cookieStore.getCookies();
	}
}
