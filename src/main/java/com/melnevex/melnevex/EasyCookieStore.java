/*
 * Cookie store that turns values saved through APIHelper.getData into cookies for the API's cookie
 * domain, and can log what it holds.
 */
package com.melnevex.melnevex;

import android.content.Context;
import android.util.Log;

import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;

public class EasyCookieStore extends BasicCookieStore{

	private Context activity;

	public EasyCookieStore(Context context){
		this.activity=context;
	}
	public void cookieFromFile(String file){
		cookieFromFile(file, file);
	}

	/**
	 * Looks up the saved value under file and, when one exists, adds a secure version-0 cookie
	 * named cookie_name for path / with a fixed expiry date. Nothing is added when no value is
	 * saved, and the one-argument form uses the same string for both.
	 */
	public void cookieFromFile(String file, String cookie_name) {
		String val = APIHelper.getData(activity, file);
		if (val != null) {
			BasicClientCookie new_cookie = new BasicClientCookie(cookie_name, val);
			new_cookie.setVersion(0);
			new_cookie.setDomain(APIHelper.cookie_domain);
			new_cookie.setPath("/");
			new_cookie.setExpiryDate(new Date(7682231715000l));
			new_cookie.setSecure(true);
			addCookie(new_cookie);
		}
	}

	public void inspectStore(){
		List<Cookie> cookies = getCookies();
		for (Cookie c : cookies){
			Log.d("MSTOP domain", c.getDomain());
			Log.d("MSTOP name", c.getName());
			// Values are logged only as hidden or null, so cookie contents stay out of the log.
			Log.d("MSTOP value", c.getValue() != null ? "<hidden>" : "null");
			Log.d("MSTOP secure", c.isSecure() + "");
			Log.d("MSTOP expiry date", String.valueOf(c.getExpiryDate()));
			Log.d("MSTOP is expired", c.isExpired(new Date()) + "");
		}
	}

}
