// Stand-in for the iFlytek speech SDK (cloud speech service), written here with only the members
// this app calls.
package com.iflytek.speech;

/**
 * The error a session ends with; the app only tests it for null.
 */
public class SpeechError {
}
