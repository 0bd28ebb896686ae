/*
 * Names the kinds of stored value, one per supported Java class name plus Unknown.
 */
package com.example.mobilealarm1.storage;

/**
 * Types a stored value can have; PersistentData.set picks the constant by the value's simple class
 * name.
 */
public enum ePersistentDataType {
	Boolean,
	Integer,
	String,
	Unknown
}
