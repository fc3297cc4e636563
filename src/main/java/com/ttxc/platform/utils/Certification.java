package com.ttxc.platform.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Certification {

	private Context context;

	private Certification(Context context) {
		this.context = context;
	}

	public static Certification getInstance(Context context) {
		return new Certification(context);
	}

	/**
	 * 证书持有人的名称(主题CN)，读自证书目录下的user_cert.p12；读不到时返回""
	 */
	public String getName() {
		try (InputStream is = new FileInputStream(FileUtil.setMkdir(context) + "/user_cert.p12")) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(is, null);
			for (String alias : Collections.list(ks.aliases())) {
				X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
				Matcher m = Pattern.compile("(?:^|,)CN=([^,]*)").matcher(cert.getSubjectX500Principal().getName());
				if (m.find()) {
					return m.group(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
