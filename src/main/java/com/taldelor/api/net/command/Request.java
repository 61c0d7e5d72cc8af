/*
 * Base class for outgoing commands. It holds the URL, query parameters, headers, an optional HTTP
 * entity, an encryption key and a result code. Subclasses add parameters through the protected
 * addParam overloads. Senders read them back through getParams, getHeaders, getEntity and getKey.
 */
package com.taldelor.api.net.command;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;

public abstract class Request {

	/**
	 * Encryption defaults to on, and its setter is private. A subclass can change the result only
	 * by overriding isEncrypted.
	 */
	private boolean						encrypted			= true;
	private byte[]						key;
	private HttpEntity					entity;
	private ArrayList<NameValuePair>	params				= new ArrayList<NameValuePair>();
	private ArrayList<NameValuePair>	headers				= new ArrayList<NameValuePair>();
	private String						url;
	private Context						context;
	private int							resultCode			= 0;

	public Request(String url) {
		this.url = url;
	}

	public final String getUrl() {
		return url;
	}

	private void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Returns the live list, so changes made by a caller alter this request's parameters.
	 */
	public final ArrayList<NameValuePair> getParams() {
		return params;
	}

	private void addParam(String name, Object value) {
		// This private Object overload is reachable only inside Request. Subclasses get the
		// String, int or long versions, each stored through String.valueOf.
		NameValuePair nvp = new NameValuePair(name,	String.valueOf(value));
		params.add(nvp);
	}

	protected final void addParam(String name, String value) {
		NameValuePair nvp = new NameValuePair(name, String.valueOf(value));
		params.add(nvp);
	}
	
	protected final void addParam(String name, int value) {
		NameValuePair nvp = new NameValuePair(name, String.valueOf(value));
		params.add(nvp);
	}
	
	protected final void addParam(String name, long value) {
		NameValuePair nvp = new NameValuePair(name, String.valueOf(value));
		params.add(nvp);
	}
	
	public final void addHeader(String name, String value) {
		NameValuePair nvp = new NameValuePair(name, value);
		headers.add(nvp);
	}

	public final void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public final HttpEntity getEntity() {
		return entity;
	}


	/**
	 * Joins the parameters in insertion order as name=value followed by "&", with no URL encoding.
	 * For example, UID=5 and UKEY=k give "UID=5&UKEY=k&", with a trailing ampersand. No parameters
	 * give an empty string.
	 */
	private String buildQuery() {
		StringBuffer sb = new StringBuffer();

		NameValuePair nvp;
		Iterator<NameValuePair> iterator = params.iterator();
		while (iterator.hasNext()) {
			nvp = iterator.next();
			sb.append(nvp.getName() + "=" + nvp.getValue() + "&");
		}
		return sb.toString();
	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();

		NameValuePair nvp;
		Iterator<NameValuePair> iterator = params.iterator();
		while (iterator.hasNext()) {
			nvp = iterator.next();
			sb.append(nvp.getName() + "=" + nvp.getValue() + "&");
		}
		return sb.toString();
	}
	
	/**
	 * Returns the live header list, as getParams does for parameters.
	 */
	public final ArrayList<NameValuePair> getHeaders() {
		return headers;
	}

	private void setHeaders(ArrayList<NameValuePair> headers) {
		this.headers = headers;
	}
	
	private Context getContext(){
		return context;
	}
	
	private void setContext(Context c){
		context = c;
	}
	
	public boolean isEncrypted() {
		return encrypted;
	}

	private void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	private int getResultCode() {
		return resultCode;
	}

	public final void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public final byte[] getKey() {
		return key;
	}

	public final void setKey(byte[] key) {
		this.key = key;
	}


}
