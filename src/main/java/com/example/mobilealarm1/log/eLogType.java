/*
 * Categories of log entries, passed first to the database log's add.
 */
package com.example.mobilealarm1.log;

public enum eLogType {
     Exception
    ,Info
    ,Error
    ,Coded
    ,UserAction
    ,UserActionAcknowledge
    ,Debug
}
