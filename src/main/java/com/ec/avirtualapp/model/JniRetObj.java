/*
 * Plain holder for the bytes, status code and error bytes a native call returns.
 */
package com.ec.avirtualapp.model;

public class JniRetObj {

	public byte[] retStr;
	public int retCode;
	public byte[] retError;

}
